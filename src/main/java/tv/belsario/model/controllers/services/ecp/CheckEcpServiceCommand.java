/*
 * Checks that an ECP service is reachable by GETting its service URL through AsyncHttp.getFast,
 * reporting true on a 2xx answer and a COMMAND_FAILED error otherwise. Command.execute calls
 * action, so retries set on the command rerun the whole GET.
 */
package tv.belsario.model.controllers.services.ecp;

import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

/**
 * Answers true when the ECP service URL answers a GET.
 */
public class CheckEcpServiceCommand extends Command<Boolean> {

    private final SSDPServiceInstance serviceInstance;

    public CheckEcpServiceCommand(SSDPServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    @Override
    protected void action(final ICommandCallback<Boolean> callback) {
        // The body is parsed into a bare DefaultHandler that keeps nothing, so only the status
        // matters; even so, a 2xx body that is not XML fails the parse and lands in onFailure.
        AsyncHttp.getInstance().getFast(serviceInstance.serviceUrl, new AsyncXMLHttpResponseHandler<DefaultHandler>(new DefaultHandler()) {

            public void onSuccess(int statusCode, Header[] headers) {
                callback.onSuccess(true);
            }

            public void onFailure(int statusCode, Header[] headers, Throwable error) {
                // statusCode is 0 when no response arrived, and error is null for a non-2xx
                // answer, so the message then reads error=null.
                callback.onFailure(BelsarioError.newError("COMMAND_FAILED",
                        "ECP check failed with status=" + statusCode + " error=" + error));
            }
        });
    }
}
