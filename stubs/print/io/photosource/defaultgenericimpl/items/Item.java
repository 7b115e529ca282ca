package print.io.photosource.defaultgenericimpl.items;

/**
 * Stand-in for the print.io (Gooten) SDK's entry of a photo-source listing: a folder or a photo.
 */
public abstract class Item {
}
