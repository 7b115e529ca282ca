package print.io;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Stand-in for the print.io (Gooten) SDK entry point. The print shop is an outside service that
 * can't be had here, so start() opens a plain screen that lists the photos it was handed and takes
 * no order.
 */
public final class PIO {
    private static PIOConfig config;

    private PIO() {
    }

    public static void setConfig(Context context, PIOConfig pioConfig) throws PIOException {
        if (pioConfig == null) {
            throw new PIOException("No PIOConfig given");
        }
        config = pioConfig;
    }

    static PIOConfig getConfig() {
        return config;
    }

    public static void start(Context context) throws PIOException {
        if (config == null) {
            throw new PIOException("PIO.setConfig must be called before PIO.start");
        }
        Intent intent = new Intent(context, ActivityPhotoList.class);
        ArrayList<String> uris = new ArrayList<String>();
        if (config.getImageUris() != null) {
            uris.addAll(config.getImageUris());
        }
        intent.putStringArrayListExtra(ActivityPhotoList.EXTRA_IMAGE_URIS, uris);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
