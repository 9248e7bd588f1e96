package tv.belsario.config.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK mode and the feature switches, both set by the host app. The mode is PASSIVE until set.
 */
public class ConfigManager {

    private static ConfigManager instance;

    private volatile SDKMode sdkMode = SDKMode.PASSIVE;
    private final Map<String, Boolean> featureBooleanConfig = new ConcurrentHashMap<>();

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public SDKMode getSdkMode() {
        return sdkMode;
    }

    public void setSdkMode(SDKMode sdkMode) {
        this.sdkMode = sdkMode;
    }

    /**
     * A feature that was never set is off.
     */
    public boolean getFeatureBooleanConfig(String key) {
        return Boolean.TRUE.equals(featureBooleanConfig.get(key));
    }

    public void setFeatureBooleanConfig(String key, boolean value) {
        featureBooleanConfig.put(key, value);
    }
}
