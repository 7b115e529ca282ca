package fi.bralanor.api.services.json;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.domain.Album;
import fi.bralanor.api.domain.AlbumFileList;
import fi.bralanor.api.domain.AlbumList;
import fi.bralanor.api.domain.ApiResult;
import fi.bralanor.api.domain.ShareUrl;
import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.AbstractService;
import fi.bralanor.api.services.IAlbumService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Albums service.
 * 
 * Uses:
 *  POST   {apiNS}/albums.json   => response album
 *  GET    {apiNS}/albums/{id}.json => response album
 *  GET    {apiNS}/albums/{id}/files.json  => response files
 *  DELETE {apiNS}/albums/{id}.json => response success
 *  PUT    {apiNS}/albums/{id}.json => unshare, share and rename
 *  POST   {apiNS}/albums/{id}/share/email.json => response success
 *  POST   {apiNS}/albums/{id}/files.json => response success
 *  DELETE {apiNS}/albums/{id}/files/{fileId}.json => response success
 *  POST   {apiNS}/shares.json => response share url
 */
public class JsonAlbumService extends JsonService implements IAlbumService {
    private final Logger logger = LoggerFactory.getLogger(AbstractService.class);
    
    /**
     * Create a new album.
     * @param name name of the album.
     * @param date date of the album.
     * @return album details.
     */
    @Override
    public Album createAlbum(String name, String date) {
        Album response = new Album();
        Map<String, String> options = new HashMap<String, String>();
        // _method holds the path handed to createV3Url, not a verb. The verb comes from the do*
        // call that follows.
        options.put("_method", "/albums.json");
        
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            // date is sent as the caller's string, so its format is not checked here.
            json.put("date", date);
            logger.debug("JsonAlbumService: "+json.toString());
            // getBytes() uses the platform default charset for the name and date.
            ApiResult jObject = doPost(createV3Url(options), json.toString().getBytes());
            // Calls that read fields from the reply pass true here; those that only need success
            // pass false.
            JSONObject jObj = commonV3DigestJson(jObject, response, true);
            // Only a body accepted by isValidResponse is read into the album; otherwise it goes to
            // digestInvalidResponse.
            if(isValidResponse(response, jObj)) {
                response.setFromJson(jObj);
            } else {
                digestInvalidResponse(response);
            }
        } catch (JSONException je) {
            // Log error
            digestInvalidJsonResponse(response, "digestCreateAlbumJson", je, null);
        }
        
