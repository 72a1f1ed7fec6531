/*
 * An M-SEARCH on ssdpPort() leads to desc.xml on the HTTP port, and the client follows its
 * AVTransport entry to POST to /avt/control. actions, uri and bytes are written on server threads
 * and read by the test thread, hence CopyOnWriteArrayList and volatile.
 */
package tv;

import fi.iki.elonen.NanoHTTPD;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A test stand-in for a DLNA renderer, not a real TV. On 127.0.0.1 it answers an SSDP M-SEARCH for AVTransport
 * (UDP, port {@link #ssdpPort()}), serves a minimal device description, records the SOAP actions and the CurrentURI,
 * and on Play fetches the media at CurrentURI. The constructor starts it; {@link #stop()} ends it.
 */
public class StandInTv extends NanoHTTPD {
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String DESC = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
        + "<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
        + "<friendlyName>Stand-in TV</friendlyName><UDN>uuid:stand-in-tv</UDN><serviceList>"
        + "<service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType><serviceId>urn:upnp-org:serviceId:"
        + "ConnectionManager</serviceId><SCPDURL>/cm.xml</SCPDURL><controlURL>/cm/control</controlURL><eventSubURL>/cm/event"
        + "</eventSubURL></service><service><serviceType>" + AVT + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport"
        + "</serviceId><SCPDURL>/avt.xml</SCPDURL><controlURL>avt/control</controlURL><eventSubURL>/avt/event</eventSubURL>"
        + "</service></serviceList></device></root>";
    public final List<String> actions = new CopyOnWriteArrayList<>();
    public volatile String uri;
    public volatile byte[] bytes;
    private final DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));

    public StandInTv() throws IOException {
        super("127.0.0.1", 0);
        start(SOCKET_READ_TIMEOUT, true);
        Thread t = new Thread(this::answer, "stand-in-ssdp");
        t.setDaemon(true);
        t.start();
    }

    public int ssdpPort() { return udp.getLocalPort(); }

    /**
     * Unlike a real renderer, this listens on a unicast loopback port rather than the SSDP
     * multicast group, and it answers only searches that name AVTransport.
     */
    private void answer() {
        byte[] b = new byte[4096];
        try {
            for (;;) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                udp.receive(p);
                String q = new String(b, 0, p.getLength(), StandardCharsets.UTF_8);
                if (!q.startsWith("M-SEARCH") || !q.contains(AVT)) continue;
                byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=60\r\nEXT:\r\nST: " + AVT + "\r\nUSN: uuid:stand-in-tv::" + AVT
                    + "\r\nLOCATION: http://127.0.0.1:" + getListeningPort() + "/desc.xml\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            }
        } catch (IOException closed) { }
    }

    @Override public Response serve(IHTTPSession s) {
        if (s.getMethod() == Method.GET && s.getUri().equals("/desc.xml")) return newFixedLengthResponse(Response.Status.OK, "text/xml", DESC);
        if (s.getMethod() != Method.POST || !s.getUri().equals("/avt/control")) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
        try {
            Map<String, String> body = new HashMap<>();
            s.parseBody(body);
            String a = s.getHeaders().getOrDefault("soapaction", "").replace("\"", "");
            a = a.substring(a.indexOf('#') + 1);
            actions.add(a);
            Matcher m = Pattern.compile("<CurrentURI>(.*?)</CurrentURI>").matcher(body.getOrDefault("postData", ""));
            if (m.find()) uri = m.group(1).replace("&amp;", "&");
            if (a.equals("Play")) try (InputStream in = new URL(uri).openStream()) { bytes = in.readAllBytes(); }
            return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?><s:Envelope "
                + "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + a + "Response xmlns:u=\"" + AVT + "\"/>"
                + "</s:Body></s:Envelope>");
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    @Override public void stop() {
        super.stop();
        udp.close();
    }
}
