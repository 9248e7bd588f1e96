/*
 * Kind of discovered service; isSSDP tests it without comparing constants.
 */
package tv.belsario.model.types.services;

public enum ServiceType {
    SSDP;

    public boolean isSSDP() {
        return this == SSDP;
    }
}
