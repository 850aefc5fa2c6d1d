/*
 * Opens the app's SQLite database once per process and gives the same SQLiteDatabase to every
 * caller, such as AppDataDao. getInstance lazily builds the single manager, and its constructor
 * creates the open helper and asks it for a writable database. Through SQLiteOpenHelper, that
 * first open runs onCreate on a new file, which creates appData and seeds default rows, or
 * onUpgrade on an older file, which adds columns. Only the context from the first getInstance call
 * is used. close() shuts the shared handle for all holders at once.
 */
package com.dratazo.shanwoxing.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

public class DatabaseManager {

	private static final String TAG = DatabaseManager.class.getSimpleName();
	private static final String DB_NAME = "dratazo";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on files created at a lower version;
	 * onUpgrade needs a case for each new number.
	 */
	private static final int DB_VERSION = 2;

	// 保持对象的单例模式
	private static DatabaseManager instance = null;
	private static Context appContext = null;

	private static class DbOpenHelper extends SQLiteOpenHelper {
		private Gson gson = new Gson();

		public DbOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		// 数据库第一次被创建时调用
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The table must exist before initAppData inserts into it. SQLiteOpenHelper runs
			// onCreate in a transaction, so the table and its seed rows are committed together.
			db.execSQL(AppDataSchema.SQL_CREATE_TABLE);

			initAppData(db);
		}

