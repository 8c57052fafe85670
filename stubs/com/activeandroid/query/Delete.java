// Stand-in for the ActiveAndroid ORM: a small working replacement over Android's SQLite (not the original library).
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/** new Delete().from(X.class)[.where("UserId = ?", id)].execute(): DELETE FROM table [WHERE ..]. */
public final class Delete {
	private String mTable;
	private String mWhere;
	private Object[] mArgs = new Object[0];

	/**
	 * ActiveAndroid's from() returns a From, whose execute() yields no count of removed rows.
	 */
	public Delete from(Class<? extends Model> table) {
		mTable = table.getAnnotation(Table.class).name();
		return this;
	}

	public Delete where(String clause, Object... args) {
		mWhere = clause;
		mArgs = args;
		return this;
	}

	/** Runs the DELETE and returns the number of rows removed. */
	public int execute() {
		return ActiveAndroid.getDatabase().delete(mTable, mWhere, From.toStrings(mArgs));
	}
}
