/*
 * Stores text labels in a one-table SQLite database and reads them all back as strings.
 * insertLabel and getLabels each open the database, run one statement and close it again, so no
 * connection is held between calls.
 */
package com.lanmenex.swiffpay.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class LabelDbHelper extends SQLiteOpenHelper {

	public LabelDbHelper(Context context) {
		// Database file spinnerExample at version 1; raising the version runs onUpgrade, which
		// drops labels and recreates it empty.
		super(context, "spinnerExample", null, 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL("CREATE TABLE labels" + "(id INTEGER PRIMARY KEY," + "name TEXT)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS labels");
		onCreate(sqLiteDatabase);
	}

	public final void insertLabel(String label) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", label);
		db.insert("labels", null, values);
		db.close();
	}

	public final List<String> getLabels() {
		List<String> labels = new ArrayList<String>();

		String selectQuery = "SELECT  * FROM labels";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				// Column 1 is name, since the table is created with id then name and the query
				// selects all columns.
				labels.add(cursor.getString(1));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return labels;
	}
}
