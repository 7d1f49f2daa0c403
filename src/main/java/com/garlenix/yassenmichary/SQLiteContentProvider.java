/*
 * Abstract base for content providers that holds a flag kept separately for each thread.
 */
package com.garlenix.yassenmichary;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    // Per-thread flag
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
