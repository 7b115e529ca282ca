// Stand-in for Cling's Device (a UPnP device); the stand-in stack discovers none.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDAServiceType;

public abstract class Device {
    public Service findService(UDAServiceType serviceType) {
        return null;
    }

    public String getDisplayString() {
        return toString();
    }
}
