/*
 * Keeps the app's media list in a one-table SQLite database. Every static method opens its own
 * helper and connection and closes it before returning. register adds a row with no type, markType
 * fills the type in later by id, list returns paths by descending id, and delete removes both the
 * rows and the file.
 */
package com.pridatix.camera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The app's SQLite record of its media: id, path and type (1 photo, 0 video). */
public class MediaDb extends SQLiteOpenHelper {

	private MediaDb(Context context) {
		super(context, "media.db", null, 1);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT ids only grow, which is what list's newest-first order relies on.
		db.execSQL("CREATE TABLE media (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL,"
				+ " type INTEGER)");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


	/** Adds the path and returns its id, or -1 on failure. */
	static int register(Context context, String path) {
		SQLiteDatabase db = new MediaDb(context).getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("path", path);
			// The type column stays NULL until markType is called for this id; insert returns -1
			// when the row could not be added.
			return (int) db.insert("media", null, values);
		} finally {
			db.close();
		}
	}


	static void markType(Context context, int id, int type) {
		SQLiteDatabase db = new MediaDb(context).getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("type", type);
			// An id with no row updates nothing, without error.
			db.update("media", values, "id = ?", new String[] { String.valueOf(id) });
		} finally {
			db.close();
		}
	}


	/** Removes the record and the file. */
	static void delete(Context context, String path) {
		SQLiteDatabase db = new MediaDb(context).getWritableDatabase();
		try {
			// Every row with this path goes, since path is not unique.
			db.delete("media", "path = ?", new String[] { path });
		} finally {
			db.close();
		}
		// The file is removed after the database is closed; whether it existed or was deleted is
		// not checked.
		new File(path).delete();
	}


	/** The paths of all media, newest first. */
	static List<String> list(Context context) {
		List<String> paths = new ArrayList<String>();
		SQLiteDatabase db = new MediaDb(context).getReadableDatabase();
		try {
			// With a photo registered as id 1 and a video as id 2 this yields [video, photo]; an
			// empty table gives an empty list.
			Cursor cursor = db.query("media", new String[] { "path" }, null, null, null, null, "id DESC");
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return paths;
	}
}
