package print.io.photosource;

import android.support.v4.app.FragmentActivity;

import java.util.List;

import print.io.piopublic.PhotoData;

/**
 * Stand-in for the print.io (Gooten) SDK's host of a photo-source navigator: the photo-picking
 * screen that keeps the selection.
 */
public interface PhotoSourceNavigatorHolder {
    enum SelectionButtonMode {
        NONE, SELECT_ALL, DESELECT_ALL
    }

    void setSelectionButtonMode(SelectionButtonMode selectionButtonMode);

    void onPreviewChanged();

    boolean isMaxPhotosSelected();

    List<PhotoData> getSelectedPhotos();

    FragmentActivity getActivity();

    int onPhotoSelected(PhotoData photoData);

    void onPhotoUnselected(String photoId);

    void showProgressDialog();

    void dismissProgressDialog();

    void showInformationDialog(String message);

    boolean hasResolutionWarning(int width, int height);
}
