/*
 * Implements the account operations as JSON calls to the v3 API, all built on one pattern. Each
 * method puts the endpoint path under "_method" in an options map and turns it into a URL with
 * createV3Url. It sends the request with doGet, doGetV3, doPost, doPut or doDelete and hands the
 * result, with a fresh response object, to commonV3DigestJson. Failures are recorded on the
 * returned object rather than thrown: a JSONException goes to digestInvalidJsonResponse with a tag
 * string, and an invalid reply goes to digestInvalidResponse. The third argument of
 * commonV3DigestJson is true in the calls whose returned JSON is read and false where it is
 * discarded.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.domain.Credit;
import fi.bralanor.api.domain.User;
import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.AbstractService;
import fi.bralanor.api.services.IAccountService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonAccountService extends JsonService implements IAccountService {

    private final Logger logger = LoggerFactory.getLogger(AbstractService.class);


    /**
     * Creates a user with a body of email, password and the device language, adding name only when
     * username is not null. The language comes from the default locale, for example "fi" for a
     * Finnish one. When isValidResponse accepts the reply, the same User object is filled from the
     * returned JSON; otherwise that object carries the error state.
     */
    @Override
    public User add(String login, String password, String username) {
        Map<String,String> options = new HashMap<String, String>();
        options.put ("_method", "/users.json");
        final User response = new User();
        try {
            final JSONObject json = new JSONObject();
            if (username != null)
                json.put("name", username);
            json.put("email", login);
            json.put("password", password);
            json.put("language", Locale.getDefault().getLanguage().toString());
            final JSONObject jresp = commonV3DigestJson(
                                        doPost (createV3Url(options), json.toString().getBytes()),
                                        response, true);
            if (isValidResponse(response, jresp)) {
                response.setFromJson(jresp);
            } else
                digestInvalidResponse(response);
        } catch (JSONException e) {
            digestInvalidJsonResponse (response, "digestUserJson", e, null);
        }
        return response;
    }

    /**
     * Sends the same request as the other add except that the body never has a name field. The
     * result comes back the same way, as a User that holds either the parsed reply or the error
     * state.
     */
    public User add(String login, String password, String mac, String activationCode) {
        Map<String,String> options = new HashMap<String, String>();
        options.put ("_method", "/users.json");
        final User response = new User();
        try {
            final JSONObject json = new JSONObject();
            json.put("email", login);
            json.put("password", password);
            json.put("language", Locale.getDefault().getLanguage().toString());
            final JSONObject jresp = commonV3DigestJson(
                                        doPost (createV3Url(options), json.toString().getBytes()),
                                        response, true);
            if (isValidResponse(response, jresp)) {
                response.setFromJson(jresp);
            } else
                digestInvalidResponse(response);
        } catch (JSONException e) {
            digestInvalidJsonResponse (response, "digestUserJson", e, null);
        }
        return response;

    }


    /**
     * Sends a DELETE with no body to the current user's resource. No JSON is built, so there is no
     * JSONException to catch, and the JSON that commonV3DigestJson returns is discarded.
     */
    @Override
    public ISyveRioApiResponse delete(String password) {
        Map<String,String> options = new HashMap<String, String>();
        options.put ("_method", "/users/me.json");
        final ISyveRioApiResponse response = new SyveRioApiResponse();
        commonV3DigestJson(
            doDelete (createV3Url(options)),
            response, false);
        return response;
    }

    /**
     * Fetches the current user with doGetV3, whereas getCredits uses doGet. The User is filled
     * from the reply only when isValidResponse accepts it.
     */
    @Override
    public User get() {
        Map<String,String> options = new HashMap<String, String>();
        options.put ("_method", "/users/me.json");
        User response = new User();
        try {
            final JSONObject json =
                    commonV3DigestJson (
                        doGetV3(createV3Url(options)), response, true);
            if (isValidResponse(response, json)) {
                response.setFromJson(json);
            } else
                digestInvalidResponse(response);
        } catch (JSONException e) {
            digestInvalidJsonResponse (response, "digestUserJson", e, null);
        }
        return response;
    }

    /**
     * Posts only the email to the password path. resetPassword uses the same path with PUT, so the
     * HTTP method alone tells a reset request apart from a reset completion.
     */
    @Override
    public ISyveRioApiResponse requestPasswordReset(String email) {
        Map<String,String> options = new HashMap<String, String>();
        options.put ("_method", "/users/password.json");
        final ISyveRioApiResponse response = new SyveRioApiResponse();
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            commonV3DigestJson(
                doPost (createV3Url(options), json.toString().getBytes()),
                response, false);
        } catch (JSONException e) {
            digestInvalidJsonResponse (response, "digestRequestPasswordJson", e, null);
        }
        return response;
    }

    /**
     * Completes a reset by sending the token and the new password with PUT.
     */
    @Override
    public ISyveRioApiResponse resetPassword(String token, String password) {
        final ISyveRioApiResponse response = new SyveRioApiResponse();
        Map<String,String> options = new HashMap<String, String>();
        options.put ("_method", "/users/password.json");
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("password", password);
            commonV3DigestJson (
                doPut(createV3Url(options), json.toString().getBytes()),
                response, false);
        } catch (JSONException je) {
            digestInvalidJsonResponse (response, "resetPassword", je, null);
        }
        return response;

    }

    @Override
    public ISyveRioApiResponse update(String name, String email) {
        Map<String,String> options = new HashMap<String, String>();
        options.put ("_method", "/users/me.json");
        final ISyveRioApiResponse response = new SyveRioApiResponse();
        try {
            JSONObject json = new JSONObject();
            if (name != null)
                json.put ("name", name);
            if (email != null)
                json.put ("email", email);
            logger.debug("JsonAccountService: " + json.toString());
            commonV3DigestJson (
                doPut (createV3Url(options), json.toString().getBytes()),
                response, false);
        } catch (JSONException je) {
            digestInvalidJsonResponse (response, "digestUpdateJson", je, null);
        }
        return response;
    }

    /**
     * Follows the same null rule as update, but only the method name is logged, so the passwords
     * in the body are not written to the log.
     */
    @Override
    public ISyveRioApiResponse changePassword(String oldPassword, String newPassword) {
        Map<String,String> options = new HashMap<String, String>();
        options.put ("_method", "/users/me/password.json");
        final ISyveRioApiResponse response = new SyveRioApiResponse();
        try {
            JSONObject json = new JSONObject();
            if (oldPassword != null)
                json.put ("current_password", oldPassword);
            if (newPassword != null)
                json.put ("password", newPassword);
            logger.debug("JsonAccountService: changePassword()");
            commonV3DigestJson (
                doPost(createV3Url(options), json.toString().getBytes()),
                response, false);
        } catch (JSONException je) {
            digestInvalidJsonResponse (response, "digestChangePasswordJson", je, null);
        }
        return response;
    }

    /**
     * Reads the credits resource with doGet and fills a Credit object using the same validity
     * check as get.
     */
    @Override
    public Credit getCredits() {
        Map<String,String> options = new HashMap<String, String>();
        options.put ("_method", "/users/me/credits.json");
        final Credit response = new Credit();
        try {
            final JSONObject json =
                commonV3DigestJson (
                    doGet (createV3Url(options)), response, true);
            if (isValidResponse(response, json)) {
                response.setFromJson(json);
            } else
                digestInvalidResponse(response);
        } catch (JSONException e) {
            digestInvalidJsonResponse (response, "digestGetCredits", e, null);
        }
        return response;
    }

    /**
     * Posts a Google purchase receipt and signature, each included only when not null, and logs
     * the body at debug level.
     */
    @Override
    public ISyveRioApiResponse googleSubscription
        (String receipt, String signature) {
        Map<String,String> options = new HashMap<String, String>();
        options.put ("_method", "/users/me/credits/google.json");
        final ISyveRioApiResponse response = new SyveRioApiResponse();
        try {
            JSONObject json = new JSONObject();
            if (receipt != null)
                json.put ("receipt", receipt);
            if (signature != null)
                json.put ("signature", signature);
            logger.debug("JsonAccountService: " + json.toString());
            commonV3DigestJson (
                doPost (createV3Url(options), json.toString().getBytes()),
                response, false);
        } catch (JSONException je) {
            digestInvalidJsonResponse (response, "digestGoogleSubscription", je, null);
        }
        return response;
    }

	/**
	 * Amazon counterpart of googleSubscription: the token goes out as purchase_token and the user
	 * id as user_id, under the same null rule.
	 */
	@Override
	public ISyveRioApiResponse amazonSubscription(String userId, String token) {
            Map<String,String> options = new HashMap<String, String>();
            options.put ("_method", "/users/me/credits/amazon.json");
            final ISyveRioApiResponse response = new SyveRioApiResponse();
            try {
                JSONObject json = new JSONObject();
                if (token != null)
                    json.put ("purchase_token", token);
                if (userId != null)
                    json.put ("user_id", userId);
                logger.debug("JsonAccountService: " + json.toString());
                commonV3DigestJson (
                        doPost (createV3Url(options), json.toString().getBytes()),
                        response, false);
            } catch (JSONException je) {
                digestInvalidJsonResponse (response, "digestAmazonSubscription", je, null);
            }
            return response;
	}


    /**
     * Turns autotagging on by posting {"enable":true} to the enabled path. disableAutotags turns
     * it off with a DELETE on the same path.
     */
    private ISyveRioApiResponse enableAutotags() {
        Map<String,String> options = new HashMap<String, String>();
        options.put ("_method", "/users/me/autotag/enabled.json");
        final ISyveRioApiResponse response = new SyveRioApiResponse();
        try {
            JSONObject json = new JSONObject();
            json.put("enable", true);
            logger.debug("JsonAccountService: " + json.toString());
            commonV3DigestJson (
                doPost (createV3Url(options), json.toString().getBytes()),
                response, false);
        } catch (JSONException je) {
            digestInvalidJsonResponse (response, "digestAmazonSubscription", je, null);
        }
        return response;
    }

    /**
     * No body is sent, so there is nothing to catch here.
     */
    private ISyveRioApiResponse disableAutotags() {
        Map<String,String> options = new HashMap<String, String>();
        options.put ("_method", "/users/me/autotag/enabled.json");
        final ISyveRioApiResponse response = new SyveRioApiResponse();
        logger.debug("JsonAccountService: disableAutotags()");
        commonV3DigestJson (
                doDelete(createV3Url(options)),
                response, false);
        return response;
    }

    /**
     * Chooses the POST helper or the DELETE helper according to enable and returns that helper's
     * response object to the caller.
     */
    @Override
	public ISyveRioApiResponse setAutotagging(boolean enable) {
    	return enable ? enableAutotags() : disableAutotags();
    }

}
