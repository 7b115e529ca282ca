/*
 * Declares storage of import records, each tying a file identifier to a signature and path, with
 * deletion and lookup by either key.
 */
package com.syverio.android.mobi.dao;

import com.syverio.android.mobi.dao.sql.SqlImportDao;

public interface IImportDao extends IDao {
    public boolean insert(long fileId, String signature, String path);
    public boolean delete(long fileId);
    public boolean delete(String signature);
    public SqlImportDao.ImportInfo query(long fileId);
    public SqlImportDao.ImportInfo query(String signature);
}

// EOF
