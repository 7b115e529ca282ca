package print.io.photosource;

/**
 * Stand-in for the print.io (Gooten) SDK's browser over one photo source, which the SDK's
 * photo-picking screen drives.
 */
public interface PhotoSourceNavigator<T extends PhotoSource> {
}
