// Stand-in for Cling's Res (a resource of a ContentDirectory item: its URL and size).
package org.fourthline.cling.support.model;

public class Res {
    protected String value;
    protected Long size;

    public String getValue() {
        return value;
    }

    public Long getSize() {
        return size;
    }
}
