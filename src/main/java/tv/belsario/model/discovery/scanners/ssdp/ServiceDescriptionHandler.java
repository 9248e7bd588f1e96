/*
 * SAX handler that copies friendlyName, manufacturer and modelName from a UPnP device description
 * into the service it was built with. Text is collected while an element is open and stored when
 * that element closes.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.model.types.services.SSDPServiceInstance;

/**
 * Fills a service's name, manufacturer and model from its UPnP device description.
 */
public class ServiceDescriptionHandler extends DefaultHandler {

    private final SSDPServiceInstance serviceInstance;
    private final StringBuilder text = new StringBuilder();

    public ServiceDescriptionHandler(SSDPServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing at each start keeps only the text since the latest opened element, so a leaf's
        // value is just its own text.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        // Matching is on qName, the name as written including any prefix, so d:friendlyName would
        // not match; if an element occurs twice, the later value wins.
        switch (qName) {
            case "friendlyName":
                serviceInstance.deviceName = value;
                break;
            case "manufacturer":
                serviceInstance.manufacturer = value;
                break;
            case "modelName":
                serviceInstance.modelName = value;
                break;
        }
    }
}
