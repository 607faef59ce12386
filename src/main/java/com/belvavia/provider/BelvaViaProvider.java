package com.belvavia.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class BelvaViaProvider extends ContentProvider {

	private static final String TAG = BelvaViaProvider.class
			.getSimpleName();

	public static final String AUTHORITY = "com.belvavia.provider";
	public static final String CONTENT_URI_BASE = "content://" + AUTHORITY;

	private static final int URI_TYPE_SESSION = 0;
	private static final int URI_TYPE_SESSION_ID = 1;

	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	private BelvaViaOpenHelper mBelvaViaOpenHelper;

	private static final String TYPE_CURSOR_ITEM = "vnd.android.cursor.item/";
	private static final String TYPE_CURSOR_DIR = "vnd.android.cursor.dir/";

	static {
		URI_MATCHER.addURI(AUTHORITY, "session", URI_TYPE_SESSION);
		// "#" matches only a numeric segment. For this reason getQueryParams can place the id
		// directly into the selection.
		URI_MATCHER.addURI(AUTHORITY, "session/#", URI_TYPE_SESSION_ID);
	}

	/**
	 * When the {@link #update} or {@link #delete} operation happens on a
	 * {@link Uri}, call
	 * {@link ContentResolver#notifyChange(android.net.Uri, android.database.ContentObserver)
	 * ContentResolver.notifyChange()} using this parameter to include the base
	 * Uri. The {@link #query} result cursor will also be setup to listen for
	 * changes to this Uri.
	 * <p>
	 * Eg. <code>content://com.belvavia.provider/session?QUERY_NOTIFY=true</code>
	 * 
	 * @see {@link #notify(Uri uri, boolean notify)}
	 */
	public static final String QUERY_NOTIFY = "QUERY_NOTIFY";

	/**
	 * The {@link #query} groupBy, useful when you want a distinct query. Note
	 * that if QUERY_GROUP_BY is used, the selection argument needs to equal
	 * null.
	 * 
	 * @see {@link #groupBy(Uri uri, String groupBy)}
	 */
	public static final String QUERY_GROUP_BY = "QUERY_GROUP_BY";

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database opens on first access.
		resetDatabase();
		return true;
	}

	/**
	 * Creates a new helper object. Note that the database itself isn't opened
	 * until something tries to access it, and it's only created if it doesn't
	 * already exist.
	 */
	public void resetDatabase() {
		mBelvaViaOpenHelper = new BelvaViaOpenHelper(getContext());
	}

	/**
	 * Later calls use the database with this file name.
	 */
	public void resetDatabase(String dbName) {
		mBelvaViaOpenHelper = new BelvaViaOpenHelper(getContext(),
				dbName);
	}

	public String getDbName() {
		return mBelvaViaOpenHelper.getDatabaseName();
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for an unmatched uri.
		switch (URI_MATCHER.match(uri)) {
		case URI_TYPE_SESSION:
			return TYPE_CURSOR_DIR + SessionColumns.TABLE_NAME;
		case URI_TYPE_SESSION_ID:
			return TYPE_CURSOR_ITEM + SessionColumns.TABLE_NAME;
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d(TAG, "insert uri=" + uri + " values=" + values);

		// The table is the last path segment rather than a URI_MATCHER result. The plain /session
		// uri yields "session".
		String table = uri.getLastPathSegment();
		// CONFLICT_REPLACE replaces an existing row with the same _id instead of failing.
		long id = mBelvaViaOpenHelper.getWritableDatabase()
				.insertWithOnConflict(table, null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
		// -1 means the insert failed; no notification is sent then.
		if (id != -1) {
			String notify = uri.getQueryParameter(QUERY_NOTIFY);
			// Notifies unless QUERY_NOTIFY is present with a value other than "true". For example,
			// "false" suppresses it.
			if (notify == null || "true".equals(notify)) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		// When the insert fails, the returned uri ends in /-1.
		return uri.buildUpon().appendEncodedPath(String.valueOf(id)).build();
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		Log.d(TAG, "bulkInsert uri=" + uri + " values.length=" + values.length);

		int numInserted = 0;
		String table = uri.getLastPathSegment();
		SQLiteDatabase db = mBelvaViaOpenHelper.getWritableDatabase();
		// One transaction and one commit for the whole batch. A row that returns -1 is not counted
		// but does not stop the rest.
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				long newID = db.insertWithOnConflict(table, null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
				if (newID != -1) {
					numInserted++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Notifies once per batch, and only if at least one row went in.
		if (numInserted != 0) {
			String notify = uri.getQueryParameter(QUERY_NOTIFY);
			if (notify == null || "true".equals(notify)) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		return numInserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Log.d(TAG, "update uri=" + uri + " values=" + values + " selection="
				+ selection);

		// Throws IllegalArgumentException for a uri this provider does not match.
		final QueryParams query = getQueryParams(uri, selection);

		final int res = mBelvaViaOpenHelper.getWritableDatabase().update(
				query.table, values, query.selection, selectionArgs);

		if (res != 0) {
			String notify = uri.getQueryParameter(QUERY_NOTIFY);
			if (notify == null || "true".equals(notify)) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}

		return res;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d(TAG, "delete uri=" + uri + " selection=" + selection);

		final QueryParams query = getQueryParams(uri, selection);

		final int res = mBelvaViaOpenHelper.getWritableDatabase().delete(
				query.table, query.selection, selectionArgs);

		if (res != 0) {
			String notify = uri.getQueryParameter(QUERY_NOTIFY);
			if (notify == null || "true".equals(notify)) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}

		return res;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// When set, this becomes the GROUP BY of the query; callers pass a null selection with it.
		String groupBy = uri.getQueryParameter(QUERY_GROUP_BY);
		Log.d(TAG,
				"query uri=" + uri + " selection=" + selection + " sortOrder="
						+ sortOrder + " groupBy=" + groupBy);

		Cursor res = null;
		final QueryParams queryParams = getQueryParams(uri, selection);
		if (queryParams.queryType == QueryType.PLAIN) {
			res = mBelvaViaOpenHelper.getReadableDatabase().query(
					queryParams.table, projection, queryParams.selection,
					selectionArgs, groupBy, null,
					sortOrder == null ? queryParams.orderBy : sortOrder);
		} else {
			if (sortOrder != null) {
				res = mBelvaViaOpenHelper.getReadableDatabase().rawQuery(
						queryParams.table + " ORDER BY " + sortOrder,
						selectionArgs);
			} else {
				res = mBelvaViaOpenHelper.getReadableDatabase().rawQuery(
						queryParams.table, selectionArgs);
			}
		}
		// The cursor watches this uri, so notifyChange from insert, update or delete on it reaches
		// the cursor.
		res.setNotificationUri(getContext().getContentResolver(), uri);
		return res;
	}

	private QueryParams getQueryParams(Uri uri, String selection) {
		final QueryParams res = new QueryParams();
		String id = null;
		res.queryType = QueryType.PLAIN;
		int matchedId = URI_MATCHER.match(uri);
		switch (matchedId) {
		case URI_TYPE_SESSION:
		case URI_TYPE_SESSION_ID:
			res.table = SessionColumns.TABLE_NAME;
			if (matchedId == URI_TYPE_SESSION_ID) {
				id = uri.getLastPathSegment();
			}
			break;
		default:
			throw new IllegalArgumentException("The uri '" + uri
					+ "' is not supported by this ContentProvider");
		}

		// For /session/5 with selection "horse=?", this gives "_id=5 and (horse=?)". The
		// parentheses keep an OR in the caller's selection inside the id filter.
		if (id != null) {
			if (selection != null) {
				res.selection = SessionColumns.COLUMN__ID + "=" + id + " and ("
						+ selection + ")";
			} else {
				res.selection = SessionColumns.COLUMN__ID + "=" + id;
			}
		} else {
			res.selection = selection;
		}
		return res;
	}

	/**
	 * Table, selection and order worked out from a uri.
	 */
	private static class QueryParams {
		public QueryType queryType;
		public String table;
		public String selection;
		public String orderBy;
	}

	private enum QueryType {
		PLAIN, RAW
	}

	/**
	 * Sets whether or not individual updates for the given Uri {@link #update},
	 * {@link #delete} should trigger a {@link Uri} notification.
	 * <p>
	 * <p>
	 * Most clients do not need to change this setting. It is only useful to
	 * ignore some {@link #update} or {@link #delete} operations on an auxiliary
	 * table in order to suppress observer behavior such as widget updates or UI
	 * changes.
	 * <p>
	 * <p>
	 * By default, the value of "notify" is true.
	 *
	 * @param uri
	 *            the Uri that needs the notify flag changed
	 * @param notify
	 */
	public static Uri notify(Uri uri, boolean notify) {
		// Appends QUERY_NOTIFY=true or false. Writes then skip notification for any value other
		// than "true".
		return uri.buildUpon()
				.appendQueryParameter(QUERY_NOTIFY, String.valueOf(notify))
				.build();
	}

	/**
	 * Set the {@link #query} groupBy, useful when you want a distinct query.
	 * Note that if this groupBy is used, the selection argument needs to equal
	 * null.
	 *
	 * @param uri
	 *            The Uri to group.
	 * @param groupBy
	 *            The {@link #query} groupBy
	 */
	public static Uri groupBy(Uri uri, String groupBy) {
		// Appends QUERY_GROUP_BY for query to use as its GROUP BY.
		return uri.buildUpon().appendQueryParameter(QUERY_GROUP_BY, groupBy)
				.build();
	}
}
