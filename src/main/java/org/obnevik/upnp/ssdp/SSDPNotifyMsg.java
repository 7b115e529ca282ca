/*
 * Classifies a received SSDP datagram by comparing its start line, or one header value, against a
 * fixed string, using the parsing helpers in SSDP. Every check is static, keeps no state and reads
 * the packet on its own. The NTS checks do not confirm that the start line is NOTIFY, so a caller
 * needing both must also call isSSDPNotifyMsg.
 */
package org.obnevik.upnp.ssdp;

import java.net.DatagramPacket;

/**
 *
 * 判断是否是UPnP SSDP的通知消息
 *
 */

public class SSDPNotifyMsg {

    // 判断是否是SSDP_NOTIFY消息
    static public boolean isSSDPNotifyMsg(DatagramPacket dp) {
        String startLine = SSDP.parseStartLine(dp);
        // Calling equals on the constant means a null start line gives false instead of throwing.
        if ("NOTIFY * HTTP/1.1".equals(startLine)) {
            return true;
        } else {
            return false;
        }
    }

    // 判断是否是SSDP_NOTIFY的ssdp:alive消息
    static public boolean isAlive(DatagramPacket dp) {
        // A missing NTS header gives false here through the same constant-first comparison.
        String NTSValue = SSDP.parseHeaderValue(dp, "NTS");
        if ("ssdp:alive".equals(NTSValue)) {
            return true;
        } else {
            return false;
        }
    }

    // 判断是否是SSDP_NOTIFY的ssdp:byebye消息
    static public boolean isByeByte(DatagramPacket dp) {
        String NTSValue = SSDP.parseHeaderValue(dp, "NTS");
        if ("ssdp:byebye".equals(NTSValue)) {
            return true;
        } else {
            return false;
        }
    }

    // 判断是否是SSDP_NOTIFY的ssdp:update消息
    static public boolean isUpdate(DatagramPacket dp) {
        String NTSValue = SSDP.parseHeaderValue(dp, "NTS");
        if ("ssdp:update".equals(NTSValue)) {
            return true;
        } else {
            return false;
        }
    }

    // 判断是否是ContentDirectory服务的通知
    static public boolean isContentDirectory(DatagramPacket dp) {
        String NTValue = SSDP.parseHeaderValue(dp, "NT");
        // The match is exact and includes the version, so an NT value ending in ContentDirectory:2
        // gives false.
        if ("urn:schemas-upnp-org:service:ContentDirectory:1".equals(NTValue)) {
            return true;
        } else {
            return false;
        }
    }

    // 判断是否是SSDP_DISCOVER消息
    static public boolean isDiscover(DatagramPacket dp) {
        String NTValue = SSDP.parseHeaderValue(dp, "MAN");
        if ("ssdp:discover".equals(NTValue)) {
            return true;
        } else {
            return false;
        }
    }
}
