/*
 * Stores and reads string key/value rows in the appData table through the one SQLiteDatabase that
 * DatabaseManager opens. The constructor takes that shared handle once, and each method then works
 * on it directly, so the DAO owns no connection and never closes it. Lookups, updates and deletes
 * by key use a "key=?" placeholder with the key passed as an argument. Reads return "" or an empty
 * list when the query throws SQLiteException, and update and delete return 0 when the key is empty
 * or the call throws.
 */
package com.dratazo.shanwoxing.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.dratazo.shanwoxing.common.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class AppDataDao extends AppDataSchema {

	private static final String TAG = AppDataDao.class.getSimpleName();

	private SQLiteDatabase database = null;

	public AppDataDao(Context context) {
		// If DatabaseManager could not open the database this is null; the failure is only logged
		// and the field is kept as is.
		database = DatabaseManager.getInstance(context).getDatabase();
		if (database == null) {
			Log.e(TAG, "init SQLiteDatabase failed ");
		}
	}

	// 插入数据
	public long insert(KeyValue keyValue) {
		// A null KeyValue gives -1 without touching the database, the same value
		// SQLiteDatabase.insert returns on failure. The KeyValue id is not written, since the id
		// column autoincrements.
		if (keyValue != null) {
			long id = -1;
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, keyValue.key);
			values.put(COLUMN_VALUE, keyValue.value);
			id = database.insert(TABLE_NAME, null, values);
			return id;
		}
		return -1;
	}

	// 更新条目
	public int updateValue(String key, KeyValue keyValue) {
		// where 语句可以用占位符，如"=?" SQLiteDatabase在对它们进行处理时，会用selectionArgs中的字符串进行替换
		int result = 0;

		// An empty key skips the update and returns 0 rows. Only the value column changes, and
		// every row with that key is updated because key has no unique constraint. For example,
		// updateValue("CurrentMonth", kv) with kv.value "3" returns 1 on a freshly seeded table.
		if (key.isEmpty() == false) {
			String where = String.format("%s=?", COLUMN_KEY);
			String args[] = { String.valueOf(key) };

			ContentValues values = new ContentValues();
			values.put(COLUMN_VALUE, keyValue.value);
			try {
				// Any exception leaves result at 0, so a failed update looks the same as no
				// matching row.
				result = database.update(TABLE_NAME, values, where, args);
			} catch (Exception e) {
			}
		}
		return result;
	}

	// 删除条目
	public int deleteByKey(String key) {
		int result = 0;
		// An empty key returns 0 without deleting. Otherwise every row with this key is removed
		// and their count returned.
		if (key.isEmpty() == false) {
			String where = String.format("%s=?", COLUMN_KEY);
			String args[] = { String.valueOf(key) };
			try {
				result = database.delete(TABLE_NAME, where, args);
			} catch (Exception e) {
			}
		}
		return result;
	}

	// 获取表中所有条目
	public List<KeyValue> getAll() {
		Cursor cursor = null;
		List<KeyValue> keyValues = new ArrayList<KeyValue>();

		try {

			// A null column list returns the columns in table order, which the loop below reads by
			// position.
			cursor = database.query(TABLE_NAME, null, null, null, null, null,
					null);

			if (cursor != null) {
				while (cursor.moveToNext()) {

					KeyValue keyValue = new KeyValue();
					// Positions 0, 1 and 2 follow id, key and value in SQL_CREATE_TABLE. Columns
					// added later on upgrade come after these and are not read.
					keyValue.id = cursor.getInt(VALUE_ZERO);
					keyValue.key = cursor.getString(VALUE_ONE);
					keyValue.value = cursor.getString(VALUE_TWO);

					keyValues.add(keyValue);
				}

			}
		} catch (SQLiteException e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return keyValues;
	}

	// 获取key对应的value
	public String getValue(String key) {

		String selection = String.format("%s=?", COLUMN_KEY);
		String args[] = { String.valueOf(key) };

		Cursor cursor = null;

		try {

			cursor = database.query(TABLE_NAME, null, selection, args, null,
					null, null);

			if (cursor != null) {
				// A missing key returns "", the same as a stored empty value. With duplicate keys,
				// only the first row the query returns is used.
				if (cursor.moveToFirst() == false) {
					return "";
				}

				// Looked up by name, so this does not depend on column order.
				return cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
			}
		} catch (SQLiteException e) {
			Log.e("111", "---Query failed!" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return "";
	}

	// 删除表中所有条目
	public void deleteAll() {
		try {
			// A null where clause deletes every row but keeps the table.
			database.delete(TABLE_NAME, null, null);
		} catch (Exception e) {
			Log.w(TAG, "-----deleteAll failed-----");
		}
	}

}
