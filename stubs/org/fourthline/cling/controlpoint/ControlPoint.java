// Stand-in for Cling's ControlPoint: there is no UPnP network, so a search finds nothing and an action fails.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.message.header.UDAServiceTypeHeader;
import org.fourthline.cling.support.contentdirectory.callback.Browse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class ControlPoint {
    public void search(UDAServiceTypeHeader searchType) {
    }

    public Future<?> execute(Browse callback) {
        callback.failure(null, null, "No UPnP network");
        return CompletableFuture.completedFuture(null);
    }
}
