/*
 * Kind of scanner passed to BaseScanner; SSDP is the only constant.
 */
package tv.belsario.model.discovery.scanners;

public enum ScannerType {
    SSDP
}
