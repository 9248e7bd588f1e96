/*
 * Runs SSDP discovery on three background loops that share one SSDPSocket. VerificationTask
 * re-checks registered SSDP services, then sends a search request for each active target: every 2
 * s during a foreground scan and every 60 s otherwise. MulticastReceiveTask and UnicastReceiveTask
 * read the replies. Replies and verifications both go through getServiceInfo, which either
 * refreshes a known live service in place or fetches its description with ServiceInfoFetcher and
 * reports the outcome to ServiceRegistry and ServiceChangeNotifier. buildSearchTargets appends the
 * base list that initSearchTargets fills. startScan opens the socket and starts whichever loops
 * are not running; stopScan clears their flags, cancels them and closes the socket.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.model.discovery.manager.ServiceChangeNotifier;
import tv.belsario.model.discovery.manager.ServiceRegistry;
import tv.belsario.model.discovery.scanners.BaseScanner;
import tv.belsario.model.discovery.scanners.ScannerType;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * <p/>
 * Class to manage generic discovery defined by the UPnP standard i.e. SSDP
 */
public class SsdpScanner extends BaseScanner {

    private static final String TAG = "b";
    private static final String PERF_TAG = "SSDPPerformance";

    /**
     * Round interval while BaseScanner reports a foreground scan; verifyActiveServices widens it
     * to a 4 s freshness window.
     */
    private static final long FAST_SCAN_INTERVAL_MS = 2 * 1000;
    /**
     * Round interval otherwise; it also bounds how long a pending verification request holds back
     * new ones.
     */
    private static final long SLOW_SCAN_INTERVAL_MS = 60 * 1000;

    private Future<?> multicastFuture;
    private Future<?> unicastFuture;
    private Future<?> verificationFuture;

    /**
     * Shared by all three tasks. stopScan closes and nulls it, and each task keeps its own
     * reference to tell whether the socket has since been replaced.
     */
    SSDPSocket socket;
    /**
     * Time the last search burst was sent; the receive tasks log response times relative to it,
     * and it stays -1 until the first burst.
     */
    private long lastScanStartTime = -1;
    /**
     * Each task sets its flag true when it starts and clears it on exit. stopScan clears all three
     * to end the loops, and startScan reads them so it does not start a second copy.
     */
    private boolean verificationRunning = false;
    private boolean multicastRunning = false;
    private boolean unicastRunning = false;
    private boolean multicastEnabled = true;
    /**
     * Base targets filled by initSearchTargets; buildSearchTargets appends them after any
     * configured extras.
     */
    private ArrayList<String> searchTargets = new ArrayList<>();
    /**
     * Targets sent in each search burst and, unless acceptAllSearchTargets is set, the only ones
     * whose replies are processed.
     */
    private ArrayList<String> activeSearchTargets = new ArrayList<>();
    private boolean acceptAllSearchTargets = false;
    /**
     * Source of the request ids that tag getServiceInfo log lines; startScan resets it to 0.
     */
    private long requestCount = 0;

    public static SsdpScanner instance = null;

    /**
     * Creates the scanner on the first call; later calls return the same object.
     */
    public static SsdpScanner getInstance(Context context) {
        if (instance == null) {
            instance = new SsdpScanner();
        }

        return instance;
    }

    private SsdpScanner() {
        super(ScannerType.SSDP);
    }

    /*
     * This thread periodically verifies active services and then sends
     * SSDP search requests for all active search targets
     */
    class VerificationTask implements Runnable {

