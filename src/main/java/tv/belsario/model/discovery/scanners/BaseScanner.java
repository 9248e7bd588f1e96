/*
 * Base for discovery scanners: one process-wide scan mode, plus the search-target and scan
 * lifecycle each scanner implements. Callers here run initSearchTargets, buildSearchTargets and
 * then startScan, and end with stopScan.
 */
package tv.belsario.model.discovery.scanners;

public abstract class BaseScanner {

    public enum ScanMode {
        FOREGROUND,
        BACKGROUND
    }

    /**
     * Set by the host app: FOREGROUND while its user waits for devices.
     */
    public static volatile ScanMode scanMode = ScanMode.BACKGROUND;

    protected final ScannerType scannerType;

    public BaseScanner(ScannerType scannerType) {
        this.scannerType = scannerType;
    }

    /**
     * Reads the shared volatile mode, so a change from another thread is seen on the next call.
     */
    public static boolean isForegroundScan() {
        return scanMode == ScanMode.FOREGROUND;
    }

    public abstract void initSearchTargets();

    public abstract void buildSearchTargets();

    public abstract void startScan();

    public abstract void stopScan();

    public abstract void onScanFinished();
}
