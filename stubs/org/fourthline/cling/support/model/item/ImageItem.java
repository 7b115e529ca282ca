// Stand-in for Cling's ImageItem (a ContentDirectory photo entry).
package org.fourthline.cling.support.model.item;

public class ImageItem extends Item {
    protected String date;

    public String getDate() {
        return date;
    }
}
