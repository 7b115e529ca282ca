/*
 * Names a table and gives its column definition, without lifecycle hooks.
 */
package com.syverio.android.mobi.dao;

public interface IDBSyncTable
{
	String getTableName();
	String getTableDefinition();
}
