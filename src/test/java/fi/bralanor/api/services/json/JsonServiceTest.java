/*
 * Runs one account call, requestPasswordReset, against a local HttpServer and checks the
 * SyveRioApiError it returns. Each case writes the status and body fields first; the server's
 * single handler then answers any request with them. setUp points both the API and OAuth URLs at
 * that server and registers a credential, and tearDown stops it.
 */
package fi.bralanor.api.services.json;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.SyveRioUserCredential;
import fi.bralanor.api.json.JsonSyveRioService;
import fi.bralanor.api.util.SyveRioApiConstants;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The API's error-body mapping, through a service call the app makes, against a server on
 * 127.0.0.1 that answers the status and body each case sets.
 */
@RunWith(RobolectricTestRunner.class) // OkHttp takes the Android platform from the classpath
public class JsonServiceTest {
    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile int status;
    private volatile String body;
    private JsonSyveRioService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for a free port, and a backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request body is closed unread, because every request gets the same answer
            // whatever its path or body.
            ex.getRequestBody().close();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The length passed is the exact byte count of the body. HttpServer would treat 0 as a
            // chunked body of any length, but no case here sends an empty body.
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
        server.start();
        Map<String, String> options = new HashMap<String, String>();
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both roots use the same host and port, and the "/" context matches every path, so any
        // API or token request reaches the handler.
        options.put(SyveRioApiConstants.SYVERIO_API_URL, root + "/3");
        options.put(SyveRioApiConstants.SYVERIO_API_OAUTH_URL, root + "/oauth/access_token");
        service = new JsonSyveRioService(new JsonAccountService(), new JsonAuthService(), new JsonDownloadService(),
                new JsonFilesService(), new JsonFirmwareService(), new JsonLicensesService(), new JsonProfilesService(),
                new JsonPubsubService(), new JsonServicesService(), new JsonSetsService(), new JsonSyncService(),
                new JsonTestService(), new JsonTrashService(), new JsonUploadService(), new JsonAlbumService());
        service.initialize(options);
        service.addCredential(new SyveRioUserCredential("someone@example.com", ""), true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void errorBodiesMapToApiErrors() {
        // Expected for a 404 JSON body: the HTTP status becomes the error code, and the body's
        // Code of 1 becomes the sub-code.
        SyveRioApiError e = answer(404, "{\"Status\":404,\"Code\":1,\"Message\":\"User not found\"}");
        assertEquals(404, e.getErrorCode());
        assertEquals(1, e.getSubErrorCode());

        // Expected for 401: the sub-code is -1 even though the body carries Code 1.
        e = answer(401, "{\"Status\":401,\"Code\":1,\"Message\":\"Invalid access token\"}");
        assertEquals(401, e.getErrorCode());
        assertEquals(-1, e.getSubErrorCode());

        // Expected for a 400 whose JSON has no fields: error code 500, not the HTTP status.
        e = answer(400, "{ }");
        assertEquals(500, e.getErrorCode());

        // Expected for a body that is not JSON: the HTTP status 502 is kept.
        e = answer(502, "<html>Bad Gateway</html>");
        assertEquals(502, e.getErrorCode());
    }

    /**
     * The fields are set before the call, so the handler thread sees this case's values. Their
     * volatile declaration makes the writes visible to it.
     */
    private SyveRioApiError answer(int status, String body) {
        this.status = status;
        this.body = body;
        return service.getAccountService().requestPasswordReset("someone@example.com").getError();
    }
}