        @Override
        public void run() {

            verificationRunning = true;
            // Captured so the exit block can tell whether stopScan has since replaced the socket.
            SSDPSocket taskSocket = socket;

            int tick = 0;

            while (verificationRunning) {
                try {

                    // Chosen anew each round, so a switch between foreground and background takes
                    // effect on the next round.
                    long sleepTime = SLOW_SCAN_INTERVAL_MS;

                    if (BaseScanner.isForegroundScan()) {
                        // Change discovery interval to make it faster
                        sleepTime = FAST_SCAN_INTERVAL_MS;
                    }

                    tick++;

                    Logger.d(TAG, "----------------------------------");
                    Logger.d(TAG, "SSDP Scan Round = " + tick + " : Verification");
                    Logger.d(TAG, "----------------------------------");

                    // Verification runs before the search burst, and sleepTime serves as its
                    // freshness window.
                    verifyActiveServices(sleepTime);

                    Logger.d(TAG, "----------------------------------");
                    Logger.d(TAG, "SSDP Scan Round = " + tick + " : Scan mode = " + BaseScanner.scanMode);
                    Logger.d(TAG, "----------------------------------");


                    // First send SSDP Request

                    lastScanStartTime = System.currentTimeMillis();

                    // One search request per active target each round; an IOException from any
                    // send ends the task.
                    for (String st : activeSearchTargets) {
                        socket.sendSearchRequest(st);
                    }

                    // sleep interval
                    Thread.sleep(sleepTime);

                } catch (InterruptedException e) {
                    // Interrupts come from stopScan cancelling the future, usually during the
                    // sleep, and they end the loop.
                    Logger.d(TAG, "SendSSDPTask sleep failed");
                    break;
                } catch (IOException e) {
                    Logger.d(TAG, "SendSSDPTask IOException");
                    break;
                }
            }
            // Cleared on exit so that a later startScan can start the task again, unless stopScan
            // has replaced the socket: the flag may then belong to a task that a new startScan began.
            // The lock keeps stopScan from replacing the socket between the check and the write.
            synchronized (SsdpScanner.this) {
                if (socket == taskSocket) {
                    verificationRunning = false;
                }
            }
        }

    }

    /*
     * This task receives services from multicast SSDP responses
     */
    class MulticastReceiveTask implements Runnable {

        @Override
        public void run() {
            multicastRunning = true;
            // Kept for the exit check below, as in VerificationTask.
            SSDPSocket taskSocket = socket;

            while (multicastRunning) {
                try {
                    // Null results, and targets outside activeSearchTargets unless
                    // acceptAllSearchTargets is set, are skipped. A known, matching service that
                    // is on only gets its last-seen time updated in getServiceInfo.
                    SSDPServiceInstance service = socket.receiveMulticast();
                    if (service != null && (acceptAllSearchTargets || activeSearchTargets.contains(service.searchTarget))) {
                        // Before the first burst lastScanStartTime is -1, so the logged figure is
                        // then the raw clock value plus one rather than a delay.
                        long responseTime = System.currentTimeMillis() - lastScanStartTime;
                        Logger.v(TAG, "SSDP multicast response time=" + Long.toString(responseTime) + " for videoURL=" + service.serviceUrl);
                        getServiceInfo(false, service);
                    }

                } catch (IOException e) {
                    // Any receive IOException ends the task; startScan can start it again once the
                    // flag is cleared.
                    Logger.d(TAG, "MulticastRecvSSDPTask IOException");
                    break;
                }
            }
            synchronized (SsdpScanner.this) {
                if (socket == taskSocket) {
                    multicastRunning = false;
                }
            }
        }
    }

    /*
     * This task receives services from unicast SSDP responses
     */
    class UnicastReceiveTask implements Runnable {

        @Override
        public void run() {
            unicastRunning = true;
            SSDPSocket taskSocket = socket;

            while (unicastRunning) {
                try {
                    // Same target filter as the multicast task.
                    SSDPServiceInstance service = socket.receiveUnicast();
                    if (service != null && (acceptAllSearchTargets || activeSearchTargets.contains(service.searchTarget))) {
                        long responseTime = System.currentTimeMillis() - lastScanStartTime;
                        Logger.v(TAG, "SSDP unicast response time=" + Long.toString(responseTime) + " for videoURL=" + service.serviceUrl);
                        // Deep copy the service object here
                        getServiceInfo(false, new SSDPServiceInstance(service));
                    }
                } catch (IOException e) {
                    Logger.d(TAG, "UnicastRecvSSDPTask IOException");
                    break;
                }
            }
            synchronized (SsdpScanner.this) {
                if (socket == taskSocket) {
                    unicastRunning = false;
                }
            }
        }
    }

