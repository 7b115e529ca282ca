/*
 * Fetches a camera file's info from GET_FILE_INFO and parses the body into a PentaxGetInfoResponse
 * holding the capture time and exposure fields.
 */
package com.syverio.android.mobi.camera.pentax;

import com.syverio.android.mobi.utils.SimpleHttp;

import java.io.File;

public class PentaxGetInfo extends PentaxCommand {
    public ImageSize sz = PentaxCommand.ImageSize.IMAGE_FULL;
    public SimpleHttp.TransferListener listener;
    public File dest;

    public PentaxGetInfo(String baseUrl, PentaxFile image, ImageSize size,
                         SimpleHttp.TransferListener listener, File dest) {

        super(PentaxApi.GET_FILE_INFO);

        //image.path - path of the photo on the camera
        File f = new File(baseUrl);
        String dir = f.getParentFile().getAbsolutePath();
        if (dir.length() > 0) {
            dir = dir.substring(1, dir.length()); //remove leading '/'
        }
        // For /DCIM/100_0101/IMGP0001.JPG the URL ends in /photos/DCIM/100_0101/IMGP0001.JPG/info.
        url = String.format(PentaxApi.GET_FILE_INFO, dir, f.getName());

        this.listener = listener;
        this.dest = dest;
    }

    @Override
    public PentaxResponse exec() {
        PentaxResponse resp;

        try {
            // If the base request fails, super.exec() returns null; the NullPointerException that
            // follows lands in the generic catch, and exec() returns null.
            resp = new PentaxGetInfoResponse(super.exec().response);

            String s = "response: " + resp.toString();
        } catch (IllegalStateException ise) {
            // Passed on to the caller rather than turned into a null result.
            throw new IllegalStateException(ise.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }
}
