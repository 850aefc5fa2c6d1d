/*
 * Holds the appData table name, its column names and its DDL strings. AppDataDao inherits them and
 * DatabaseManager's open helper uses them to build and upgrade the table.
 */
package com.dratazo.shanwoxing.common.database;

public class AppDataSchema {
	
	/**
	 * Positional column indexes that AppDataDao.getAll reads; they match the id, key, value order
	 * in SQL_CREATE_TABLE.
	 */
	public static final int VALUE_ZERO = 0;
	public static final int VALUE_ONE = 1;
	public static final int VALUE_TWO = 2;
	
	public static final String TABLE_NAME = "appData";

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_KEY = "key";
	public static final String COLUMN_VALUE = "value";

	// 数据库版本2新加字段
	public static final String COLUMN_MESSAGE = "message";
	/**
	 * Neither this column nor message is part of SQL_CREATE_TABLE; only DatabaseManager's
	 * onUpgrade adds them with ALTER TABLE.
	 */
	public static final String COLUMN_IS_ARCHIVES = "isArchives";
	
	public static final String SQL_DROP_TABLE = String.format(
			"DROP TABLE IF EXISTS %s;", TABLE_NAME);

	// 即：CREATE TABLE IF NOT EXISTS appData(id integer primary key
	// autoincrement,key TEXT,value TEXT);
	public static final String SQL_CREATE_TABLE = new StringBuffer()
			.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(")
			.append(COLUMN_ID + " integer primary key autoincrement,")
			.append(COLUMN_KEY + " TEXT,").append(COLUMN_VALUE + " TEXT")
			.append(");").toString();

}