		// 初始化appData
		private void initAppData(SQLiteDatabase db) {
			Log.i("111", "初始化initAppData");
			// Seeds eleven rows, all stored as TEXT, so numeric values such as "6" must be parsed
			// by readers. This runs only on first creation, never on upgrade.
			ContentValues values = new ContentValues();
			values.put(AppDataSchema.COLUMN_KEY, "CurrentNumOfFund");
			values.put(AppDataSchema.COLUMN_VALUE, "6");
			db.insert(AppDataSchema.TABLE_NAME, null, values);

			ContentValues totalDonationAmountRow = new ContentValues();
			totalDonationAmountRow.put(AppDataSchema.COLUMN_KEY, "TotalDonationAmount");
			totalDonationAmountRow.put(AppDataSchema.COLUMN_VALUE, "0");
			db.insert(AppDataSchema.TABLE_NAME, null, totalDonationAmountRow);

			ContentValues donationGraphRow = new ContentValues();
			donationGraphRow.put(AppDataSchema.COLUMN_KEY, "DonationGraph");
			donationGraphRow.put(AppDataSchema.COLUMN_VALUE,
					"498dfc60-ca29-11e5-30e6-af358f2633ac");
			db.insert(AppDataSchema.TABLE_NAME, null, donationGraphRow);

			ContentValues currentMonthRow = new ContentValues();
			currentMonthRow.put(AppDataSchema.COLUMN_KEY, "CurrentMonth");
			currentMonthRow.put(AppDataSchema.COLUMN_VALUE, "2");
			db.insert(AppDataSchema.TABLE_NAME, null, currentMonthRow);
			
			ContentValues currentMonthDonationRow = new ContentValues();
			currentMonthDonationRow.put(AppDataSchema.COLUMN_KEY, "CurrentMonthDonation");
			currentMonthDonationRow.put(AppDataSchema.COLUMN_VALUE, "0");
			db.insert(AppDataSchema.TABLE_NAME, null, currentMonthDonationRow);

			ContentValues charityStatGraphRow = new ContentValues();
			charityStatGraphRow.put(AppDataSchema.COLUMN_KEY, "CharityStatGraph");
			charityStatGraphRow.put(AppDataSchema.COLUMN_VALUE,
					"4db02ed0-ca29-11e5-30e6-af358f2633ac");
			db.insert(AppDataSchema.TABLE_NAME, null, charityStatGraphRow);
			
			ContentValues currentMonthSuccessCampNumRow = new ContentValues();
			currentMonthSuccessCampNumRow.put(AppDataSchema.COLUMN_KEY, "CurrentMonthSuccessCampNum");
			currentMonthSuccessCampNumRow.put(AppDataSchema.COLUMN_VALUE, "0");
			db.insert(AppDataSchema.TABLE_NAME, null, currentMonthSuccessCampNumRow);
			
			ContentValues currentMonthFundNumRow = new ContentValues();
			currentMonthFundNumRow.put(AppDataSchema.COLUMN_KEY, "CurrentMonthFundNum");
			currentMonthFundNumRow.put(AppDataSchema.COLUMN_VALUE, "6");
			db.insert(AppDataSchema.TABLE_NAME, null, currentMonthFundNumRow);

			ContentValues codeVersionRow = new ContentValues();
			codeVersionRow.put(AppDataSchema.COLUMN_KEY, "CodeVersion");
			codeVersionRow.put(AppDataSchema.COLUMN_VALUE, "1");
			db.insert(AppDataSchema.TABLE_NAME, null, codeVersionRow);

			ContentValues dataVersionRow = new ContentValues();
			dataVersionRow.put(AppDataSchema.COLUMN_KEY, "DataVersion");
			dataVersionRow.put(AppDataSchema.COLUMN_VALUE, "1");
			db.insert(AppDataSchema.TABLE_NAME, null, dataVersionRow);

			// The help value is a JSON array whose objects have "QaA" and "Question" fields. It is
			// stored verbatim and not parsed here.
			ContentValues helpContentRow = new ContentValues();
			helpContentRow.put(AppDataSchema.COLUMN_KEY, "HelpContent");
			helpContentRow.put(
					AppDataSchema.COLUMN_VALUE,
					"[{\"QaA\":\"http://203.0.113.10/admin/doc/support/1.html\",\"Question\":\"1.怎么给项目捐款？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/2.html\",\"Question\":\"2.如何参加爱心互动？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/3.html\",\"Question\":\"3.怎么查看自己的捐款信息？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/4.html\",\"Question\":\"4.如何查看自己捐助过的项目？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/5.html\",\"Question\":\"5.怎么查看参加过的爱心活动？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/6.html\",\"Question\":\"6.怎么查看自己帮助过的项目进度？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/7.html\",\"Question\":\"7.账号金额从哪获得？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/8.html\",\"Question\":\"8.怎么获得慈善基金？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/9.html\",\"Question\":\"9.首页左上角的扫码按钮是做什么用的？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/10.html\",\"Question\":\"10.账号金额可以提现吗？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/11.html\",\"Question\":\"11.怎么查看附近的活动？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/12.html\",\"Question\":\"12.怎么查看慈善机构信息？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/13.html\",\"Question\":\"13.爱心互动是什么形式？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/14.html\",\"Question\":\"14.我需要帮助，怎么在善我行上发布求助信息？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/15.html\",\"Question\":\"15.我是慈善机构，怎么入驻善我行？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/16.html\",\"Question\":\"16.我是企业，怎么在善我行上做企业慈善？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/17.html\",\"Question\":\"17.“本月公益”是做什么的？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/18.html\",\"Question\":\"18.“榜单排名”是做什么的？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/19.html\",\"Question\":\"19.如何修改账号信息？\"},{\"QaA\":\"http://203.0.113.10/admin/doc/support/20.html\",\"Question\":\"20.怎么关闭消息推送？\"}]");
			db.insert(AppDataSchema.TABLE_NAME, null, helpContentRow);
		}

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			return super.getWritableDatabase();
		}

		// 更新
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {

			// The switch looks at newVersion only, so any upgrade that ends at 2 runs these steps.
			// For example, going from 1 to 2 runs both ALTERs and the update.
			switch (newVersion) {
			case 2:
				// 版本2新加字段isArchives和message
				db.execSQL("ALTER TABLE " + AppDataSchema.TABLE_NAME
						+ " ADD COLUMN " + AppDataSchema.COLUMN_IS_ARCHIVES);
				// The columns are added without a declared type, which SQLite accepts.
				db.execSQL("ALTER TABLE " + AppDataSchema.TABLE_NAME
						+ " ADD COLUMN " + AppDataSchema.COLUMN_MESSAGE);
				// With no where clause, every existing row gets isArchives set to the string
				// "false"; message stays NULL.
				ContentValues notArchived = new ContentValues();
				notArchived.put(AppDataSchema.COLUMN_IS_ARCHIVES, "false");
				db.update(AppDataSchema.TABLE_NAME, notArchived,
						null, null);
				break;

			default:
				break;
			}
			

		}
	}

	// 获取单例对象
	public static synchronized DatabaseManager getInstance(Context context) {
		// Synchronized so two threads cannot both see null and build two managers with separate
		// connections.
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
	}

	private DbOpenHelper helper;
	private SQLiteDatabase database;

	private DatabaseManager(Context context) {
		
		appContext = context;

		try {
			if (helper == null) {
				helper = new DbOpenHelper(context);
			}
			if (database == null) {
				database = helper.getWritableDatabase();
			}
		} catch (SQLiteException e) {
			// If opening fails, the error is only logged and database stays null, which
			// getDatabase then passes on to callers.
			Log.w(TAG, "GetWritableDatabase error.\n info=" + e.getMessage());

		}
	}

	public SQLiteDatabase getDatabase() {
		// Both branches return the same field, so a null or closed handle is handed out as it is;
		// nothing reopens it.
		if (database == null || database.isOpen() == false) {
			return database;
		}
		return database;
	}

	public void release() {

		// 暂时未用到
	}

	/**
	 * The handle is shared, so this closes it for every DAO that holds it. instance is not reset,
	 * so getInstance keeps returning this closed manager.
	 */
	public void close() {
		database.close();
		helper.close();
	}

	@Override
	protected void finalize() throws Throwable {
		// The static instance field keeps the manager reachable, so this runs only after that
		// reference is gone.
		Log.i(TAG, "---DB close!");
		close();
		super.finalize();
	}
}
