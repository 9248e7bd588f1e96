/*
 * Stand-in for a TV or media device on the LAN, for trying and testing the scanner; not a rebuild
 * of any device. It joins the SSDP group on the interface that the system property ssdp.interface
 * names, answers each M-SEARCH for one of its search targets (or ssdp:all), announces itself once
 * with NOTIFY ssdp:alive when it starts, and serves its device description over HTTP on 127.0.0.1.
 *
 * Run: SsdpDevice <friendlyName> <manufacturer> <modelName> <searchTarget>...
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * start must run before getLocation, getAppUrl or stop, since it creates the HTTP server and
 * multicast socket; a daemon thread then reads the socket and answers searches until stop closes
 * it.
 */
public class SsdpDevice {

    private final String friendlyName;
    private final String manufacturer;
    private final String modelName;
    private final List<String> searchTargets;
    private final String uuid = "uuid:" + UUID.randomUUID();

    private HttpServer httpServer;
    private MulticastSocket socket;
    private InetSocketAddress group;

    public SsdpDevice(String friendlyName, String manufacturer, String modelName, String... searchTargets) {
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
        this.searchTargets = Arrays.asList(searchTargets);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: SsdpDevice <friendlyName> <manufacturer> <modelName> <searchTarget>...");
            System.exit(2);
        }
        SsdpDevice device = new SsdpDevice(args[0], args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
        device.start();
        System.out.println("Device " + args[0] + " described at " + device.getLocation() + "; stop with Ctrl-C");
    }

    public String getLocation() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/description.xml";
    }

    public String getAppUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/apps/";
    }

    public void start() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/description.xml", exchange -> {
            byte[] body = ("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<friendlyName>" + friendlyName + "</friendlyName>"
                    + "<manufacturer>" + manufacturer + "</manufacturer>"
                    + "<modelName>" + modelName + "</modelName>"
                    + "<UDN>" + uuid + "</UDN></device></root>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.getResponseHeaders().add("Application-URL", getAppUrl());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        httpServer.start();

        String interfaceName = System.getProperty("ssdp.interface");
        NetworkInterface networkInterface = interfaceName == null ? null : NetworkInterface.getByName(interfaceName);
        if (interfaceName != null && networkInterface == null) {
            throw new IOException("No network interface " + interfaceName);
        }
        group = new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900);
        socket = new MulticastSocket(1900);
        if (networkInterface != null) {
            socket.setNetworkInterface(networkInterface);
        }
        socket.joinGroup(group, networkInterface);

        Thread thread = new Thread(this::answerSearches, "SsdpDevice " + friendlyName);
        thread.setDaemon(true);
        thread.start();
        for (String searchTarget : searchTargets) {
            // Unlike UPnP devices, the ssdp:alive NOTIFY carries no CACHE-CONTROL or SERVER header
            // and is sent once, never repeated before it expires.
            send("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNTS: ssdp:alive\r\nNT: " + searchTarget
                    + "\r\n" + locationAndUsn(searchTarget), group);
        }
    }

    public void stop() {
        // No ssdp:byebye is multicast here, unlike a UPnP device leaving the network.
        socket.close();
        httpServer.stop(0);
    }

    private void answerSearches() {
        try {
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!message.startsWith("M-SEARCH")) {
                    continue;
                }
                for (String line : message.split("\r\n")) {
                    if (line.regionMatches(true, 0, "ST:", 0, 3)) {
                        String searchTarget = line.substring(3).trim();
                        for (String own : searchTargets) {
                            if (own.equals(searchTarget) || searchTarget.equals("ssdp:all")) {
                                // Replies go out at once, with no random delay up to MX and no
                                // SERVER header, and MAN and MX are never checked, unlike UPnP
                                // devices.
                                send("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nST: " + own
                                        + "\r\n" + locationAndUsn(own), packet.getSocketAddress());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The socket was closed by stop.
        }
    }

    private String locationAndUsn(String searchTarget) {
        return "LOCATION: " + getLocation() + "\r\nUSN: " + uuid + "::" + searchTarget + "\r\n\r\n";
    }

    private void send(String message, SocketAddress address) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, address));
    }
}
