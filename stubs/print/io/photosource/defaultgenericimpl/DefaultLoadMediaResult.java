package print.io.photosource.defaultgenericimpl;

import java.util.List;

import print.io.photosource.defaultgenericimpl.items.Item;

/**
 * Stand-in for the print.io (Gooten) SDK's plain load result: the list of items loaded.
 */
public class DefaultLoadMediaResult implements DefaultPhotoSourceNavigator.LoadMediaResult {
    final List<Item> items;

    public DefaultLoadMediaResult(List<Item> items) {
        this.items = items;
    }
}
