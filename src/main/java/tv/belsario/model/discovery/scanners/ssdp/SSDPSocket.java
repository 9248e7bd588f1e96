/*
 * Opens the SSDP sockets, sends M-SEARCH requests and turns received datagrams into
 * SSDPServiceInstance values. init must run first: it joins the multicast group on port 1900 for
 * NOTIFY announcements and opens a unicast socket on a free port, which sends the searches and so
 * receives the replies. receiveUnicast and receiveMulticast each block on one socket, parse the
 * start line and headers, and return null for packets they do not handle; close unblocks them.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import tv.belsario.model.types.services.SSDPServiceInstance;

/**
 * The SSDP sockets on the network interface that the system property ssdp.interface names (the
 * system's default when unset): the multicast group for announcements and a unicast socket that
 * sends the searches and receives their responses.
 */
public class SSDPSocket {

    static final String SSDP_ADDRESS = "239.255.255.250";
    static final int SSDP_PORT = 1900;

    /**
     * Built in init and used by sendSearchRequest as the destination of every search.
     */
    private InetSocketAddress group;
    private MulticastSocket multicastSocket;
    private MulticastSocket unicastSocket;

    public void init() throws IOException {
        NetworkInterface networkInterface = null;
        // An unset property leaves networkInterface null, which joinGroup treats as the system
        // default; a name that matches no interface fails init rather than falling back to the
        // default.
        String interfaceName = System.getProperty("ssdp.interface");
        if (interfaceName != null) {
            networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface == null) {
                throw new IOException("No network interface " + interfaceName);
            }
        }
        group = new InetSocketAddress(InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT);

        multicastSocket = new MulticastSocket(SSDP_PORT);
        multicastSocket.joinGroup(group, networkInterface);

        // Port 0 takes a free port; responders reply to the sender's address and port, so search
        // responses arrive here and not on the shared port 1900 socket.
        unicastSocket = new MulticastSocket(0);
        if (networkInterface != null) {
            unicastSocket.setNetworkInterface(networkInterface);
        }
    }

    public void sendSearchRequest(String searchTarget) throws IOException {
        // MX 2 lets responders spread their replies over up to two seconds; the empty line after
        // ST ends the header block.
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 2\r\n"
                + "ST: " + searchTarget + "\r\n\r\n";
        byte[] data = request.getBytes(StandardCharsets.UTF_8);
        // Sent from the unicast socket to the multicast group.
        unicastSocket.send(new DatagramPacket(data, data.length, group));
    }

    /**
     * Blocks for a search response; anything but HTTP/1.1 200 gives null.
     */
    public SSDPServiceInstance receiveUnicast() throws IOException {
        DatagramPacket packet = receive(unicastSocket);
        Map<String, String> headers = new HashMap<>();
        String startLine = parse(packet, headers);
        // A response names its target in ST; a missing ST becomes NONE in toService.
        if (!startLine.startsWith("HTTP/1.1 200")) {
            return null;
        }
        return toService(headers.get("st"), headers, packet);
    }

    /**
     * Blocks for a multicast packet; anything but a NOTIFY ssdp:alive gives null.
     */
    public SSDPServiceInstance receiveMulticast() throws IOException {
        DatagramPacket packet = receive(multicastSocket);
        Map<String, String> headers = new HashMap<>();
        String startLine = parse(packet, headers);
        // An announcement names its target in NT, and any NTS other than ssdp:alive, such as
        // ssdp:byebye, gives null.
        if (!startLine.startsWith("NOTIFY") || !"ssdp:alive".equals(headers.get("nts"))) {
            return null;
        }
        return toService(headers.get("nt"), headers, packet);
    }

    /**
     * Closing ends a blocked receive with an IOException.
     */
    public void close() {
        if (multicastSocket != null) {
            multicastSocket.close();
        }
        if (unicastSocket != null) {
            unicastSocket.close();
        }
    }

    private DatagramPacket receive(MulticastSocket socket) throws IOException {
        // The buffer holds 8192 bytes; DatagramSocket.receive discards the rest of a longer
        // datagram, so parse sees only its first 8192 bytes.
        DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
        socket.receive(packet);
        return packet;
    }

    /**
     * Puts the header lines into headers, by lower-case name, and returns the start line.
     */
    private String parse(DatagramPacket packet, Map<String, String> headers) {
        // Splitting on \r?\n accepts both CRLF and bare LF endings; getLength limits decoding to
        // the received bytes rather than the whole buffer.
        String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)
                .split("\r?\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
        }
        // split returns one empty string for an empty packet, so lines[0] exists and simply fails
        // both start-line checks.
        return lines[0];
    }

    private SSDPServiceInstance toService(String searchTarget, Map<String, String> headers, DatagramPacket packet) {
        SSDPServiceInstance service = new SSDPServiceInstance();
        // A missing LOCATION or USN leaves NONE, the same default the SSDPServiceInstance fields
        // start with.
        service.searchTarget = searchTarget != null ? searchTarget : "NONE";
        service.serviceUrl = headers.getOrDefault("location", "NONE");
        service.id = headers.getOrDefault("usn", "NONE");
        // The sender's address, which can differ from the host named in LOCATION.
        service.ipAddress = packet.getAddress().getHostAddress();
        return service;
    }
}
