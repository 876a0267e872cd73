/*
 * Abstract content provider base that keeps a Boolean flag separately for each thread.
 */
package com.mivorio.dev647204.app656641;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal <Boolean> transactionFlag =
		new ThreadLocal <Boolean> ();
}
