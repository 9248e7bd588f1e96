/*
 * Fetches a UPnP service description over HTTP and completes an SSDPServiceInstance from it.
 * fetchServiceInfo wraps the request in FetchServiceInfoCommand with a retry limit of 2. The
 * command issues a GET to the description URL through AsyncHttp and hands the instance to a
 * ServiceDescriptionHandler for the XML. On success, the search target and response headers decide
 * the instance's appUrl, onInfoFetched runs and the callback receives that same instance. On
 * failure, the callback gets a COMMAND_FAILED error carrying the error text.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import tv.belsario.model.controllers.services.ecp.CheckEcpServiceCommand;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Class to handle parsing of actual XML information from UPnP services
 */
public class ServiceInfoFetcher {

    public static final String TAG = "a";
    /**
     * Retry count passed through Command.setRetries to every command built here.
     */
    private final int retryLimit = 2;

    public ServiceInfoFetcher() {
    }

    /**
     * The callback receives the serviceInstance object passed in, with appUrl set on it in place,
     * rather than a new object.
     */
    public void fetchServiceInfo(String SSDPServiceURL, final SSDPServiceInstance serviceInstance, final ICommandCallback<SSDPServiceInstance> callback) {
        FetchServiceInfoCommand cmdGetServiceInfo = new FetchServiceInfoCommand(serviceInstance, SSDPServiceURL);
        cmdGetServiceInfo.setRetries(retryLimit).execute(callback);
    }

    private void checkEcpService(SSDPServiceInstance serviceInstance, final ICommandCallback<Boolean> callback) {

        Command cmdCheckEcpService = new CheckEcpServiceCommand(serviceInstance);
        cmdCheckEcpService.setRetries(retryLimit).execute(callback);
    }

    /**
     * Command whose action runs one description fetch for a fixed instance and URL; the instance
     * is both the parse target and the result.
     */
    private class FetchServiceInfoCommand extends Command<SSDPServiceInstance> {

        private SSDPServiceInstance serviceInstance;
        private String serviceUrl;

        public FetchServiceInfoCommand(SSDPServiceInstance serviceInstance, String serviceUrl) {
            this.serviceInstance = serviceInstance;
            this.serviceUrl = serviceUrl;
        }

        @Override
        protected void action(final ICommandCallback<SSDPServiceInstance> callback) {
            // Only the failure path reads this, to log how long the request ran before failing.
            final long startTime = System.currentTimeMillis();

            ServiceDescriptionHandler handler = new ServiceDescriptionHandler(serviceInstance);
            // The handler is built on serviceInstance, so whatever the XML parse stores there
            // lands on the same object that onSuccess then inspects.
            AsyncHttp.getInstance().getFast(serviceUrl, new AsyncXMLHttpResponseHandler<ServiceDescriptionHandler>(handler) {

                public void onSuccess(int statusCode, Header[] headers) {

                    // A DIAL service without model and manufacturer details is rejected
                    if (serviceInstance.searchTarget
                            .equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")
                            && serviceInstance.modelName
                            .equalsIgnoreCase("UNKNOWN")
                            && serviceInstance.manufacturer
                            .equalsIgnoreCase("UNKNOWN")) {
                        // Rejection returns before appUrl is set and before onInfoFetched runs, so
                        // such a service reaches the caller only as a failure.
                        callback.onFailure(BelsarioError.newError("COMMAND_FAILED",
                                "Incomplete DIAL service"));
                        return;
                    }

                    // For DIAL, the Application-URL response header supplies appUrl; if the header
                    // repeats, the last one seen wins, and without it appUrl keeps its previous
                    // value.
                    if (serviceInstance.searchTarget
                            .equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) {
                        if (headers != null) {
                            for (Header header : headers) {
                                if (header.getName().equalsIgnoreCase("Application-URL")) {
                                    serviceInstance.appUrl = header.getValue();
                                }
                            }
                        }

                        Logger.v(FetchServiceInfoCommand.this.LOG_TAG, "Found DIAL service");
                        Logger.v(FetchServiceInfoCommand.this.LOG_TAG, serviceInstance.toDialString());
                    }

                    if (serviceInstance.searchTarget
                            .equalsIgnoreCase("roku:ecp")) {
                        // ECP services use their own description URL as appUrl.
                        serviceInstance.appUrl = serviceInstance.serviceUrl;
                    }
                    if (serviceInstance.searchTarget
                            .equalsIgnoreCase("urn:schemas-sony-com:service:ScalarWebAPI:1")) {
                        serviceInstance.appUrl = "http://" + serviceInstance.ipAddress
                                + "/sony";
                    }

                    // Runs only on the accepted path, after every appUrl rule has been applied.
                    serviceInstance.onInfoFetched();

                    callback.onSuccess(serviceInstance);
                }


                public void onFailure(int statusCode, Header[] headers, Throwable error) {

                    // Fallback text for when the HTTP layer passes no Throwable; otherwise the
                    // error's localized message replaces it.
                    String errText = "Unknown error getting SSDP service info";
                    if (error != null) {
                        errText = error.getLocalizedMessage();
                    }
                    long endTime = System.currentTimeMillis();
                    long timeTaken = endTime - startTime;
                    Logger.v(FetchServiceInfoCommand.this.LOG_TAG, "onFailure in " + timeTaken
                            + " mServiceInstance:" + serviceInstance.dump());
                    Logger.v(FetchServiceInfoCommand.this.LOG_TAG, "FAILED get to URL=" + serviceUrl + " with status="
                            + statusCode + " and error=" + errText
                            + " mServiceInstance:"
                            + serviceInstance.dump());
                    // Every failure, whatever the status code, maps to the same COMMAND_FAILED
                    // code; only the message varies.
                    callback.onFailure(BelsarioError.newError(
                            "COMMAND_FAILED", errText));
                }
            });
        }
    }

}
