package fi.bralanor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cloudstub.CloudServer;

import fi.bralanor.api.domain.AccessToken;
import fi.bralanor.api.json.JsonSyveRioService;
import fi.bralanor.api.responses.SyveRioAuthResponse;
import fi.bralanor.api.services.json.*;
import fi.bralanor.api.util.SyveRioApiConstants;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.junit.rules.TemporaryFolder;

/**
 * checkForReauth against the cloud API stand-in (its OAuth endpoint hands out one-use refresh
 * tokens).
 */
@RunWith(RobolectricTestRunner.class) // OkHttp takes the Android platform from the classpath
public class SyveRioServiceBaseTest {
    private static final String EMAIL = "someone@example.com";
    private static final String PASSWORD = "secret1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudServer cloud;
    private JsonSyveRioService service;
    private SyveRioUserCredential cred;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer(tmp.newFolder());
        // Port 0 lets the system pick a free port; getPort then gives it to the OAuth URL below.
        cloud.start(0);
        Map<String, String> options = new HashMap<String, String>();
        options.put(SyveRioApiConstants.SYVERIO_API_URL, cloud.getBaseUrl());
        options.put(SyveRioApiConstants.SYVERIO_API_OAUTH_URL, "http://127.0.0.1:" + cloud.getPort() + "/oauth/access_token");
        options.put(SyveRioApiConstants.SYVERIO_API_KEY, "");
        options.put(SyveRioApiConstants.SYVERIO_API_SECRET, "");
        service = new JsonSyveRioService(new JsonAccountService(), new JsonAuthService(), new JsonDownloadService(),
                new JsonFilesService(), new JsonFirmwareService(), new JsonLicensesService(), new JsonProfilesService(),
                new JsonPubsubService(), new JsonServicesService(), new JsonSetsService(), new JsonSyncService(),
                new JsonTestService(), new JsonTrashService(), new JsonUploadService(), new JsonAlbumService());
        service.initialize(options);
        cred = new SyveRioUserCredential(EMAIL, PASSWORD);
        service.addCredential(cred, true);
        assertFalse(service.getAccountService().add(EMAIL, PASSWORD, "Someone").hasError());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void reauthRefreshesThenFallsBackToLogin() {
        AccessToken first = service.getAuthService().login(EMAIL, PASSWORD);
        String usedRefresh = first.getRefreshToken();

        // a working refresh token is used, the password is not needed
        cred.setAuthToken(first.getAccessToken());
        cred.setRefreshToken(usedRefresh);
        // A wrong password here proves the new token came from the refresh token, since a password
        // login would fail.
        cred.setAuthKey("wrong");
        SyveRioAuthResponse resp = service.checkForReauth();
        assertFalse(resp.hasError());
        assertNotEquals(first.getAccessToken(), resp.getAuthToken());
        assertEquals(resp.getAuthToken(), cred.getAuthToken());
        // A successful refresh writes both new tokens into the credential and returns them.
        assertEquals(resp.getRefreshToken(), cred.getRefreshToken());

        // the refresh token is spent: login with the password
        cred.setRefreshToken(usedRefresh);
        cred.setAuthKey(PASSWORD);
        resp = service.checkForReauth();
        assertFalse(resp.hasError());
        assertNotNull(resp.getAuthToken());
        assertEquals(resp.getAuthToken(), cred.getAuthToken());
        assertEquals(resp.getRefreshToken(), cred.getRefreshToken());

        // both fail: the login's error (8, bad login) comes back and the tokens are cleared
        cred.setRefreshToken(usedRefresh);
        cred.setAuthKey("wrong");
        resp = service.checkForReauth();
        assertTrue(resp.hasError());
        // The error is the password login's, code 8, not the refresh's, as the refresh is tried
        // first.
        assertEquals(8, resp.getError().getErrorCode());
        assertNull(cred.getAuthToken());
        // Both tokens are cleared, so a later call cannot reuse the spent refresh token.
        assertNull(cred.getRefreshToken());
    }
}
