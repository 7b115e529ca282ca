/*
 * Downloads one camera file to a local destination. The constructor turns the camera path into a
 * GET_IMAGE URL, and exec() passes it, dest and the listener to SimpleHttp.getFile.
 */
package com.syverio.android.mobi.camera.pentax;

import com.syverio.android.mobi.utils.SimpleHttp;

import java.io.File;

public class PentaxGetImage extends PentaxCommand {
    public ImageSize sz = PentaxCommand.ImageSize.IMAGE_FULL;
    public SimpleHttp.TransferListener listener;
    public File dest;

    public PentaxGetImage(String baseUrl, PentaxFile image, ImageSize size,
                          SimpleHttp.TransferListener listener, File dest) {

        super(PentaxApi.GET_IMAGE);

        //image.path - path of the photo on the camera
        File f = new File(baseUrl);
        // The path must have a parent directory; otherwise getParentFile() returns null and the
        // constructor throws NullPointerException.
        String dir = f.getParentFile().getAbsolutePath();
        if (dir.length() > 0) {
            dir = dir.substring(1, dir.length()); //remove leading '/'
        }
        url = String.format(PentaxApi.GET_IMAGE, dir, f.getName());

        this.listener = listener;
        this.dest = dest;
    }

    @Override
    public PentaxResponse exec() {
        PentaxResponse resp;
        int res;

        try {
            String s = "url: " + url;

            byte[] buf = new byte[4096];
            res = SimpleHttp.getFile(this.listener, this.url, dest, null, buf);
            s = "Response code=" + res;

            // Integer division maps 200–299 to 2: 206 / 100 = 2 passes, while 304 / 100 = 3 yields
            // null.
            if ((res / 100) == 2) {
                resp = new PentaxResponse("{}");  //any 2xx status counts as success
            } else {
                resp = null;
            }

        } catch (IllegalStateException ise) {
            // Rethrown so it reaches the caller instead of becoming a null result; only the
            // message is kept.
            throw new IllegalStateException(ise.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }
}
