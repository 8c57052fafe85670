// Stand-in for the ActiveAndroid ORM: a small working replacement over Android's SQLite (not the original library).
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

/**
 * Opens the database named by the manifest meta-data "AA_DB_NAME" (default "Application.db") and
 * creates the tables of the classes listed, comma-separated, in meta-data "AA_MODELS".
 */
public final class ActiveAndroid {
	private static SQLiteOpenHelper sHelper;
	private static SQLiteDatabase sDatabase;

	private ActiveAndroid() {
	}

	/** Opens the database; calling it again replaces the previous handle with the new context's. */
	public static synchronized void initialize(Context context) {
		Bundle meta;
		try {
			meta = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		String dbName = "Application.db";
		String models = "";
		if (meta != null) {
			if (meta.get("AA_DB_NAME") != null) {
				dbName = String.valueOf(meta.get("AA_DB_NAME"));
			}
			if (meta.get("AA_MODELS") != null) {
				models = String.valueOf(meta.get("AA_MODELS"));
			}
		}
		if (sHelper != null) {
			sHelper.close();
		}
		// The version is fixed at 1 and nothing is migrated here, whereas ActiveAndroid reads
		// AA_DB_VERSION and runs migration scripts.
		sHelper = new SQLiteOpenHelper(context, dbName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		sDatabase = sHelper.getWritableDatabase();
		// Without AA_MODELS no table is created here, whereas ActiveAndroid then scans the app's
		// classes for Model subclasses.
		for (String name : models.split(",")) {
			name = name.trim();
			if (name.length() == 0) {
				continue;
			}
			Class<?> type;
			try {
				type = Class.forName(name);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("AA_MODELS names an unknown class: " + name, e);
			}
			createTable(sDatabase, type);
		}
	}

	private static void createTable(SQLiteDatabase db, Class<?> type) {
		String table = Model.tableName(type);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
				+ " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : Model.columnFields(type)) {
			sql.append(", ").append(Model.columnName(field)).append(' ').append(Model.sqlType(field));
		}
		db.execSQL(sql.append(')').toString());
		for (Field field : Model.columnFields(type)) {
			if (field.getAnnotation(Column.class).index()) {
				String column = Model.columnName(field);
				db.execSQL("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column
						+ " ON " + table + " (" + column + ")");
			}
		}
	}

	public static synchronized SQLiteDatabase getDatabase() {
		return sDatabase;
	}

	public static void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public static void endTransaction() {
		getDatabase().endTransaction();
	}

	public static void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}
}
