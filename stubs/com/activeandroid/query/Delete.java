// Stand-in for the ActiveAndroid ORM: a small working replacement over Android's SQLite (not the original library).
package com.activeandroid.query;

import android.database.sqlite.SQLiteStatement;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/** new Delete().from(X.class)[.where("UserId = ?", id)].execute(): DELETE FROM table [WHERE ..]. */
public final class Delete {
	private String mTable;
	private String mWhere;
	private Object[] mArgs = new Object[0];

	public Delete from(Class<? extends Model> table) {
		mTable = table.getAnnotation(Table.class).name();
		return this;
	}

	public Delete where(String clause, Object... args) {
		mWhere = clause;
		mArgs = args == null ? new Object[]{null} : args;
		return this;
	}

	/** Runs the DELETE and returns the number of rows removed. */
	public int execute() {
		String sql = "DELETE FROM " + mTable + (mWhere != null ? " WHERE " + mWhere : "");
		String[] args = From.toStrings(mArgs);
		SQLiteStatement statement = ActiveAndroid.getDatabase().compileStatement(sql);
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i] == null) {
					statement.bindNull(i + 1);
				} else {
					statement.bindString(i + 1, args[i]);
				}
			}
			return statement.executeUpdateDelete();
		} finally {
			statement.close();
		}
	}
}
