// Stand-in for the ActiveAndroid ORM: a small working replacement over Android's SQLite (not the original library).
package com.activeandroid.query;

import com.activeandroid.Model;

/** Start of a query: new Select() for all columns, or new Select("Id, userId") for a raw list. */
public final class Select {
	private final String mColumns;

	public Select() {
		this("*");
	}

	public Select(String columns) {
		mColumns = columns;
	}

	public From from(Class<? extends Model> table) {
		return new From(table, mColumns);
	}
}
