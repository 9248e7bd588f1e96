package tv.belsario.model.types.services;

/**
 * A discovered service as the registry keeps it, with its on/off state and when it was last seen.
 */
public class ServiceInstance {

    public String id = "NONE";
    public String deviceName = "UNKNOWN";
    public ServiceType serviceType;

    private boolean on = false;
    private long lastSeenTime = 0;
    protected boolean requestPending = false;

    public ServiceInstance(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServiceInstance(ServiceInstance other) {
        id = other.id;
        deviceName = other.deviceName;
        serviceType = other.serviceType;
        on = other.on;
        lastSeenTime = other.lastSeenTime;
        requestPending = other.requestPending;
    }

    public boolean isOn() {
        return on;
    }

    /**
     * The service answered: it is on and seen now, and no request is pending any more.
     */
    public void markOn() {
        on = true;
        requestPending = false;
        updateLastSeen();
    }

    public void markOff() {
        on = false;
        requestPending = false;
    }

    public void updateLastSeen() {
        lastSeenTime = System.currentTimeMillis();
    }

    public long getTimeSinceLastSeen() {
        return System.currentTimeMillis() - lastSeenTime;
    }

    public boolean needsConfirmation() {
        return !on;
    }

    public String dump() {
        return "id=" + id + " deviceName=" + deviceName + " serviceType=" + serviceType
                + " on=" + on + " lastSeen=" + lastSeenTime;
    }
}
