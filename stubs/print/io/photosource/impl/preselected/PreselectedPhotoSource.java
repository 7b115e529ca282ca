package print.io.photosource.impl.preselected;

import android.content.Context;

import print.io.photosource.impl.phone.PhonePhotoSource;

/**
 * Stand-in for the print.io (Gooten) SDK's photo source of the photos the host app handed in. Like the
 * phone's, it needs no account. The stand-in has no photo-picking screen, so it makes no navigator
 * unless a subclass does.
 */
public class PreselectedPhotoSource extends PhonePhotoSource {
    @Override
    public int getServiceId() {
        return 2;
    }

    @Override
    public boolean isVisibleInSideMenu() {
        return false;
    }

    @Override
    public String getName(Context context) {
        return "Selected photos";
    }
}
