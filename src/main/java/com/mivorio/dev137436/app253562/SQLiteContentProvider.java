/*
 * Abstract ContentProvider base that holds a Boolean flag whose value is kept separately for each
 * thread.
 */
package com.mivorio.dev137436.app253562;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
