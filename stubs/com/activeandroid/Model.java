// Stand-in for the ActiveAndroid ORM: a small working replacement over Android's SQLite (not the original library).
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of stored rows. The row id lives in the "Id" column (INTEGER PRIMARY KEY
 * AUTOINCREMENT); every other column is an @Column field of the class or one of its superclasses.
 * Boolean is stored as INTEGER 0/1 (null stays NULL), Date as INTEGER millis, int as INTEGER and
 * String as TEXT.
 */
public abstract class Model {
	private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<Class<?>, List<Field>>();

	private Long mId;

	public final Long getId() {
		return mId;
	}

	/** INSERT when the row has no id yet, else UPDATE by Id. Returns the id. */
	public final Long save() {
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		ContentValues values = new ContentValues();
		try {
			for (Field field : columnFields(getClass())) {
				putValue(values, columnName(field), field.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		String table = tableName(getClass());
		if (mId == null) {
			long id = db.insert(table, null, values);
			if (id != -1) {
				mId = id;
			}
		} else {
			db.update(table, values, "Id=?", new String[]{mId.toString()});
		}
		return mId;
	}

	/** DELETE by Id. Does nothing for a row that was never saved. */
	public final void delete() {
		if (mId != null) {
			ActiveAndroid.getDatabase().delete(tableName(getClass()), "Id=?", new String[]{mId.toString()});
		}
	}

	private static void putValue(ContentValues values, String column, Object value) {
		if (value == null) {
			values.putNull(column);
		} else if (value instanceof Boolean) {
			values.put(column, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Date) {
			values.put(column, ((Date) value).getTime());
		} else if (value instanceof Integer) {
			values.put(column, (Integer) value);
		} else {
			values.put(column, value.toString());
		}
	}

	static String tableName(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		if (table == null) {
			throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
		}
		return table.name();
	}

	static String columnName(Field field) {
		String name = field.getAnnotation(Column.class).name();
		return name.length() == 0 ? field.getName() : name;
	}

	/** SQLite type for a column field. */
	static String sqlType(Field field) {
		// Every field that is not a String becomes INTEGER here, whereas ActiveAndroid maps float
		// and double to REAL and byte arrays to BLOB.
		Class<?> t = field.getType();
		if (t == String.class) {
			return "TEXT";
		}
		return "INTEGER";
	}

	/** The non-static @Column fields of the class and its superclasses, one per column name. */
	static List<Field> columnFields(Class<?> type) {
		synchronized (FIELDS) {
			List<Field> result = FIELDS.get(type);
			if (result == null) {
				result = new ArrayList<Field>();
				List<String> seen = new ArrayList<String>();
				for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
					for (Field field : c.getDeclaredFields()) {
						if (field.getAnnotation(Column.class) == null || Modifier.isStatic(field.getModifiers())) {
							continue;
						}
						String key = columnName(field).toLowerCase();
						if (!seen.contains(key)) {
							seen.add(key);
							field.setAccessible(true);
							result.add(field);
						}
					}
				}
				FIELDS.put(type, result);
			}
			return result;
		}
	}

	/**
	 * Builds an instance from the cursor's current row, matching column names case-insensitively;
	 * columns not selected keep their defaults. Public only so the query package can use it.
	 */
	public static <T extends Model> T load(Class<T> type, Cursor cursor) {
		try {
			// This always builds a new instance, whereas ActiveAndroid can hand back the instance
			// it already caches for the same id.
			T model = type.newInstance();
			List<Field> fields = columnFields(type);
			String[] names = cursor.getColumnNames();
			for (int i = 0; i < names.length; i++) {
				if ("Id".equalsIgnoreCase(names[i])) {
					((Model) model).mId = cursor.isNull(i) ? null : cursor.getLong(i);
					continue;
				}
				for (Field field : fields) {
					if (columnName(field).equalsIgnoreCase(names[i])) {
						readValue(model, field, cursor, i);
						break;
					}
				}
			}
			return model;
		} catch (Exception e) {
			throw new RuntimeException("Cannot load " + type.getName(), e);
		}
	}

	private static void readValue(Object model, Field field, Cursor cursor, int i) throws IllegalAccessException {
		// Fields of any other type, including primitive boolean, long, double and Model
		// references, keep their defaults here, whereas ActiveAndroid fills them.
		Class<?> t = field.getType();
		if (cursor.isNull(i)) {
			if (!t.isPrimitive()) {
				field.set(model, null);
			}
		} else if (t == String.class) {
			field.set(model, cursor.getString(i));
		} else if (t == int.class || t == Integer.class) {
			field.set(model, cursor.getInt(i));
		} else if (t == Boolean.class) {
			field.set(model, cursor.getInt(i) != 0);
		} else if (t == Date.class) {
			field.set(model, new Date(cursor.getLong(i)));
		}
	}
}
