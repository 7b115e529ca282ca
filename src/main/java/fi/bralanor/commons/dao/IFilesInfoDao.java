package fi.bralanor.commons.dao;

import fi.bralanor.commons.dao.sql.SqlFilesInfoDao;

/**
 * Interface for 'extras' information not included in the official server
 * <br/>
 * Basically face coordinate points, width & height info about the data resource
 *
 */
public interface IFilesInfoDao extends IDao {

	public SqlFilesInfoDao.FileInfo getFileInfo(long id);
	
	/**
	 * width, height and facePt are boxed, so each may be passed as null. The entry is keyed by the
	 * long id.
	 */
	public boolean insert(long id, Integer width, Integer height, Long facePt);
	
	public boolean delete(long id);
}
