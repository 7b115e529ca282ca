package fi.bralanor.commons.dao;

import fi.bralanor.commons.dao.sql.SqlFilesBinDao;

/**
 * A bin entry links a media id to its signature and a parent id. get and update work on
 * SqlFilesBinDao.FilesBin.
 */
public interface IFilesBinDao extends IDao {
	
	/**
	 * Mark currently linked photo as deleted to bin
	 * @param id
	 * @param signature
	 * @param parentId
	 * @return
	 */
	public boolean insert(long id, String signature, long parentId);

	/**
	 * Remove deleted media from bin
	 * @param id
	 * @return
	 */
	public boolean delete(long id);

	/**
	 * Get bin mapping of related media
	 * @param id
	 * @return
	 */
	public SqlFilesBinDao.FilesBin get(long id);
	
	public boolean match(String ex);
	
	public boolean update(SqlFilesBinDao.FilesBin bin);
	
	public boolean delete(String where);
	
}
