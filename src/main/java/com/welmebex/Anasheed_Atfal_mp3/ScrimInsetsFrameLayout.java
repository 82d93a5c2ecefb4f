/*
 * Frame layout that paints a drawable from its styled attributes into the four system-window inset
 * bands, after its children are drawn. fitSystemWindows must run first: it stores the insets and
 * switches drawing on when a drawable exists. The drawable is linked to the view as its callback
 * only while the view is attached to a window.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame layout that draws a drawable behind the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Taken from index 0 of the styleable; null when the attribute is not set, which disables the
     * bands.
     */
    private Drawable statusBarBackground;
    /**
     * drawRect is reused for all four bands so that draw allocates nothing; insets stays null
     * until fitSystemWindows runs.
     */
    private Rect drawRect = new Rect(), insets;

    /**
     * Set by setOnInsetsCallback and otherwise only stored; the interface declares no methods.
     */
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {


    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {

        // defStyle is passed as the default style attribute, so a theme style can supply the
        // drawable.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);

        if (a == null)
            return;

        statusBarBackground = a.getDrawable(0);

        a.recycle();

        // Drawing stays off until fitSystemWindows sets insets, since with this flag the framework
        // may skip this view's own draw pass.
        this.setWillNotDraw( true);
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Example with a 1080x1920 view, top inset 63 and bottom inset 126: the top band is
        // (0,0,1080,63) and the bottom band is (0,1794,1080,1920). The side bands span only from
        // 63 to 1794, so the corners are painted once.
        if (insets != null  && statusBarBackground != null) {
            int savedCount = canvas.save();
            // Offsets by the scroll position so the bands stay on the view's visible edges when
            // its content is scrolled.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            drawRect.set( 0, 0, width, insets.top);
            statusBarBackground.setBounds( drawRect);
            statusBarBackground.draw( canvas);
            // Bottom
            drawRect.set( 0, height - insets.bottom, width, height);
            statusBarBackground.setBounds( drawRect);
            statusBarBackground.draw( canvas);
            // left
            drawRect.set( 0, insets.top, insets.left, height - insets.bottom);
            statusBarBackground.setBounds( drawRect);
            statusBarBackground.draw( canvas);
            // right
            drawRect.set( width - insets.right, insets.top, width, height - insets.bottom);
            statusBarBackground.setBounds( drawRect);
            statusBarBackground.draw( canvas);
            canvas.restoreToCount( savedCount);
        }
    }


    /** Stores the system window insets so that the background can be drawn
     * * behind the system bars.
    */
    @Override
    protected boolean fitSystemWindows(Rect insets) {

        // Copied so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect( insets);
        this.setWillNotDraw( statusBarBackground == null);
        // Requests a redraw on the next animation frame so the new bands appear.
        ViewCompat.postInvalidateOnAnimation(this);


        // super is not called, so the insets are not turned into padding; returning true marks
        // them consumed.
        return true;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // As the drawable's callback, this view receives its invalidation requests, for example
        // from animated drawables; the link is cleared on detach.
        if (statusBarBackground != null)
            statusBarBackground.setCallback( this);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusBarBackground != null)
            statusBarBackground.setCallback( null);
    }


    /**
     * Only stores the callback; nothing in this class calls it.
     */
    public void setOnInsetsCallback( OnInsetsCallback callback) {

        insetsCallback = callback;
    }


}
