package print.io.photosource.defaultgenericimpl.items;

/**
 * Stand-in for the print.io (Gooten) SDK's listing entry that holds further items.
 */
public abstract class Folder extends Item {
}
