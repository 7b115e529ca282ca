package print.io.photosource.defaultgenericimpl.items;

/**
 * Stand-in for the print.io (Gooten) SDK's photo entry: the image URL and its thumbnail URL.
 */
public class Photo extends Item {
    protected final String url;
    protected final String thumbUrl;

    public Photo(String url, String thumbUrl) {
        this.url = url;
        this.thumbUrl = thumbUrl;
    }
}
