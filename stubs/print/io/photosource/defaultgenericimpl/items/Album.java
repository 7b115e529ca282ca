package print.io.photosource.defaultgenericimpl.items;

/**
 * Stand-in for the print.io (Gooten) SDK's album: a folder with a cover image, a name and a photo
 * count.
 */
public class Album extends Folder {
    protected final String coverImagePath;
    protected final String name;
    private final int photosCount;

    public Album(String coverImagePath, String name, int photosCount) {
        this.coverImagePath = coverImagePath;
        this.name = name;
        this.photosCount = photosCount;
    }

    public int getPhotosCount() {
        return photosCount;
    }
}
