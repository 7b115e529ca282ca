/*
 * Builds and runs a file listing request. The constructor picks either the directory endpoint or
 * the all-photos endpoint, and exec() adds the paging parameters and wraps the body in a
 * PentaxListFilesResponse.
 */
package com.syverio.android.mobi.camera.pentax;

import org.json.JSONException;

public class PentaxListFiles extends PentaxCommand {
    String continuationToken;
    int limit;
    Boolean sortAsc;
    String lastFilename;

    public PentaxListFiles(String dir, Boolean sortAsc, String continuationToken, int limit) {
        super("");

        if (dir != null) {
            //list the files inside a directory
            url = String.format(PentaxApi.GET_PHOTOS_DIR, dir);
        } else {
            //list all photos
            url = PentaxApi.GET_PHOTOS;
        }

        this.continuationToken = continuationToken;
        this.limit = limit;
        this.sortAsc = sortAsc;
    }

    public void setLastFilename(String lastFilename) {
        this.lastFilename = lastFilename;
    }

    @Override
    public PentaxResponse exec() {
        try {

            // The "after" key is sent only when there is a token, while "limit" is always sent,
            // even when it is 0.
            if (continuationToken != null) {
                params.put("after", continuationToken);
            }

            params.put("limit", limit);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        PentaxResponse resp = super.exec();
        // A failed request yields null instead of an empty listing response.
        if (resp == null) {
            return null;
        }
        return new PentaxListFilesResponse(resp.response);
    }
}
