package print.io.photosource.defaultgenericimpl;

import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.items.Folder;

/**
 * Stand-in for the print.io (Gooten) SDK's generic navigator: a subclass loads the items of a
 * folder (null for the root) page by page.
 */
public abstract class DefaultPhotoSourceNavigator<T extends PhotoSource> implements PhotoSourceNavigator<T> {
    /** The items found by one load of a folder page. */
    public interface LoadMediaResult {
    }

    protected final T photoSource;
    protected final PhotoSourceNavigatorHolder photoSourceNavigatorHolder;

    public DefaultPhotoSourceNavigator(T photoSource, PhotoSourceNavigatorHolder photoSourceNavigatorHolder) {
        this.photoSource = photoSource;
        this.photoSourceNavigatorHolder = photoSourceNavigatorHolder;
    }

    protected abstract LoadMediaResult onLoadMedia(Folder folder, int offset, int limit);
}
