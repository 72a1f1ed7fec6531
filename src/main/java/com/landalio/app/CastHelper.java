/*
 * Plays a URL from the local server on a UPnP media renderer on the same network. cast works on
 * its own thread. debugServe wraps the loopback URL in a relay reachable on the Wi-Fi address.
 * search sends an SSDP M-SEARCH and returns the first LOCATION header it receives. The device
 * description is then fetched to find the AVTransport control URL, and two SOAP actions set the
 * URI and start playback. The singleton owns one relay server, started lazily and left running.
 * The volatile static fields can redirect both the host and the discovery target. Any failure ends
 * in a toast.
 */
package com.landalio.app;

import android.content.Context;
import android.net.wifi.WifiManager;
import fi.iki.elonen.NanoHTTPD;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plays the page's media on a TV by UPnP/DLNA, relaying the local server on the phone's Wi-Fi address. */
final class CastHelper {
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    /**
     * When wifiHost is null, host() reads the address from WifiManager; ssdpHost and ssdpPort
     * default to the standard SSDP multicast group.
     */
    static volatile String wifiHost, ssdpHost = "239.255.255.250";
    /**
     * waitMs is the receive timeout, in milliseconds, applied to each SSDP reply.
     */
    static volatile int ssdpPort = 1900, waitMs = 3000;
    private static CastHelper one;
    private final Context ctx;
    private NanoHTTPD relay;

    private CastHelper(Context c) { ctx = c; }

    static synchronized CastHelper get(Context c) {
        // Stores the application context, so the long-lived singleton does not hold an activity.
        if (one == null) one = new CastHelper(c.getApplicationContext());
        return one;
    }

    /**
     * Synchronized, so concurrent casts share one relay instead of each starting its own.
     */
    synchronized String debugServe(String url) throws IOException {
        if (relay == null) {
            // Port 0 lets the system pick a free port; getListeningPort reads it back below.
            NanoHTTPD s = new NanoHTTPD(0) {
                @Override public Response serve(IHTTPSession q) {
                    String u = q.getParms().get("u");
                    try {
                        // Only URLs on the loopback server are relayed. A missing u, or any other
                        // URL, falls into the catch and gets a 404.
                        if (u == null || !u.startsWith("http://127.0.0.1:")) throw new IOException(u);
                        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
                        // The loopback response's content type and length are passed through, and
                        // its body is streamed to the renderer.
                        return newFixedLengthResponse(Response.Status.OK, c.getContentType(), c.getInputStream(), c.getContentLengthLong());
                    } catch (IOException e) { return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, ""); }
                }
            };
            // The second argument starts NanoHTTPD's threads as daemon threads.
            s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            relay = s;
        }
        return "http://" + host() + ":" + relay.getListeningPort() + "/r?u=" + URLEncoder.encode(url, "UTF-8");
    }

    private String host() throws IOException {
        if (wifiHost != null) return wifiHost;
        // WifiManager packs the IPv4 address with the first octet in the lowest byte; 0 means no
        // address.
        int ip = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
        if (ip == 0) throw new IOException("Wi-Fi non connesso");
        // Example: 0x1401A8C0 gives 0xC0, 0xA8, 0x01, 0x14, which is 192.168.1.20. The unsigned
        // shift keeps the top octet non-negative.
        return (ip & 255) + "." + (ip >> 8 & 255) + "." + (ip >> 16 & 255) + "." + (ip >>> 24);
    }

    void cast(String url) {
        new Thread(() -> {
            try {
                // The relay URL is built first, so a missing Wi-Fi address fails before any
                // discovery traffic is sent.
                String media = debugServe(url), loc = search();
                if (loc == null) { App.toast("Nessuna TV trovata"); return; }
                String desc = text((HttpURLConnection) new URL(loc).openConnection());
                Matcher m = Pattern.compile("<controlURL>\\s*(.*?)\\s*</controlURL>").matcher(desc);
                // The controlURL search starts at the first mention of the AVTransport type, so it
                // picks that service's control URL rather than one from a service listed earlier.
                int i = desc.indexOf(AVT);
                if (i < 0 || !m.find(i)) throw new IOException("AVTransport mancante");
                String ctl = new URL(new URL(loc), m.group(1)).toString();
                // The renderer is given the URI first, with empty metadata; Play is sent only
                // after that call has returned HTTP 200.
                soap(ctl, "SetAVTransportURI", "<CurrentURI>" + media + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
                soap(ctl, "Play", "<Speed>1</Speed>");
                App.toast("Riproduco sulla TV…");
            } catch (Exception e) { App.toast("Trasmissione non riuscita"); }
        }, "cast").start();
    }

    private static String search() throws IOException {
        try (DatagramSocket s = new DatagramSocket()) {
            // MX 2 asks devices to answer within 2 seconds, inside the default waitMs of 3000.
            byte[] q = ("M-SEARCH * HTTP/1.1\r\nHOST: " + ssdpHost + ":" + ssdpPort + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                + AVT + "\r\n\r\n").getBytes("UTF-8"), b = new byte[4096];
            s.send(new DatagramPacket(q, q.length, InetAddress.getByName(ssdpHost), ssdpPort));
            // The timeout applies to each receive, so every reply without a LOCATION header
            // restarts the wait; null comes back only after waitMs passes with nothing received.
            s.setSoTimeout(waitMs);
            for (;;) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                s.receive(p);
                // Case-insensitive, line-anchored match on the LOCATION header; a reply without
                // one is skipped and the loop waits for the next.
                Matcher m = Pattern.compile("(?im)^location:\\s*(\\S+)").matcher(new String(b, 0, p.getLength(), "UTF-8"));
                if (m.find()) return m.group(1);
            }
        } catch (SocketTimeoutException e) { return null; }
    }

    private static void soap(String ctl, String action, String args) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(ctl).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The SOAPACTION header names the service type and the action, joined by "#" and wrapped
        // in quotes.
        c.setRequestProperty("SOAPACTION", "\"" + AVT + "#" + action + "\"");
        try (OutputStream o = c.getOutputStream()) {
            // Every action carries InstanceID 0 ahead of the caller's arguments.
            o.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + AVT
                + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>").getBytes("UTF-8"));
        }
        // The reply is read only so that a non-200 status throws.
        text(c);
    }

    private static String text(HttpURLConnection c) throws IOException {
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
        // The "\\A" delimiter makes Scanner return the whole stream as one token; an empty body
        // yields "".
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) { return s.useDelimiter("\\A").hasNext() ? s.next() : ""; }
    }
}
