package fi.bralanor.api.services;

import fi.bralanor.api.domain.Credit;
import fi.bralanor.api.domain.User;
import fi.bralanor.api.responses.ISyveRioApiResponse;

/**
 * Defines the Accounts API calls.
 *
 */
public interface IAccountService extends ISyveRioSubService
{
	/**
	 * Add an account
	 * 
	 * @param email Required field. User's email.
	 * @param password Required field. User's password.
	 * @param name Optional field. User's name.
	 *
     * @return Returns Account information for the newly created user.
	 */
    public User add(String email, String password, String name);

    /**
     * Associates Amazon purchases and account.
     * 
     * @param receiptId Required field. Unique identifier for the receipt
     * @param userId Required field. Unique identifier for the Amazon user account
     */
    public ISyveRioApiResponse amazonSubscription(String receiptId, String userId);

    /**
     * Change user's password
     * 
     * @param oldPassword Required field. User's current password.
     * @param newPassword Required field. User's new password.
     *
     * @return Returns a success response.
     */
    public ISyveRioApiResponse changePassword(String oldPassword, String newPassword);

	/**
	 * Delete your account
	 * 
	 * @param password Required field. User's password.
	 *
     * @return Returns a success response.
	 */
    public ISyveRioApiResponse delete(String password);

    /**
     * Get the credit information of the current user
     * 
     * @return the credit information.
     */
    public Credit getCredits();

	/**
	 * Get account information
	 *
     * @return Returns account information.
	 */
    public User get();

    /**
	 * Update your account
	 * 
	 * @param name Optional field. User's name.
	 * @param email Optional field. User's email.
	 *
     * @return Returns a success response.
	 */
    public ISyveRioApiResponse update(String name, String email);

    /**
	 * Associates Google purchases and account.
	 * 
	 * @param purchaseToken Required field. Unique identifier for the purchase receipt.
	 * @param productId	Required field. Unique identifier for the user account.
	 * 
	 */
	public ISyveRioApiResponse googleSubscription(String purchaseToken, String productId);
	
    /**
     * Request a password reset
     * 
     * @param emailOrUsername Email or username of the user.
     *
     */
    public ISyveRioApiResponse requestPasswordReset(String emailOrUsername);

    /**
     * Reset password
     * 
     * @param token Required field. Password reset token.
     * @param password Required field. User's new password.
     *
     */
    public ISyveRioApiResponse resetPassword(String token, String password);

    /**
     * Enable or disable automatic tagging for all uploads.
     * 
     * @param autotag Whether to use automatic tagging.
     *
     */
    public ISyveRioApiResponse setAutotagging(boolean autotag);
}
