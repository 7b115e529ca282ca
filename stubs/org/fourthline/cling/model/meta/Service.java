// Stand-in for Cling's Service (a service offered by a UPnP device).
package org.fourthline.cling.model.meta;

public class Service {
}
