/*
 * Declares 42 event-reporting methods and nothing else, so any implementation supplies all sending
 * and formatting. Every method returns void, giving callers no result or error signal. All but one
 * take a source or context string, a boxed Integer described as a version, size or length, and a
 * JSONObject of extra detail; trackAppUpgrade takes only an email string and the JSONObject.
 */
package com.syverio.android.mobi.domain;

import org.json.JSONObject;

public interface MixpanelReports
{
	void trackAppInstall(String source, Integer version, JSONObject debug);

	void trackAppLaunch(String source, Integer version, JSONObject debug);

	/**
	 * The only method with two parameters and no Integer; its first argument is an email address
	 * rather than a source.
	 */
	void trackAppUpgrade(String email, JSONObject debug);

	void trackOobeSignupStart(String source, Integer version, JSONObject debug);

	void trackOobeSignupComplete(String source, Integer version, JSONObject debug);

	void trackOobeSignupError(String source, Integer version, JSONObject debug);

	/**
	 * Named context and size rather than source and version, though the types match the other
	 * methods.
	 */
	void trackCameraImportBatch(String context, Integer size, JSONObject debug);

	/**
	 * The Integer is named length here, as in the other batch, album, tag and trash methods; it is
	 * a boxed type, so null fits the signature and its handling rests with the implementation.
	 */
	void trackCardTransferBatch(String source, Integer length, JSONObject debug);

	/**
	 * The method name is used as declared, so callers must match this exact spelling.
	 */
	void trackifiCameraUsage(String source, Integer version, JSONObject debug);

	void trackWifiCamera(String source, Integer version, JSONObject debug);

	void trackFlashairCard(String source, Integer version, JSONObject debug);

	void trackWifiTransferBatch(String source, Integer length, JSONObject debug);

	void trackUploadCompleteBatch(String source, Integer length, JSONObject debug);

	void trackShowAppRater(String source, Integer version, JSONObject debug);

	void trackAppRaterResult(String source, Integer version, JSONObject debug);

	void trackVideoError(String source, Integer version, JSONObject debug);

	void trackPhotoEdit(String source, Integer version, JSONObject debug);

	void trackSearchLaunch(String source, Integer version, JSONObject debug);

	void trackSearchParameterAdd(String source, Integer version, JSONObject debug);

	void trackMediaShare(String source, Integer length, JSONObject debug);

	void trackEventRename(String source, Integer length, JSONObject debug);

	void trackAlbumDelete(String source, Integer length, JSONObject debug);
	
	void trackAlbumCreate(String source, Integer length, JSONObject debug);
	
	void trackAlbumAddItems(String source, Integer length, JSONObject debug);

	void trackAlbumRename(String source, Integer length, JSONObject debug);
	
	void trackAlbumRemoveItems(String source, Integer length, JSONObject debug);

	void trackAlbumShare(String source, Integer length, JSONObject debug);

	void trackTagRename(String source, Integer length, JSONObject debug);

	void trackTagDelete(String source, Integer length, JSONObject debug);

	void trackTagItems(String source, Integer length, JSONObject debug);

	void trackTrashEmpty(String source, Integer length, JSONObject debug);

	void trackTrashRestore(String source, Integer length, JSONObject debug);
	
	void trackTrashItems(String source, Integer length, JSONObject debug);

	/**
	 * The service signup and purchase methods below share the source, version and JSON shape of
	 * the other signup events.
	 */
	void trackServiceSignupStart(String source, Integer version, JSONObject debug);

	void trackServiceSignupComplete(String source, Integer version, JSONObject debug);

	void trackServiceSignupError(String source, Integer version, JSONObject debug);

	void trackServiceSignupOffer(String source, Integer version, JSONObject debug);

	void trackPurchaseOffer(String source, Integer version, JSONObject debug);

	void trackPurchaseStart(String source, Integer version, JSONObject debug);

	void trackPurchaseComplete(String source, Integer version, JSONObject debug);

	void trackPurchaseVerify(String source, Integer version, JSONObject debug);

	void trackPurchaseVerifyError(String source, Integer version, JSONObject debug);
}
