/*
 * Opens the SQLite database behind the provider and creates the session table the first time that
 * database is opened. The one-argument constructor uses a fixed file name, and the two-argument
 * one lets callers choose it. onUpgrade only logs, so existing tables stay unchanged.
 */
package com.belvavia.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BelvaViaOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = BelvaViaOpenHelper.class
			.getSimpleName();

	public static final String DATABASE_NAME = "BelvaVia.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which currently
	 * alters no tables.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Ignores the context and returns DATABASE_NAME.
	 */
	private static String getDbName(Context context) {
		return DATABASE_NAME;
	}

	/**
	 * IF NOT EXISTS makes this statement a no-op on a database that already has the table; column
	 * names come from SessionColumns, so renaming one there changes the schema.
	 */
	private static final String SQL_CREATE_TABLE_SESSION = "CREATE TABLE IF NOT EXISTS "
			+ SessionColumns.TABLE_NAME
			+ " ( "
			+ SessionColumns.COLUMN__ID
			+ " integer primary key autoincrement, "
			+ SessionColumns.COLUMN_FILENAME
			+ " text, "
			+ SessionColumns.COLUMN_DATE
			+ " text, "
			+ SessionColumns.COLUMN_LOCATION
			+ " text, "
			+ SessionColumns.COLUMN_HORSE
			+ " text, "
			+ SessionColumns.COLUMN_CONTENT
			+ " blob "
			+ " );";

	public BelvaViaOpenHelper(Context context) {
		super(context, getDbName(context), null, DATABASE_VERSION);
	}

	public BelvaViaOpenHelper(Context context, String databaseName) {
		super(context, databaseName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate");
		
		db.execSQL(SQL_CREATE_TABLE_SESSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion);

	}
}
