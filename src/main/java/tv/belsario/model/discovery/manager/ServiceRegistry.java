package tv.belsario.model.discovery.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.model.types.services.ServiceInstance;

/**
 * The known services by id. The host app reads services.
 */
public class ServiceRegistry {

    private static ServiceRegistry instance;

    public final Map<String, ServiceInstance> services = new ConcurrentHashMap<>();

    public static synchronized ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    /**
     * Replaces the entry with the service's id and answers true; an unknown service is not added.
     */
    public boolean updateIfKnown(ServiceInstance service) {
        return services.replace(service.id, service) != null;
    }
}
