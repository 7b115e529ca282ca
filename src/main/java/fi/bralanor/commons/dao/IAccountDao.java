package fi.bralanor.commons.dao;

import fi.bralanor.api.domain.User;

/**
 * DAO for the locally stored account user. delete takes no id and removes that user.
 */
public interface IAccountDao extends IDao {

	/**
	 * Takes external user and updates local DB
	 * @param user
	 * @return
	 */
	public boolean insert(User user);
	
	/**
	 * Internal user in local DB
	 * @return
	 */
	public User getLocalUser();
	
	/**
	 * For external use 
	 * @return
	 */
	public User getUser();
	
	/**
	 * Update local user in DB
	 * @param user
	 * @return
	 */
	public boolean update(User user);
	
	/**
	 * Delete user from local DB
	 * @return
	 */
	public boolean delete();
	
}
