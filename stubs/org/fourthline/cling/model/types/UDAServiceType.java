// Stand-in for Cling's UDAServiceType (a UPnP service type name).
package org.fourthline.cling.model.types;

public class UDAServiceType {
    private final String type;

    public UDAServiceType(String type) {
        this.type = type;
    }
}
