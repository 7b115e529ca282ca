// Stand-in for Cling's LocalDevice (a device this app would host).
package org.fourthline.cling.model.meta;

public class LocalDevice extends Device {
}
