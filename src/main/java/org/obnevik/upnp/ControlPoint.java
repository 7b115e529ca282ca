/*
 * Binds one multicast socket to the SSDP port, joins the group and starts a receiver thread, all
 * in the constructor, so packets that arrive before registerListener reach nobody. search
 * multicasts discovery requests, and the receiver turns each incoming datagram into listener
 * callbacks on its own thread. The listener list is the shared state and is guarded by this
 * object's lock; close ends the receiver.
 */
package org.obnevik.upnp;

import org.obnevik.upnp.ssdp.SSDP;
import org.obnevik.upnp.ssdp.SSDPNotifyMsg;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * UPnP控制点：加入SSDP组播组，发送搜索请求，把搜索应答和NOTIFY消息交给监听者
 */
public class ControlPoint {
    private final MulticastSocket socket;
    private final InetAddress group;
    private final List<ControlPointListener> listeners = new ArrayList<ControlPointListener>();

    public ControlPoint() throws IOException {
        group = InetAddress.getByName(SSDP.ADDRESS);
        socket = new MulticastSocket(SSDP.PORT);
        try {
            socket.joinGroup(group);
        } catch (IOException e) {
            // Closing before rethrowing keeps a failed join from leaving the port bound.
            socket.close();
            throw e;
        }
        Thread receiver = new Thread(new Runnable() {
            public void run() {
                receive();
            }
        }, "SSDP");
        // Daemon, so the receiver never keeps the JVM running on its own.
        receiver.setDaemon(true);
        receiver.start();
    }

    public synchronized void registerListener(ControlPointListener listener) {
        listeners.add(listener);
    }

    // st是完整的ST头部行，例如 "ST: urn:schemas-upnp-org:device:Basic:1"
    public void search(String st) throws IOException {
        // MX: 3 lets responders spread their replies over up to three seconds.
        String msg = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP.ADDRESS + ":" + SSDP.PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\n"
                + st + "\r\n\r\n";
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, group, SSDP.PORT));
    }

    public void close() {
        socket.close();
    }

    private void receive() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(dp);
            } catch (IOException e) {
                // Any receive failure, including the one that close causes, ends the thread for
                // good.
                return;
            }
            String location = SSDP.parseHeaderValue(dp, "LOCATION");
            Device device = new Device(location, SSDP.parseHeaderValue(dp, "USN"));
            List<ControlPointListener> current;
            synchronized (this) {
                // Dispatch works on a copy, so callbacks run without the lock and a listener may
                // register others without disturbing this loop.
                current = new ArrayList<ControlPointListener>(listeners);
            }
            for (ControlPointListener l : current) {
                if (SSDPNotifyMsg.isSSDPNotifyMsg(dp)) {
                    if (SSDPNotifyMsg.isByeByte(dp)) {
                        l.onDeviceRemove(device);
                    } else if (SSDPNotifyMsg.isAlive(dp)) {
                        l.onDeviceAdd(device);
                    }
                } else if ("HTTP/1.1 200 OK".equals(SSDP.parseStartLine(dp)) && location != null) {
                    l.onDeviceDiscover(location);
                }
            }
        }
    }
}
