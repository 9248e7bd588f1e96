package tv.belsario.model.discovery.manager;

import tv.belsario.model.types.services.ServiceInstance;

public class ServiceChangeNotifier {

    /**
     * Records a new or changed service in the registry under its id.
     */
    public static void notifyServiceChanged(ServiceInstance service) {
        ServiceRegistry.getInstance().services.put(service.id, service);
    }
}
