/*
 * Callback interface whose single method returns a boolean to callers.
 */
package fi.bralanor.api;

public interface IUploadContinueCallback {
	public boolean continueOrThrow();
}
