// Stand-in for Cling's UDAServiceTypeHeader (search target: a service type).
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.UDAServiceType;

public class UDAServiceTypeHeader {
    private final UDAServiceType value;

    public UDAServiceTypeHeader(UDAServiceType value) {
        this.value = value;
    }
}
