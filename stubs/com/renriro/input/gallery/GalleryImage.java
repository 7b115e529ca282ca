package com.renriro.input.gallery;

// Stand-in for the messaging SDK's gallery image (the SDK's internals aren't served): an image file and what is known of it.
public class GalleryImage {
    private final String fileName;
    private final String attribution;
    private final int imageWidth;
    private final int imageHeight;
    private final int fileSize;
    private final String mimeType;
    private final String path;
    private final String previewPath;

    private GalleryImage(Builder b) {
        fileName = b.fileName;
        attribution = b.attribution;
        imageWidth = b.imageWidth;
        imageHeight = b.imageHeight;
        fileSize = b.fileSize;
        mimeType = b.mimeType;
        path = b.path;
        previewPath = b.previewPath;
    }

    public String getFileName() { return fileName; }
    public String getAttribution() { return attribution; }
    public int getImageWidth() { return imageWidth; }
    public int getImageHeight() { return imageHeight; }
    public int getFileSize() { return fileSize; }
    public String getMimeType() { return mimeType; }
    public String getPreviewPath() { return previewPath; }

    public static class Builder {
        private String fileName;
        private String attribution;
        private int imageWidth;
        private int imageHeight;
        private int fileSize;
        private String mimeType;
        private String path;
        private String previewPath;

        public Builder withFileName(String v) { fileName = v; return this; }
        public Builder withAttribution(String v) { attribution = v; return this; }
        public Builder withImageWidth(int v) { imageWidth = v; return this; }
        public Builder withImageHeight(int v) { imageHeight = v; return this; }
        public Builder withFileSize(int v) { fileSize = v; return this; }
        public Builder withMimeType(String v) { mimeType = v; return this; }
        public Builder withPath(String v) { path = v; return this; }
        public Builder withPreviewPath(String v) { previewPath = v; return this; }

        public GalleryImage build() { return new GalleryImage(this); }
    }
}
