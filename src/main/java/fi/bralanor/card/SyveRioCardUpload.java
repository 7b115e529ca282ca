/*
 * Holds one card upload record: the inherited upload data plus a path, with transfer start and end
 * times zeroed and latitude and longitude set to empty strings on construction. The UPLOAD_FLAG
 * constants are distinct powers of two, so they combine as bit flags.
 */
package fi.bralanor.card;

import fi.bralanor.commons.SyveRioUpload;

import java.io.Serializable;

public class SyveRioCardUpload extends SyveRioUpload implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final int UPLOAD_FLAG_IS_SELECTED = 1;
    public static final int UPLOAD_FLAG_SEND_ONLINE = 2;
    public static final int UPLOAD_FLAG_SEND_DESKTOP = 4;
    public static final int UPLOAD_FLAG_SEND_VAULT = 8;

    private String path;

    public SyveRioCardUpload() {
        super();
        this.setTransferStartTime(0);
        this.setTransferEndTime(0);
        this.setLatitude("");
        this.setLongitude("");
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }

}
