/*
 * SQL keyword and type fragments, each padded with leading or trailing spaces so that joining them
 * directly with table and column names yields statements such as ALTER TABLE t ADD COLUMN c
 * INTEGER.
 */
package com.quadedor.database;

public interface BaseColumnExtra {

    String INTEGER_TYPE = " INTEGER";

    String TEXT_TYPE = " TEXT";

    String UNIQUE = " UNIQUE";

    String ALTER_TABLE = "ALTER TABLE ";

    String PRIMARY_KEY = " PRIMARY KEY";

    String PRIMARY_KEY_AUTOINCREMENT = " PRIMARY KEY AUTOINCREMENT";

    String ADD_COLUMN = " ADD COLUMN ";

    String REMOVE_COLUMN = ALTER_TABLE;

    String INIT = " (";

    String CREATE_TABLE = "CREATE TABLE ";

    String DROP = "DROP TABLE IF EXISTS ";

    String END = " )";

    String SEMICOLON_SEP = ";";

    String COMMA_SEP = ",";
}
