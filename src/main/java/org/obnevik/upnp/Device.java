/*
 * Immutable holder built for every datagram the control point receives; either field is null when
 * its header is absent, and toString then prints "null".
 */
package org.obnevik.upnp;

/**
 * 由SSDP消息得知的设备：描述文档的地址和唯一服务名
 */
public class Device {
    private final String location;
    private final String usn;

    public Device(String location, String usn) {
        this.location = location;
        this.usn = usn;
    }

    public String getLocation() {
        return location;
    }

    public String getUSN() {
        return usn;
    }

    @Override
    public String toString() {
        return usn + " @ " + location;
    }
}
