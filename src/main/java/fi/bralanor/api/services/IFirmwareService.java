package fi.bralanor.api.services;

import fi.bralanor.api.domain.Card;
import fi.bralanor.api.domain.CardList;
import fi.bralanor.api.domain.FirmwareVersion;
import fi.bralanor.api.responses.ISyveRioApiResponse;

/**
 * Defines the {@link SyveRioService} calls for accessing the cards API.
 *
 */
public interface IFirmwareService extends ISyveRioSubService
{
    /**
	 * Associate a card to the account
	 * 
	 * @param cardId Required field. Card serialnumber.
	 * @param name Optional field. Card name.
	 *
     * @return Returns whether the operation was successful
	 */
    public ISyveRioApiResponse addCard(String cardId, String name);
    
    /**
	 * Return the firmware version which card with given id is on
	 * 
	 * @param cardId Card serialnumber.
	 * 
     * @return the card's firmware version.
	 */
    public FirmwareVersion get(String cardId);

    /**
     * Returns the card with given ID.
     * 
     * @param cardId the Card's serial number that must be available as one of the user's cards.
     * 
     * @return the card with given ID.
     */
    public Card getCard(String cardId);

    /**
	 * List all cards associated to the current account
	 * 
     * @return a list of cards.
	 */
    public CardList getCards();
    
    /**
	 * Return the information about the latest firmware version available to this card 
	 * 
	 * @param cardId Card serialnumber.
	 * 
	 * @return the latest available firmware information for the card
	 * 
	 */
    public FirmwareVersion getLatest(String cardId);

    /**
	 * Unassociate a card from the account
	 * 
	 * @param cardId Required field. Card serialnumber.
	 *
     * @return Returns whether the operation was successful
	 */
    public ISyveRioApiResponse removeCard(String cardId);
    
    /**
	 * Change the firmware version which is required on the card with the given id during card's next sync.
	 * 
	 * @param cardId Card serialnumber.
	 * @param versionId Firmware's version, e.g 6.0.2.3.0.
	 * 
     * @return Returns whether the operation was successful
	 */
    public ISyveRioApiResponse setCurrentVersion(String cardId, String versionId);
    
    /**
	 * Update card information
	 * 
	 * @param cardId  Card serialnumber.
	 * @param name    If specified, card's name.
	 *
     * @return Returns whether the operation was successful
	 */
    public ISyveRioApiResponse updateName(String cardId, String name);
}
