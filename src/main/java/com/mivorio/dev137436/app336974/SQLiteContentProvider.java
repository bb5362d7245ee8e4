/*
 * Abstract ContentProvider base that holds one Boolean value per calling thread.
 */
package com.mivorio.dev137436.app336974;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
