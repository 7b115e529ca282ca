package fi.bralanor.api.services;

import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.domain.ApiResult;
import fi.bralanor.api.services.http.SyveRioHTTPInput;
import fi.bralanor.api.util.DigestBufferedInputStream;

import java.io.File;
import java.util.Map;

/**
 * Root interface to be implemented by all the small group APIs. Common methods
 * shared between the APIS are provided for them.
 * 
 */
public interface ISyveRioSubService
{
    /**
     * Generates a fully qualified URL using the supplied options Map.
     * 
     * @param options Map containing the options for the URL.
     * @return String containing the fully qualified URL.
     */
    public String createUrl(Map<String, String> options);
    
    /**
     * Generates a fully qualified v3 URL using the supplied options Map.
     * 
     * @param options Map containing the options for the URL.
     * @return String containing the fully qualified URL.
     */
    public String createV3Url(Map<String, String> options);

    /**
     * Executes a DELETE Http Request against the supplied URL.
     * 
     * @param url URL to what will be called as Delete.
     * @return Result of the operation. {@link ApiResult} Always returns non-NULL value.
     */
    public ApiResult doDelete(String url);

    /**
     * Executes an HTTP GET request and returns the results as a String response.
     * 
     * @param url String URL to be processed.
     * @return Result of the operation. {@link ApiResult} Always returns non-NULL value.
     */
    public ApiResult doGet(String url);

    /**
     * Executes an HTTP GET request and returns an InputStream to the resource for reading the caller.
     * 
     * @param url String URL to be processed.
     * @param body Data to send with the request.
     * @return an InputStream to the resource referred to by the "url" parameter.
     */
    public SyveRioHTTPInput doGetFile(String url, byte[] body);

    /**
     * Executes an HTTP GET request and returns an InputStream to the resource for reading the caller.
     * 
     * @param url String URL to be processed.
     * @param timeout the timeout supply for the generic file HTTP get request.
     * @return an InputStream to the resource referred to by the "url" parameter.
     */
    public SyveRioHTTPInput doGetFile(String url, long timeout);

    /**
     * Executes an OAuth enabled HTTP GET request and returns the results from the server as String.
     * 
     * @param url String URL to be processed.
     * @return Result of the operation. {@link ApiResult} Always returns non-null value.
     */
    public ApiResult doGetV3(String url);

    /**
     * Executes an HTTP POST request and returns the results as a String response.
     * 
     * @param url String URL to be processed.
     * @return Result of the operation. {@link ApiResult} Always returns non-null value.
     */
    public ApiResult doPost(String url);

    /**
     * Executes an HTTP POST request to the given URL using the supplied POST body.
     * 
     * @param url String URL to be processed.
     * @param body Data to POST to the URL.
     * @return Result of the operation. {@link ApiResult} Always returns non-null value.
     */
    public ApiResult doPost(String url, DigestBufferedInputStream body, String md5Digest, String fileType);

    /**
     * Executes an HTTP POST request to the given URL using the supplied POST body.
     * 
     * @param url String URL to be processed.
     * @param data Data to POST to the URL.
     * @return Result of the operation.
     */
    public ApiResult doPost(String url, byte[] data);

    /**
     * Executes an HTTP multi-part POST request to the given URL using the supplied POST body.
     * 
     * @param url String URL to be processed.
     * @param data Data to POST to the URL.
     * @return String containing the response.
     */
    public String doPostFile(String url, File data);

    /**
     * Executes an HTTP PUT request to the given URL using the supplied PUT body.
     * 
     * @param url String URL to be processed.
     * @param body Data to PUT to the URL.
     * @return Result of the operation.
     */
    public ApiResult doPut(String url, byte[] body);

    /**
     * Executes an HTTP PUT request to the given URL using the supplied PUT body.
     * 
     * @param url String URL to be processed.
     * @param body Data to PUT to the URL.
     * @return Result of the operation.
     */
    public ApiResult doPut(String url, DigestBufferedInputStream body, String md5Digest, String fileType);

    /**
     * Returns the current authentication token set up for the user.
     * 
     * @return Valid authToken.
     */
    public String getAuthToken();

    /**
     * {@link SyveRioService} to which this sub service is tied to.
     * 
     * @return a valid {@link SyveRioService} reference.
     */
    public ISyveRioService getSyveRioService();

    /**
     * Sets the service to which this sub service to be tied to.
     */
    public void setSyveRioService(ISyveRioService syveRioService);
}
