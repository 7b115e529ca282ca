/*
 * Every callback runs on the control point's receiver thread.
 */
package org.obnevik.upnp;

/**
 * 控制点发现设备时的回调
 */
public interface ControlPointListener {
    void onDeviceDiscover(String deviceURL);

    void onDeviceAdd(Device dev);

    void onDeviceRemove(Device dev);
}
