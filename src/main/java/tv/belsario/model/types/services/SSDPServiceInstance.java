/*
 * Holds what SSDP discovery knows about one service: its headers, its description fields and two
 * timestamps. onInfoFetched and isStale decide when the description is due to be fetched again.
 * markRequestPending, markRequestTime and getTimeSinceRequest track an outstanding request, and
 * ServiceInstance.markOn or markOff clears the pending flag. The copy constructor carries every
 * field, including both timestamps.
 */
package tv.belsario.model.types.services;

/**
 * A service found over SSDP. id is its USN; serviceUrl is the LOCATION of its description.
 */
public class SSDPServiceInstance extends ServiceInstance {

    /**
     * After this long a fetched description is stale and is fetched again.
     */
    private static final long STALE_AFTER_MS = 60 * 1000;

    public String searchTarget = "NONE";
    public String serviceUrl = "NONE";
    public String appUrl = "NONE";
    public String ipAddress = "NONE";
    public String modelName = "UNKNOWN";
    public String manufacturer = "UNKNOWN";

    /**
     * 0 means never fetched, so isStale is true until onInfoFetched runs.
     */
    private long infoFetchedTime = 0;
    /**
     * 0 until markRequestTime runs, so getTimeSinceRequest then returns the whole current epoch
     * time.
     */
    private long requestTime = 0;

    public SSDPServiceInstance() {
        super(ServiceType.SSDP);
    }

    public SSDPServiceInstance(SSDPServiceInstance other) {
        super(other);
        searchTarget = other.searchTarget;
        serviceUrl = other.serviceUrl;
        appUrl = other.appUrl;
        ipAddress = other.ipAddress;
        modelName = other.modelName;
        manufacturer = other.manufacturer;
        infoFetchedTime = other.infoFetchedTime;
        requestTime = other.requestTime;
    }

    /**
     * The uuid part of the USN ("uuid:X::urn:..." gives "uuid:X"), or NONE.
     */
    public String getDeviceId() {
        // An id of just uuid:abc has no :: and is returned whole; the default id NONE fails this
        // prefix check.
        if (!id.startsWith("uuid:")) {
            return "NONE";
        }
        int end = id.indexOf("::");
        return end < 0 ? id : id.substring(0, end);
    }

    public boolean matches(SSDPServiceInstance other) {
        // Same target at the same description URL; id, address and the fetched fields are not
        // compared.
        return searchTarget.equals(other.searchTarget) && serviceUrl.equals(other.serviceUrl);
    }

    public void onInfoFetched() {
        infoFetchedTime = System.currentTimeMillis();
    }

    public boolean isStale() {
        // Strictly greater, so exactly 60000 ms after the fetch still counts as fresh.
        return System.currentTimeMillis() - infoFetchedTime > STALE_AFTER_MS;
    }

    public boolean hasPendingRequest() {
        // requestPending is declared in ServiceInstance, where markOn and markOff clear it.
        return requestPending;
    }

    public void markRequestPending() {
        requestPending = true;
    }

    public void markRequestTime() {
        requestTime = System.currentTimeMillis();
    }

    public long getTimeSinceRequest() {
        return System.currentTimeMillis() - requestTime;
    }

    public String toShortString() {
        return "[" + searchTarget + " " + serviceUrl + " " + id + "]";
    }

    public String toDialString() {
        return "DIAL service: name=" + deviceName + " model=" + modelName
                + " manufacturer=" + manufacturer + " appUrl=" + appUrl;
    }

    @Override
    public String dump() {
        return super.dump() + " searchTarget=" + searchTarget + " serviceUrl=" + serviceUrl
                + " appUrl=" + appUrl + " ipAddress=" + ipAddress + " modelName=" + modelName
                + " manufacturer=" + manufacturer;
    }
}
