/*
 * The mode the host app sets in ConfigManager, where PASSIVE is the default.
 */
package tv.belsario.config.api;

public enum SDKMode {
    PASSIVE,
    ACTIVE
}
