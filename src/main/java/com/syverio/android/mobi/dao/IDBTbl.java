/*
 * Names a table and its column definition, and shares the _id column name.
 */
package com.syverio.android.mobi.dao;

public interface IDBTbl
{
    static final String _ID = "_id";
	
    String getTableName();
	String getTableDefinition();
}
