package com.j256.ormlite.android.extras;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.view.View;
import android.widget.CursorAdapter;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

/**
 * Stand-in for the ORMLite "android extras" cursor adapter, which no published jar holds: a
 * CursorAdapter whose rows are handed on as the objects the query maps them to.
 */
public abstract class OrmliteCursorAdapter<T> extends CursorAdapter {

	private PreparedQuery<T> query;

	public OrmliteCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor, 0);
	}

	public PreparedQuery<T> getQuery() {
		return query;
	}

	/**
	 * Shows the rows of the cursor, which the query made. A table whose key is "id" gives the row
	 * ids that a CursorAdapter reads from "_id".
	 */
	public void changeCursor(Cursor cursor, PreparedQuery<T> query) {
		this.query = query;
		changeCursor(cursor == null ? null : new CursorWrapper(cursor) {
			@Override
			public int getColumnIndexOrThrow(String name) {
				// Only a lookup of "_id" on a cursor that lacks that column is sent to "id";
				// ORMLite's adapter passes the cursor on as it is.
				return super.getColumnIndexOrThrow("_id".equals(name) && getColumnIndex(name) < 0 ? "id" : name);
			}
		});
	}

	public abstract void bindView(View view, Context context, T item);

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			bindView(view, context, query.mapRow(new AndroidDatabaseResults(cursor, null)));
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
