/*
 * DAO contract returning host name, thumbnail format and share format strings.
 */
package fi.bralanor.commons.dao;

public interface IConfigDao extends IDao {
	
	public String getHostName();
	
	public String getThumbnailFormat();
	
	public String getShareFormat();
	
}
