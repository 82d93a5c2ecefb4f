/*
 * Abstract content provider base whose only member is a per-thread Boolean, null on each thread
 * until that thread sets it.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();


}
