/*
 * Runs a foreground SSDP scan for the number of seconds given as the first argument, 10 by
 * default, then prints each registered service's name, target, application URL and on/off state.
 */
package tv.belsario.example;

import tv.belsario.model.discovery.manager.ServiceRegistry;
import tv.belsario.model.discovery.scanners.BaseScanner;
import tv.belsario.model.discovery.scanners.ssdp.SsdpScanner;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;

/**
 * Does a host app's part: scans in the foreground for the seconds given, then prints what the
 * registry holds.
 */
public class ScanExample {

    public static void main(String[] args) throws InterruptedException {
        // An argument that is not a number makes parseInt throw before any scanning starts.
        int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 10;
        // Set before startScan so the scan begins in foreground mode.
        BaseScanner.scanMode = BaseScanner.ScanMode.FOREGROUND;
        SsdpScanner scanner = SsdpScanner.getInstance(null);
        scanner.initSearchTargets();
        scanner.buildSearchTargets();
        scanner.startScan();
        // Multiplying by 1000L does the arithmetic in long, so a large second count does not
        // overflow int.
        Thread.sleep(seconds * 1000L);
        scanner.stopScan();
        for (ServiceInstance service : ServiceRegistry.getInstance().services.values()) {
            // Each registered service is expected to be an SSDPServiceInstance; any other
            // ServiceInstance here would throw ClassCastException.
            SSDPServiceInstance ssdpService = (SSDPServiceInstance) service;
            System.out.println(ssdpService.deviceName + " | " + ssdpService.searchTarget + " | "
                    + ssdpService.appUrl + " | " + (ssdpService.isOn() ? "on" : "off"));
        }
        // System.exit ends the JVM without waiting for any other running threads.
        System.exit(0);
    }
}
