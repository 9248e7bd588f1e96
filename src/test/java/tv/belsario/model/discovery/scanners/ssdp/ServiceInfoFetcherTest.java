/*
 * Tests ServiceInfoFetcher.fetchServiceInfo against a local HttpServer on a free port. /full
 * serves a complete device description, /bare one with only friendlyName, and both send an
 * Application-URL header; /broken answers 500 with no body and counts its hits. Each fetch waits
 * up to 20 seconds on a CompletableFuture completed with either the fetched service or the
 * BelsarioError, so one helper serves both success and failure tests.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

public class ServiceInfoFetcherTest {

    private static final String DIAL = "urn:dial-multiscreen-org:service:dial:1";

    private HttpServer server;
    /**
     * Counts hits on /broken so the test can check how many attempts the fetcher made.
     */
    private final AtomicInteger brokenRequests = new AtomicInteger();

    @Before
    public void startServer() throws IOException {
        // Port 0 takes a free port, which url reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/full", "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><friendlyName>Den TV</friendlyName>"
                + "<manufacturer>Acme</manufacturer><modelName>X1</modelName></device></root>");
        serve("/bare", "<root><device><friendlyName>Box</friendlyName></device></root>");
        server.createContext("/broken", exchange -> {
            brokenRequests.incrementAndGet();
            // -1 means the 500 response has no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void dialServiceGetsDescriptionFieldsAndApplicationUrl() throws Exception {
        SSDPServiceInstance service = (SSDPServiceInstance) fetch("/full", DIAL);
        assertEquals("Den TV", service.deviceName);
        assertEquals("X1", service.modelName);
        assertEquals("Acme", service.manufacturer);
        // The expected appUrl is the Application-URL header that serve adds.
        assertEquals("http://127.0.0.1/apps/", service.appUrl);
    }

    @Test
    public void rokuAndSonyAppUrlsComeFromTheirRules() throws Exception {
        SSDPServiceInstance roku = (SSDPServiceInstance) fetch("/bare", "roku:ecp");
        // For the ecp target the description URL itself is expected as appUrl, and /bare's
        // friendlyName still fills deviceName.
        assertEquals(url("/bare"), roku.appUrl);
        assertEquals("Box", roku.deviceName);
        SSDPServiceInstance sony = (SSDPServiceInstance) fetch("/full", "urn:schemas-sony-com:service:ScalarWebAPI:1");
        assertEquals("http://127.0.0.1/sony", sony.appUrl);
    }

    @Test
    public void dialServiceWithoutModelAndManufacturerIsRejected() throws Exception {
        // /bare has no manufacturer or modelName, and for a DIAL target that is expected to fail
        // the fetch with COMMAND_FAILED.
        assertEquals("COMMAND_FAILED", ((BelsarioError) fetch("/bare", DIAL)).code);
    }

    @Test
    public void failuresComeBackAsCommandFailedAfterRetries() throws Exception {
        assertEquals("COMMAND_FAILED", ((BelsarioError) fetch("/broken", DIAL)).code);
        // Three requests are expected to reach /broken before the failure is reported.
        assertEquals(3, brokenRequests.get());
        String unanswered = url("/full");
        // With the server stopped, the second fetch fails at connect time rather than on a status
        // code.
        server.stop(0);
        // Built directly rather than through the path helper, so its ipAddress stays NONE.
        SSDPServiceInstance service = new SSDPServiceInstance();
        service.searchTarget = DIAL;
        assertEquals("COMMAND_FAILED", ((BelsarioError) fetch(unanswered, service)).code);
    }

    private void serve(String path, String description) {
        server.createContext(path, exchange -> {
            byte[] body = description.getBytes(StandardCharsets.UTF_8);
            // Every path served this way sends the same Application-URL header.
            exchange.getResponseHeaders().add("Application-URL", "http://127.0.0.1/apps/");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sets ipAddress to loopback, the address the server listens on.
     */
    private Object fetch(String path, String searchTarget) throws Exception {
        SSDPServiceInstance service = new SSDPServiceInstance();
        service.searchTarget = searchTarget;
        service.ipAddress = "127.0.0.1";
        return fetch(url(path), service);
    }

    /**
     * Answers the fetched service, or the error that the fetch failed with.
     */
    private Object fetch(String url, SSDPServiceInstance service) throws Exception {
        // Keeps serviceUrl equal to the url passed to fetchServiceInfo.
        service.serviceUrl = url;
        CompletableFuture<Object> result = new CompletableFuture<>();
        new ServiceInfoFetcher().fetchServiceInfo(url, service, new ICommandCallback<SSDPServiceInstance>() {

            @Override
            public void onSuccess(SSDPServiceInstance fetched) {
                result.complete(fetched);
            }

            @Override
            public void onFailure(BelsarioError error) {
                result.complete(error);
            }
        });
        // The 20-second limit turns a fetch that never calls back into a TimeoutException instead
        // of a hang.
        return result.get(20, TimeUnit.SECONDS);
    }
}
