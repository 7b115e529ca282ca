package fi.bralanor.api.services;

import fi.bralanor.api.services.http.SyveRioHTTPInput;

/**
 * Defines the Sync API calls.
 *
 */
public interface ISyncService extends ISyveRioSubService
{
	/**
	 * Start full sync procedure where each file on the current card is to be compared against
	 * already known file versions. If an object is missing in client the server notifies it must be
	 * included in sequent /sync/object/send call as an object stream. Once all known server files 
	 * exists in the client, the server marks an end of stream. Etc.
	 *
     * @return Returns an object stream.
	 */
    public SyveRioHTTPInput full();

	/**
	 * Start incremental sync procedure where each file on the current card is to be compared to
	 * the given timeline since date. If an object is missing in client the server notifies it must 
	 * be included in sequent /sync/object/send call as an object stream. Once all known server files 
	 * exists in the client, the server marks an end of stream. Etc.
	 * 
	 * @param since Required parameter.
	 *
     * @return Returns an object stream.
	 */
    public SyveRioHTTPInput incremental(Long since);

}
