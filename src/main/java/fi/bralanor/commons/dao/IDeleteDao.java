/*
 * DAO contract that inserts and deletes entries keyed by a signature string.
 */
package fi.bralanor.commons.dao;

public interface IDeleteDao extends IDao {
	
	public long insert(String signature);
	
	public boolean delete(String signature);
}
