// Stand-in for Cling's DIDLObject (a ContentDirectory entry: id, title, properties).
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

public abstract class DIDLObject {
    protected String id;
    protected String title;
    protected List<Property> properties = new ArrayList<Property>();

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public static class Property {
        protected String descriptorName;
        protected Object value;

        public String getDescriptorName() {
            return descriptorName;
        }

        public Object getValue() {
            return value;
        }
    }
}