    /**
     * Freshness check over every SSDP service in ServiceRegistry. With the foreground sleepTime of
     * 2000 the window is 4000 ms: a service last seen 3500 ms ago that needs no confirmation and
     * is not stale is skipped, while one seen 5000 ms ago is re-fetched. With the background
     * sleepTime of 60000 the window is 60 s.
     */
    private void verifyActiveServices(long sleepTime) {
        // Only for UPnP active services
        // The fast scan interval is widened to 4 seconds
        if (sleepTime == FAST_SCAN_INTERVAL_MS)
            sleepTime = 4000;

        for (final ServiceInstance device : ServiceRegistry.getInstance().services.values()) {
            // Separate out SSDP devices
            if (device.serviceType.isSSDP()) {
                // The isSSDP check is what makes this cast hold.
                SSDPServiceInstance service = (SSDPServiceInstance) device;
                // First check if the service is active or not


                if ((service.getTimeSinceLastSeen() < sleepTime)
                        && (sleepTime != -1)
                        && !service.needsConfirmation()
                        && !service.isStale()) {
                    // found on this scan cycle - NO need to verify
                    Logger.d(TAG,
                            "NOT VERIFYING [STILL ACTIVE] : device="
                                    + device.deviceName + " serviceType="
                                    + service.serviceType.toString());
                    continue;
                }


                // Check if there is a pending request sent for the device
                if (service.hasPendingRequest()) {

                    // A request still pending after less than 60 s stops the whole pass, not just
                    // this service, so the remaining services wait for a later round.
                    if (service.getTimeSinceRequest() < SLOW_SCAN_INTERVAL_MS) {
                        Logger.d(TAG, "NOT VERIFYING [PENDING REQUEST] : device=" + service.deviceName + " serviceType=" + service.serviceType.toString());
                        break; // If there are requests pending /retrying then do not send request now
                    }
                }

                Logger.d(TAG,
                        "VERIFYING"
                                + ": ["
                                + service.hasPendingRequest()
                                + ", "
                                + service.getTimeSinceRequest() + "] "
                                + "device=" + service.deviceName + " serviceType="
                                + service.serviceType.toString()
                                + " XML=" + service.serviceUrl);

                // Pending flag and request time are set on the registry's own object, so the next
                // round sees the request; the copy made next carries them too.
                service.markRequestPending();
                service.markRequestTime();
                // Work on a copy of the service
                service = new SSDPServiceInstance(service);
                // true bypasses getServiceInfo's known-and-on shortcut, so the description is
                // fetched even for a service the registry holds as on.
                getServiceInfo(true, service);
            }
        }
    }

    @Override
    public void initSearchTargets() {

        // Rebuilt from scratch on each call with five base targets.
        searchTargets = new ArrayList<String>();

        // basic search targets
        searchTargets.add("urn:dial-multiscreen-org:service:dial:1");
        searchTargets.add("roku:ecp");
        searchTargets.add("urn:lge-com:service:webos-second-screen:1");
        searchTargets.add("urn:schemas-sony-com:service:ScalarWebAPI:1");
        searchTargets.add("urn:schemas-upnp-org:device:MediaRenderer:1");

        // activeSearchTargets becomes the same list object, not a copy; buildSearchTargets later
        // replaces it with a new list, so its additions never touch searchTargets.
        activeSearchTargets = searchTargets;
        acceptAllSearchTargets = false;
    }

    @Override
    public void buildSearchTargets() {

        // A new list on each call, so targets from an earlier build are dropped.
        activeSearchTargets = new ArrayList<String>();
        acceptAllSearchTargets = false;

        // Configured targets and accept-all apply only in ACTIVE SDK mode; in any other mode the
        // result is just the base list.
        if (ConfigManager.getInstance().getSdkMode() == SDKMode.ACTIVE) {

            acceptAllSearchTargets = ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldAcceptAllSearchTargets");

            if (acceptAllSearchTargets) {
                Logger.i(TAG, "Setting YES to accepting all search targets");
            } else {
                Logger.i(TAG, "Setting NO to accepting all search targets");
            }

            boolean shouldSearchForWAN = ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWAN");

            // Check if we should search for WAN devices
            if (shouldSearchForWAN) {
                Logger.i(TAG, "Adding WAN device search targets");
                activeSearchTargets.add("urn:schemas-upnp-org:device:WANDevice:1");
            } else {
                Logger.i(TAG, "Skipping WAN device search targets");
            }

            boolean shouldSearchForWIFI = ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWIFI");

            // Check if we should search for WIFI devices
            if (shouldSearchForWIFI) {
                Logger.i(TAG, "Adding WIFI device search targets");
                activeSearchTargets.add("urn:schemas-wifialliance-org:device:WFADevice:1");
            } else {
                Logger.i(TAG, "Skipping WIFI device search targets");
            }
        }

        // Base targets go after the extras. For example, ACTIVE mode with WAN on and WIFI off
        // gives WANDevice followed by the five base targets, six in all; if initSearchTargets has
        // not run, searchTargets is empty and only the extras remain.
        activeSearchTargets.addAll(searchTargets);
    }

