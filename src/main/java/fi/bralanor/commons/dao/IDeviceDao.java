/*
 * DAO contract fetching SyverioCard records by mac string or long, or all as a map.
 */
package fi.bralanor.commons.dao;

import fi.bralanor.commons.domain.SyverioCard;

import java.util.Map;

public interface IDeviceDao extends IDao {

	public SyverioCard getCard(String mac);
	
	public SyverioCard getCard(long macLong);
	
	public Map<String, SyverioCard> getCards();
}
