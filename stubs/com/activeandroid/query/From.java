// Stand-in for the ActiveAndroid ORM: a small working replacement over Android's SQLite (not the original library).
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SELECT cols FROM table [WHERE ..] [ORDER BY ..] [LIMIT ..]. The SQL parts are used as given;
 * where() values are bound as ? parameters (Boolean as "1"/"0", Date as millis).
 */
public final class From {
	private final Class<? extends Model> mType;
	private final String mColumns;
	private String mWhere;
	private Object[] mArgs = new Object[0];
	private String mOrderBy;
	private Integer mLimit;

	From(Class<? extends Model> type, String columns) {
		mType = type;
		mColumns = columns;
	}

	public From where(String clause, Object... args) {
		mWhere = clause;
		mArgs = args;
		return this;
	}

	public From orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	public From limit(int limit) {
		mLimit = limit;
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		StringBuilder sql = new StringBuilder("SELECT " + mColumns + " FROM " + mType.getAnnotation(Table.class).name());
		if (mWhere != null) {
			sql.append(" WHERE ").append(mWhere);
		}
		if (mOrderBy != null) {
			sql.append(" ORDER BY ").append(mOrderBy);
		}
		if (mLimit != null) {
			sql.append(" LIMIT ").append(mLimit);
		}
		Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql.toString(), toStrings(mArgs));
		List<T> result = new ArrayList<T>();
		try {
			// Each row becomes a new instance, whereas ActiveAndroid may return its cached
			// instance for an id.
			while (cursor.moveToNext()) {
				result.add((T) Model.load(mType, cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/** The first matching row, or null when there is none. */
	public <T extends Model> T executeSingle() {
		if (mLimit == null) {
			mLimit = 1;
		}
		List<T> list = execute();
		return list.isEmpty() ? null : list.get(0);
	}

	static String[] toStrings(Object[] args) {
		String[] result = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			if (a instanceof Boolean) {
				result[i] = ((Boolean) a) ? "1" : "0";
			} else if (a instanceof Date) {
				result[i] = String.valueOf(((Date) a).getTime());
			} else {
				result[i] = a == null ? null : a.toString();
			}
		}
		return result;
	}
}
