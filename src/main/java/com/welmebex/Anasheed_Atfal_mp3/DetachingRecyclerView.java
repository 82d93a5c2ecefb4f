/*
 * Keeps a RecyclerView from holding on to its adapter after it leaves the window.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);

    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views already laid out, so none stay bound to
        // the old adapter.
        swapAdapter(null, true);
    }
}
