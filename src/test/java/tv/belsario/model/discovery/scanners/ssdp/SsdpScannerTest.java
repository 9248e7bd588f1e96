/*
 * Runs the shared SsdpScanner against local SSDP devices and watches ServiceRegistry for services
 * by name and on/off state. The scanner, ConfigManager and ServiceRegistry are process-wide
 * singletons, so reset restores foreground mode, PASSIVE SDK mode, both scanner switches off and
 * an empty registry before each test. The tests cover search responses, background announcements,
 * a stopped device going off, the WAN and accept-all-targets switches, stop and restart, and
 * recovery from a failed socket setup.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.SsdpDevice;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.model.discovery.manager.ServiceRegistry;
import tv.belsario.model.discovery.scanners.BaseScanner;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;

/**
 * Drives the scanner as a host app does, against device stand-ins on loopback.
 */
public class SsdpScannerTest {

    private static final String DIAL = "urn:dial-multiscreen-org:service:dial:1";
    private static final String WAN = "urn:schemas-upnp-org:device:WANDevice:1";
    private static final String PRINTER = "urn:schemas-upnp-org:device:Printer:1";

    /**
     * getInstance returns the same scanner for every test, so stop ends each test's scan.
     */
    private final SsdpScanner scanner = SsdpScanner.getInstance(null);
    private final ConfigManager config = ConfigManager.getInstance();
    private final List<SsdpDevice> devices = new ArrayList<>();

    @Before
    public void reset() {
        // Each switch is written explicitly because ConfigManager keeps its values from one test
        // to the next.
        BaseScanner.scanMode = BaseScanner.ScanMode.FOREGROUND;
        config.setSdkMode(SDKMode.PASSIVE);
        config.setFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWAN", false);
        config.setFeatureBooleanConfig("discoveryModule.scanners.shouldAcceptAllSearchTargets", false);
        ServiceRegistry.getInstance().services.clear();
    }

    @After
    public void stop() {
        scanner.stopScan();
        // Every device created through device() is stopped here, including any a test already
        // stopped itself.
        for (SsdpDevice device : devices) {
            device.stop();
        }
    }

    @Test
    public void findsDeviceFromSearchResponse() throws Exception {
        SsdpDevice device = device("Den TV", DIAL);
        scan();
        // The expected fields come from the device's description, since every device here is built
        // with Acme and X1.
        SSDPServiceInstance service = await("Den TV", true, 10000);
        assertNotNull(service);
        assertEquals(DIAL, service.searchTarget);
        assertEquals("X1", service.modelName);
        assertEquals("Acme", service.manufacturer);
        assertEquals(device.getAppUrl(), service.appUrl);
    }

    @Test
    public void findsDeviceFromAnnouncementInBackground() throws Exception {
        // With the scan running for a second in background mode before the device starts, the
        // device is expected to be registered within 5 seconds.
        BaseScanner.scanMode = BaseScanner.ScanMode.BACKGROUND;
        scan();
        Thread.sleep(1000);
        device("Late TV", DIAL);
        assertNotNull(await("Late TV", true, 5000));
    }

    @Test
    public void marksStoppedDeviceOff() throws Exception {
        SsdpDevice device = device("Den TV", DIAL);
        scan();
        assertNotNull(await("Den TV", true, 10000));
        device.stop();
        // A stopped device is expected to be marked off within 15 seconds while staying in the
        // registry.
        assertNotNull(await("Den TV", false, 15000));
    }

    @Test
    public void searchesForWanDevicesOnlyInActiveModeWhenConfigured() throws Exception {
        scan();
        device("Router", WAN);
        // With PASSIVE mode and the WAN switch off, the WAN device is expected to stay
        // unregistered for the whole 3-second wait.
        assertNull(await("Router", true, 3000));
        scanner.stopScan();
        // Both ACTIVE mode and the switch are set before scan rebuilds the search targets, and
        // only then is the WAN device expected to appear.
        config.setSdkMode(SDKMode.ACTIVE);
        config.setFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWAN", true);
        scan();
        assertNotNull(await("Router", true, 10000));
    }

    @Test
    public void acceptsAnnouncedTargetOutsideListOnlyWhenConfigured() throws Exception {
        config.setSdkMode(SDKMode.ACTIVE);
        scan();
        device("Printer", PRINTER);
        // ACTIVE mode alone is not expected to admit an announced target outside the list.
        assertNull(await("Printer", true, 3000));
        scanner.stopScan();
        config.setFeatureBooleanConfig("discoveryModule.scanners.shouldAcceptAllSearchTargets", true);
        scan();
        // The pause lets the new scan start listening before the second device announces; its new
        // name means a match can only come from a device started after the switch was turned on.
        Thread.sleep(500);
        device("Other printer", PRINTER);
        assertNotNull(await("Other printer", true, 5000));
    }

    @Test
    public void stoppedScanEndsAndStartsAgain() throws Exception {
        device("Den TV", DIAL);
        scan();
        assertNotNull(await("Den TV", true, 10000));
        scanner.stopScan();
        Thread.sleep(500);
        // Once the registry is cleared after the stop, anything registered in the next 3 seconds
        // would have to come from the stopped scan.
        ServiceRegistry.getInstance().services.clear();
        assertNull(await("Den TV", true, 3000));
        // startScan alone, without rebuilding the targets, is expected to resume discovery.
        scanner.startScan();
        assertNotNull(await("Den TV", true, 10000));
    }

    @Test
    public void startsAgainAfterFailedSocketInit() throws Exception {
        device("Den TV", DIAL);
        // SSDPSocket.init throws for a name that matches no interface, so this scan's socket setup
        // fails.
        System.setProperty("ssdp.interface", "no-such-interface");
        try {
            scan();
        } finally {
            // Set to lo rather than cleared, so later scans use the lo interface.
            System.setProperty("ssdp.interface", "lo");
        }
        // A further startScan is expected to set up the sockets again and find the device.
        scanner.startScan();
        assertNotNull(await("Den TV", true, 10000));
    }

    private SsdpDevice device(String name, String searchTarget) throws IOException {
        SsdpDevice device = new SsdpDevice(name, "Acme", "X1", searchTarget);
        device.start();
        devices.add(device);
        return device;
    }

    private void scan() {
        scanner.initSearchTargets();
        scanner.buildSearchTargets();
        scanner.startScan();
    }

    /**
     * Waits up to timeoutMs for a registered service with this name in this on/off state.
     */
    private SSDPServiceInstance await(String name, boolean on, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Polls every 100 ms; null means no match before the deadline, which tests also use to
        // assert that a service is absent.
        while (System.currentTimeMillis() < deadline) {
            for (ServiceInstance service : ServiceRegistry.getInstance().services.values()) {
                // The first service with this name and state is returned; devices are told apart
                // by name here, not by id.
                if (service.deviceName.equals(name) && service.isOn() == on) {
                    return (SSDPServiceInstance) service;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
