// Stand-in for Cling's UpnpResponse (a UPnP reply message).
package org.fourthline.cling.model.message;

public class UpnpResponse {
}