        return response;
    }

    /**
     * Get the details an album.
     * @param albumId id of the album.
     * @return content of the album.
     */
    public Album getAlbum(Long albumId) {
        Album response = new Album();
        Map<String, String> options = new HashMap<String, String>();
        // albumId is concatenated as is: 42 gives /albums/42.json, and a null id gives
        // /albums/null.json.
        options.put("_method", "/albums/"+albumId+".json");
        
        try {
            ApiResult jObject = doGetV3(createV3Url(options));
            JSONObject jObj = commonV3DigestJson(jObject, response);
            if(isValidResponse(response, jObj)) {
                response.setFromJson(jObj);
            } else {
                digestInvalidResponse(response);
            }
        } catch (JSONException je) {
            // Log error
            digestInvalidJsonResponse(response, "digestGetAlbumJson", je, null);
        }
        
        return response;
    }
    
    /**
     * Get all albums of the user.
     * @return albums of the user.
     */
    @Override
    public AlbumList getAlbums() {
        throw new IllegalStateException("getAlbums not implemented");
    }
    
    /**
     * Get files of the album.
     * @param albumId id of the album.
     * @return files in the album.
     */
    @Override
    public AlbumFileList getAlbumFiles(Long albumId) {
        AlbumFileList response = new AlbumFileList();
        Map<String, String> options = new HashMap<String, String>();
        // For album 42 the path is /albums/42/files.json, the same one addFile and addFiles post
        // to.
        options.put("_method", "/albums/"+albumId+"/files.json");
        
        try {
            ApiResult jObject = doGetV3(createV3Url(options));
            JSONArray jarr = commonV3DigestJsonArray(jObject, response);
            // A null array leaves the list as constructed, so callers get no files rather than an
            // exception.
            if(jarr != null) {
                response.setFromJson(jarr);
            }
        } catch (JSONException e) {
            // Log error
            digestInvalidJsonResponse(response, "digestGetAlbumFilesJson", e, null);
        }
        
        return response;
    }

    /**
     * Deletes an album.
     * @param albumId id of the album.
     * @return Success only.
     */
    @Override
    public ISyveRioApiResponse deleteAlbum(Long albumId) {
        ISyveRioApiResponse response = new SyveRioApiResponse();
        Map<String, String> options = new HashMap<String, String>();
        options.put("_method", "/albums/"+albumId+".json");
        
        // Delete sends no body, and the reply is only checked for success.
        ApiResult jObject = doDelete(createV3Url(options));
        commonV3DigestJson(jObject, response, false);
        
        return response;
    }

    /**
     * Removes sharing of the album.
     * @param albumId id of the album.
     * @return Success only.
     */
    @Override
    public ISyveRioApiResponse unshareAlbum(Long albumId) {
        ShareUrl response = new ShareUrl();
        Map<String, String> options = new HashMap<String, String>();
        options.put("_method", "/albums/"+albumId+".json");
        
        try {
            JSONObject json = new JSONObject();
            // Privacy 0 unshares. shareAlbum(Long, String) sends 1 with PUT to the same path.
            json.put("privacy", 0);
            logger.debug("JsonUnshareAlbumService: "+json.toString());
            ApiResult jObject = doPut(createV3Url(options), json.toString().getBytes());
            commonV3DigestJson(jObject, response, false);
        } catch (JSONException je) {
            // Log error
            digestInvalidJsonResponse(response, "digestUnshareAlbumJson", je, null);
        }
        
        return response;
    }

    /**
     * Shares an album by emailing a link to one or many users.
     * @param albumId id of the album.
     * @param subject email subject.
     * @param message an optional message.
     * @param emails list of emails.
     * @return Success only.
     */
    @Override
    public ISyveRioApiResponse shareAlbum(Long albumId, String subject, String message, List<String> emails) {
        ISyveRioApiResponse response = new SyveRioApiResponse();
        Map<String, String> options = new HashMap<String, String>();
        options.put("_method", "/albums/"+albumId+"/share/email.json");
        
        try {
            JSONArray jarr = new JSONArray();
            // emails must be non-null. An empty list still sends an empty emails array.
            for(int i = 0; i < emails.size(); i++) {
                String email = emails.get(i);
                jarr.put(email);
            }
            // Make sure that the message is not null.
            String s = (message == null) ? "" : message;
            JSONObject json = new JSONObject();
            json.put("emails", jarr);
            // subject is not defaulted, so a null subject leaves the key out of the body.
            json.put("subject", subject);
            // org.json drops a key whose value is null, so the empty string keeps "message"
            // present in the body.
            json.put("message", s);
            logger.debug("JsonShareAlbumService: "+json.toString());
            ApiResult jObject = doPost(createV3Url(options), json.toString().getBytes());
            commonV3DigestJson(jObject, response, false);
        } catch (JSONException je) {
            // Log error
            digestInvalidJsonResponse(response, "digestShareAlbumJson", je, null);
        }
        
        return response;
    }

    /**
     * Generate the sharetag url for the given album.
     * @param albumId id of the album.
     * @param albumName name of the album.
     * @return Details of the sharing url or error.
     */
    @Override
    public ShareUrl shareAlbum(Long albumId, String albumName) {
        ShareUrl response = new ShareUrl();
        Map<String, String> options = new HashMap<String, String>();
        options.put("_method", "/albums/"+albumId+".json");
        
        try {
            JSONObject json = new JSONObject();
            // Privacy 1 shares. The name goes in the same PUT body that rename sends.
            json.put("privacy", 1);
            json.put("name", albumName);
            logger.debug("JsonShareAlbumService: "+json.toString());
            ApiResult jObject = doPut(createV3Url(options), json.toString().getBytes());
            commonV3DigestJson(jObject, response, false);
        } catch (JSONException je) {
            // Log error
            digestInvalidJsonResponse(response, "digestShareAlbumJson", je, null);
        }
        // The PUT reply is not read for a link. The URL comes from a fresh getAlbum, which is made
        // only after the share succeeded so the album already reflects it.
        if(! response.hasError()) {
            Album album = getAlbum(albumId);
            // A failed lookup turns the whole call into an error, even though the share itself
            // went through.
            if(album.hasError()) {
                response.setError(album.getError());
            } else {
                response.setUrl(album.getShareUrl());
            }
        }
        
        return response;
    }

    /**
     * Create an album and share a link to one or many users.
     * @param subject email subject.
     * @param message an optional message.
     * @param emails list of emails.
     * @return Content of the album or error.
     */
    @Override
    public ShareUrl shareAdhoc(String subject, String message, List<String> emails, List<Long> files) {
        ShareUrl response = new ShareUrl();
        Map<String, String> options = new HashMap<String, String>();
        options.put("_method", "/shares.json");
        
        try {
            JSONArray jarr = new JSONArray();
            // emails and files must both be non-null, since size() is called on each. Empty lists
            // send empty arrays.
            for(int i = 0; i < emails.size(); i++) {
                String email = emails.get(i);
                jarr.put(email);
            }
            JSONArray jfiles = new JSONArray();
            for(int i = 0; i < files.size(); i++) {
                Long id = files.get(i);
                JSONObject jobj = new JSONObject();
                // Each file id is wrapped as an object, e.g. ids 5 and 7 give [{"id":5},{"id":7}].
                jobj.put("id", id);                
                jfiles.put(jobj);
            }
            // Make sure that the message is not null.
            String s = (message == null) ? "" : message;
            JSONObject json = new JSONObject();
            json.put("emails", jarr);
            json.put("subject", subject);
            json.put("message", s);
            json.put("files", jfiles);
            logger.debug("JsonShareAdhocService: "+json.toString());
            ApiResult jObject = doPost(createV3Url(options), json.toString().getBytes());
            JSONObject jObj = commonV3DigestJson(jObject, response, true);
            if(isValidResponse(response, jObj)) {
                // The reply is read into the ShareUrl here, unlike shareAlbum(Long, String), which
                // fetches the album afterwards.
                response.setFromJson(jObj);
            } else {
                digestInvalidResponse(response);
            }
        } catch (JSONException je) {
            // Log error
            digestInvalidJsonResponse(response, "digestShareAdhoc", je, null);
        }
        
        return response;
    }

    /**
     * Generate a link for the given file ids.
     * @param files List of file ids.
     * @param name The desired name of the album, or null.
     * @param subject Email subject.
     * @param message Email message.
     * @return A url for all the given files and the name of the newly created album.
     */
    @Override
    public ShareUrl getLink(List<Long> files, String name, String subject, String message) {
        ShareUrl response = new ShareUrl();
        Map<String, String> options = new HashMap<String, String>();
        options.put("_method", "/shares.json");
        
        try {
            JSONArray jfiles = new JSONArray();
            for(int i = 0; i < files.size(); i++) {
                Long id = files.get(i);
                JSONObject jobj = new JSONObject();
                jobj.put("id", id);                
                jfiles.put(jobj);
            }
            JSONObject json = new JSONObject();
            json.put("files", jfiles);
            // Unlike shareAdhoc, a null name, subject or message is left out of the body rather
            // than sent as an empty string, and no emails key is sent at all.
            if (name != null) {
                json.put("name", name);
            }
            if (subject != null) {
                json.put("subject", subject);
            }
            if (message != null) {
                json.put("message", message);
            }
            logger.debug("JsonGetLinkService: "+json.toString());
            ApiResult jObject = doPost(createV3Url(options), json.toString().getBytes());
            JSONObject jObj = commonV3DigestJson(jObject, response, true);
            if(isValidResponse(response, jObj)) {
                response.setFromJson(jObj);
            } else {
                digestInvalidResponse(response);
            }
        } catch (JSONException je) {
            // Log error
            digestInvalidJsonResponse(response, "digestGetLinkJson", je, null);
        }
        return response;
    }

    /**
     * Add a file to an album.
     * @param albumId id of the album.
     * @param fileId id of the file to be added to the album.
     * @return Success only.
     */
    @Override
    public ISyveRioApiResponse addFile(Long albumId, Long fileId) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("_method", "/albums/"+albumId+"/files.json");
        ISyveRioApiResponse response = new SyveRioApiResponse();

        // This path takes an array of file objects, so a single id is sent as [{"id":fileId}].
        JSONArray jarr = new JSONArray();
        JSONObject json = new JSONObject();
        try {
            json.put("id", fileId);
            jarr.put(json);
        } catch (JSONException e) {
            // If building the body fails, 10002 is returned and no request is made.
            SyveRioApiError error = new SyveRioApiError(10002, "Invalid arguments");
            response.setError(error);
            return response;
        }
        logger.debug("JsonAddFileService: "+jarr.toString());
        ApiResult jObject = doPost(createV3Url(options), jarr.toString().getBytes());
        commonV3DigestJson(jObject, response, false);

        return response;
    }

    /**
     * Add files to an album.
     * @param albumId id of the album.
     * @param jsonFiles files in json format.
     * @return Success only.
     */
    @Override
    public ISyveRioApiResponse addFiles(Long albumId, String jsonFiles) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("_method", "/albums/"+albumId+"/files.json");
        ISyveRioApiResponse response = new SyveRioApiResponse();

        logger.debug("JsonAddFileService: "+jsonFiles);
        // jsonFiles is not parsed or checked here and is posted as given; addFile shows the array
        // shape sent to this path. A null string throws before any request is made.
        ApiResult jObject = doPost(createV3Url(options), jsonFiles.getBytes());
        commonV3DigestJson(jObject, response, false);

        return response;
    }

    /**
     * Remove a file from an album.
     * @param albumId id of the album.
     * @param fileId id of the file to be removed from the album.
     * @return Success only.
     */
    @Override
    public ISyveRioApiResponse removeFile(Long albumId, Long fileId) {
        Map<String, String> options = new HashMap<String, String>();
        // Both ids go in the path, e.g. album 42 and file 7 give /albums/42/files/7.json.
        options.put("_method", "/albums/"+albumId+"/files/"+fileId+".json");
        ISyveRioApiResponse response = new SyveRioApiResponse();
        
        ApiResult jObject = doDelete(createV3Url(options));
        commonV3DigestJson(jObject, response, false);
        
        return response;
    }
    
    /**
     * Rename the given set.
     * @param setId Set to rename.
     * @param name New name for the set.
     * @return Success only.
     */
    @Override
    public ISyveRioApiResponse rename(Long setId, String name) {
        Map<String, String> options = new HashMap<String, String>();
        // setId is used as an album id. Only the name is sent, unlike shareAlbum, which also sends
        // privacy.
        options.put("_method", "/albums/" + setId + ".json");
        ISyveRioApiResponse response = new SyveRioApiResponse();

        JSONObject json;
        try {
            json = new JSONObject();
            json.put("name", name);
        } catch (JSONException e) {
            SyveRioApiError error = new SyveRioApiError(10002, "Invalid arguments");
            response.setError(error);
            return response;
        }
        
        ApiResult jObject = doPut(createV3Url(options), json.toString().getBytes());
        commonV3DigestJson(jObject, response, false);
        return response;
    }
}
