// Stand-in for Cling's Item (a ContentDirectory file entry).
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

import java.util.ArrayList;
import java.util.List;

public class Item extends DIDLObject {
    protected String refID;
    protected List<Res> resources = new ArrayList<Res>();
    protected List<Object> descMetadata = new ArrayList<Object>();

    public Res getFirstResource() {
        return resources.isEmpty() ? null : resources.get(0);
    }

    public String getRefID() {
        return refID;
    }

    public List<Object> getDescMetadata() {
        return descMetadata;
    }
}