    @Override
    public void startScan() {
        Logger.d(TAG, "Starting scan");
        requestCount = 0;

        // Need to re-initialize as SDK is setup again
        if (socket == null) {
            socket = new SSDPSocket();
            try {
                socket.init();
            } catch (Exception e) {
                Logger.w(TAG, "Failed SSDPSocket init " + e.toString());
                // On init failure the socket is closed and nulled, so the next startScan tries a
                // fresh one; no task is started.
                socket.close();
                socket = null;
                return;
            }
        }
        // Each task starts only if its flag shows it is not running; the multicast receiver also
        // needs multicastEnabled.
        if (!multicastRunning && multicastEnabled) {
            multicastFuture = AsyncManager.runInBackground(new MulticastReceiveTask());
        }
        if (!unicastRunning) {
            unicastFuture = AsyncManager.runInBackground(new UnicastReceiveTask());
        }
        if (!verificationRunning) {
            verificationFuture = AsyncManager.runInBackground(new VerificationTask());
        }
    }

    @Override
    public synchronized void stopScan() {
        Logger.d(TAG, "Stopping scan");

        // Flags are cleared first, so each loop ends at its next check even if cancellation does
        // not reach it.
        verificationRunning = false;
        multicastRunning = false;
        unicastRunning = false;

        // function call returns immediately
        if (verificationFuture != null)
            verificationFuture.cancel(true);

        if (multicastFuture != null)
            multicastFuture.cancel(true);

        if (unicastFuture != null)
            unicastFuture.cancel(true);

        // Nulling makes exiting tasks leave their flags alone, and makes the next startScan create
        // a new socket.
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    public void onScanFinished() {

    }

    /***** XML GET calls ***********/

    public void getServiceInfo(boolean isPollingInfo,
                               final SSDPServiceInstance serviceInstance) {

        // Post-increment, so the first request after startScan gets id 0.
        final long requestId = requestCount++;

        Logger.d(TAG, "[" + requestId
                + "] In GET SERVICE INFO: service= " + serviceInstance);

        // **************************************************************
        // If not polling info, look up the known instance for this device
        if (!isPollingInfo) {

            // Looks up the known instance by id first, then by device id unless getDeviceId
            // returns NONE.
            SSDPServiceInstance existingService = (SSDPServiceInstance) ServiceRegistry
                    .getInstance().services.get(serviceInstance.id);

            String deviceId = serviceInstance.getDeviceId();
            if (existingService == null
                    && !deviceId.equalsIgnoreCase("NONE")) {
                existingService = (SSDPServiceInstance) ServiceRegistry
                        .getInstance().services.get(deviceId);
            }

            // Check for existing service
            if (existingService != null) {

                // Only a matching known service that is on is refreshed without a fetch. A match
                // that is off, a mismatch or no known service all fall through to the HTTP fetch
                // below.
                if (serviceInstance.matches(existingService)) {

                    if (existingService.isOn()) {

                        existingService.updateLastSeen();

                        Logger.d(TAG, "[" + requestId + "] VERIFIED ON->ON WITH MULTICAST"
                                + ": " + "device=" + existingService.deviceName
                                + " serviceType=" + existingService.serviceType);

                        return;
                    }

                } else {
                    Logger.v(TAG, "[" + requestId + "] Multicast mismatch! "
                            + serviceInstance.toShortString() + " , " + existingService.toShortString());
                }
            } else {
                Logger.v(TAG, "[" + requestId + "] Existing service is null: "
                        + serviceInstance.toShortString());
            }
        }

        // Get info directly
        if (serviceInstance.serviceUrl.equalsIgnoreCase("NONE")) {
            // An instance whose serviceUrl is NONE has no description to fetch, so it is dropped
            // after logging.
            Logger.v(PERF_TAG, "[" + requestId + "] Service URL is NONE "
                    + serviceInstance.dump());
            return;
        }

        final long requestStartTime = System.currentTimeMillis();
        Logger.v(PERF_TAG, "---------- REQUEST Instance dump----------");
        Logger.v(PERF_TAG, "Timestamp = " + requestStartTime);
        Logger.v(PERF_TAG, serviceInstance.dump());
        Logger.v(PERF_TAG, "---------- REQUEST Instance dump----------");

        // A new fetcher per request; the success callback receives this same serviceInstance
        // object back as newService.
        ServiceInfoFetcher fetcher = new ServiceInfoFetcher();
        fetcher.fetchServiceInfo(serviceInstance.serviceUrl, serviceInstance,
                new ICommandCallback<SSDPServiceInstance>() {

                    @Override
                    public void onSuccess(SSDPServiceInstance newService) {
                        // Marked on before the registry update, so the stored or notified instance
                        // carries the on state.
                        newService.markOn();
                        long requestEndTime = System.currentTimeMillis();

                        Logger.v(PERF_TAG, "---------- SUCCESS Instance dump----------");
                        Logger.v(PERF_TAG, "Timestamp = " + requestEndTime);
                        Logger.v(PERF_TAG, newService.dump());
                        Logger.v(PERF_TAG, "----------SUCCESS Instance dump----------");
                        long responseTime = requestEndTime - requestStartTime;
                        // A true result is only logged; a false one is announced as a new service
                        // through ServiceChangeNotifier.
                        boolean bKnown = ServiceRegistry.getInstance().updateIfKnown(newService);

                        if (bKnown) {

                            Logger.d(TAG, "[" + requestId
                                    + "]VERIFIED ON->ON WITH XML in t=" + responseTime
                                    + " device=" + newService.deviceName
                                    + " serviceType=" + newService.serviceType);

                        } else {
                            Logger.d(TAG, "[" + requestId
                                    + "]DISCOVERED ON WITH XML in t=" + responseTime
                                    + " device=" + newService.deviceName
                                    + " serviceType=" + newService.serviceType);
                            // This is a new service, lets handle it
                            ServiceChangeNotifier.notifyServiceChanged(newService);
                        }
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        String msg = "";
                        if (error != null) {
                            msg = error.getMessage();
                        }
                        Logger.d(
                                TAG,
                                String.format(
                                        "[%d] cmdGetServiceInfo failed for URL=%s error=%s",
                                        requestId, serviceInstance.serviceUrl, msg));

                        // A failure matters only for a service already in the registry under this
                        // id; a failed fetch for an unknown service is just logged.
                        ServiceInstance existingService = ServiceRegistry
                                .getInstance().services.get(serviceInstance.id);
                        if (existingService != null) {
                            // Marks the passed-in instance, which on the verification path is a
                            // copy, and then hands it to updateIfKnown.
                            serviceInstance.markOff();
                            long requestEndTime = System.currentTimeMillis();

                            Logger.v(PERF_TAG, "---------- FAILURE Instance dump----------");
                            Logger.v(PERF_TAG, "Timestamp = " + requestEndTime);
                            Logger.v(PERF_TAG, serviceInstance.dump());
                            Logger.v(PERF_TAG, "----------FAILURE Instance dump----------");
                            long responseTime = requestEndTime - requestStartTime;
                            boolean bKnown = ServiceRegistry.getInstance().updateIfKnown(serviceInstance);

                            // Same split as on success: true is logged as unchanged OFF, and false
                            // sends the off instance to ServiceChangeNotifier.
                            if (bKnown) {
                                // This instance was already known to be
                                // unavailable,
                                Logger.d(TAG, "[" + requestId
                                        + "]VERIFIED OFF->OFF WITH NOXML in t=" + responseTime
                                        + " device=" + existingService.deviceName
                                        + " serviceType=" + existingService.serviceType);
                            } else {
                                Logger.d(TAG, "[" + requestId
                                        + "]DISCOVERED OFF WITH NOXML in t=" + responseTime
                                        + " device=" + existingService.deviceName
                                        + " serviceType=" + existingService.serviceType);
                                Logger.v(TAG, "old service =" + existingService.dump());
                                Logger.v(TAG, "new service =" + serviceInstance.dump());
                                ServiceChangeNotifier.notifyServiceChanged(serviceInstance);
                            }
                        } else {
                            Logger.w(TAG, "[" + requestId
                                    + "]FAILED to get XML for new service");
                        }
                    }
                });
    }
}
