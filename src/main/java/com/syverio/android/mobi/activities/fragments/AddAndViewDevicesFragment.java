/*
 * Lists the paired devices in two lists, cards and Wi-Fi cameras, and lets the user open, remove
 * or add them. onResume loads the devices from CardHelper by type code, wraps each list in its own
 * adapter and stretches each ListView to the full height of its rows. A long click stores the row
 * in mSelectedDevice and opens a confirm dialog. On OK, the device is removed from the device
 * store, the Wi-Fi network store and the system Wi-Fi configuration. A plain click hands the
 * device to the host activity through IMobiProCallbacks, and the action-bar add button opens
 * SelectionDialogFragment to start adding a device.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.CameraConfigureActivity;
import com.syverio.android.mobi.activities.SettingsActivityFragments;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.components.GetCameraDialog;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.IWifiDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlWifiDao;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.net.APConnect;
import com.syverio.android.mobi.services.CardHelper;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddAndViewDevicesFragment extends PreferenceFragment {

    /**
     * Log tag for the failed deletions logged by the two long-click confirm listeners.
     */
    public static final String TAG = "AddAndViewDevicesFrag";
    private CardHelper mCardHelper;

    /**
     * After onResume this is the exact list the card adapter wraps, so removing from it and then
     * calling notifyDataSetChanged changes the screen. onResume replaces it with a new list every
     * time.
     */
    private List<Device> mCardDeviceList = new ArrayList<Device>();
    /**
     * Backs the camera adapter the same way mCardDeviceList backs the card adapter, and is rebuilt
     * on every resume.
     */
    private List<Device> mCameraDeviceList = new ArrayList<Device>();

    private MobiArrayAdapter mMobiListAdapter;
    private CameraArrayAdapter mCameraListAdapter;
    private ListView mListViewCards;
    private ListView mListViewCameras;


    /**
     * Set by a long click and read later, when OK is pressed in the confirm dialog. Each confirm
     * listener resets it to null after its removal work.
     */
    private Device mSelectedDevice;
    /**
     * Host activity cast in onAttach. The item click listeners call it with no null check, so it
     * must be set before the lists get clicks.
     */
    private IMobiProCallbacks mMobiProCallbacks;

    /**
     * Root layout inflated in onCreateView. init() looks up the list views in it, so it must be
     * set before init() runs.
     */
    View view;
    /**
     * Captured in onCreateView. onResume does nothing while it is null.
     */
    Activity activity = null;

    /**
     * Called only because onCreate turns on setHasOptionsMenu(true). The menu is inflated first so
     * that setupAddDeviceMenu can find the add item in it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.manage_devices, menu);
        setupAddDeviceMenu(menu);

    }

    /**
     * Acts only while attached to an activity. Home goes back and consumes the event. The add item
     * opens the selection dialog but leaves return_value false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean return_value = false;

        if (getActivity() != null) {
            int id = item.getItemId();
            String message = "onOptionsItemSelected itemId=" + id;
            switch (id) {
                case android.R.id.home:
                    if (getActivity() != null)
                        getActivity().onBackPressed();
                    return_value = true;
                    break;
                case R.id.menu_add_device:
                    FragmentManager fm = getActivity().getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // Removes any earlier selection dialog in the same transaction, so at most one
                    // is tagged "SelectionDialog". Adding to the back stack lets Back pop the
                    // dialog.
                    Fragment prev = fm.findFragmentByTag("SelectionDialog");
                    if (prev != null)
                        ft.remove(prev);
                    ft.addToBackStack(null);
                    DialogFragment dialogFragment = SelectionDialogFragment.newInstance();
                    dialogFragment.show(ft, "SelectionDialog");
                    break;
            }
        }
        return return_value;
    }

    /**
     * Setup view of the button menu item (add device) in action bar.
     *
     * @param menu The options menu
     */
    protected void setupAddDeviceMenu(Menu menu) {
        MenuItem addDeviceItem = menu.findItem(R.id.menu_add_device);
        if (addDeviceItem != null) {
            addDeviceItem.setIcon(new IconDrawable(getActivity(), Iconify.IconValue.addIcon).
                    colorRes(getActivity(), R.color.white).actionBarSize());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the system never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: view must be set before init() looks up the list views, and activity
        // must be set before the action-bar code and onResume use it.
        view = inflater.inflate(R.layout.devices , container, false);
        activity = this.getActivity();

        init();

        if (activity != null) {
            String title = activity.getResources().getString(R.string.manageWifiDevices);

            ActionBar actionbar = activity.getActionBar();
            // Skipped when the activity has no action bar. When there is one, it sets the
            // device-management title and shows the Up arrow, which onOptionsItemSelected handles
            // as android.R.id.home.
            if (actionbar != null) {
                activity.getActionBar().setTitle(title);
                activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads both lists from CardHelper on every resume, so devices added or removed on other
        // screens show up on return. It relies on init() having set the list views in
        // onCreateView.
        if (activity != null) {
            mCardHelper = new CardHelper();
            // Setup card list
            mCardDeviceList = CardHelper.getCardDevices(5);
            mCameraDeviceList = CardHelper.getCardDevices(4);

            //FlashAir cards are included in the MobiCard section.
            List<Device> flashCards = CardHelper.getCardDevices(7);
            // The type 7 devices come after the type 5 ones, so they appear at the bottom of the
            // card list. The click handlers and MobiArrayAdapter treat type 7 rows differently.
            for (Device d: flashCards) {
                mCardDeviceList.add(d);
            }

            mMobiListAdapter = new MobiArrayAdapter(activity, R.layout.item_row_mobicards, mCardDeviceList);
            mCameraListAdapter = new CameraArrayAdapter(activity, R.layout.item_row_wificameras, mCameraDeviceList);
            mListViewCards.setAdapter(mMobiListAdapter);
            mListViewCameras.setAdapter(mCameraListAdapter);

            // Runs after setAdapter, because the height is worked out by measuring every row the
            // new adapter produces.
            setListViewHeightBasedOnChildren(mListViewCards);
            setListViewHeightBasedOnChildren(mListViewCameras);
        }
    }

    /**
     * Fails at attach time with a ClassCastException if the host does not implement
     * IMobiProCallbacks, rather than failing later on the first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container selection activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mMobiProCallbacks = (IMobiProCallbacks) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onViewSelected");
        }
    }

    /**
     * Uses the ids in the inflated layout to wire both lists to their empty-state views and to
     * their click and long-click listeners. Adapters are attached later, in onResume.
     */
    private void init() {
        mListViewCards = (ListView) view.findViewById(R.id.lvPairedCards);
        mListViewCameras = (ListView) view.findViewById(R.id.lvPairedCameras);
        mListViewCards.setEmptyView(view.findViewById(R.id.empty_list_item_cards));
        mListViewCameras.setEmptyView(view.findViewById(R.id.empty_list_item_cameras));
        mListViewCards.setOnItemLongClickListener(mCardLongClickListener);
        mListViewCameras.setOnItemLongClickListener(mCameraLongClickListener);

        mListViewCards.setOnItemClickListener(mCardItemClickListener);
        mListViewCameras.setOnItemClickListener(mCameraItemClickListener);
    }
    // Long tap to get alert dialog and removing it from the list and the db
    AdapterView.OnItemLongClickListener mCardLongClickListener = new AdapterView.OnItemLongClickListener() {
        // position indexes mCardDeviceList directly, which is valid because that list backs the
        // card adapter. Returning true consumes the long press, so no plain click follows it.
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            String message = "Long click : " + position;

            mSelectedDevice = mCardDeviceList.get(position);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The device store is cleared first. The row leaves the list, and the media
                    // library entry is dropped for a logged-in user, only if deleteDevice reports
                    // success.
                    if (mSelectedDevice != null) {
                        String macToDelete = mSelectedDevice.getMac();
                        String removeMessage = "OK! remove : " + macToDelete;

                        // Remove from SQL store
                        IDeviceDao mDB = new SqlDeviceDao();
                        mDB.initialize(SyveRioAndroid.mContext);
                        if (mDB.deleteDevice(macToDelete)) {
                            //remove from list
                            mCardDeviceList.remove(mSelectedDevice);
                            if (SyveRioAndroid.isLoggedIn())
                                SyveRioAndroid.getMediaLibrary().delMobiCard(macToDelete);
                        }
                        mDB.close();

                        String ssidToDelete = mSelectedDevice.getSoftApSsid();
                        // An empty SSID is turned into null, so it takes the same MAC-lookup path
                        // as a missing one.
                        if (ssidToDelete != null && ssidToDelete.length() == 0) {
                            ssidToDelete = null;
                        }

                        // Removed wifi network from wireless network SQL store
                        IWifiDao wDB = new SqlWifiDao();
                        wDB.initialize(SyveRioAndroid.mContext);

                        // If ssid not given, then check if the Mac address
                        // is available to figure out the ssid.
                        if (ssidToDelete == null) {
                            // With no SSID, the network is looked up by MAC alone, passing null
                            // for the SSID argument.
                            WifiConfiguration wconfig = wDB.getNetwork(null, macToDelete);
                            if (wconfig == null) {
                                // Retry the lookup with '-' replaced by ':'
                                String macNew = macToDelete.replaceAll("-", ":");
                                wconfig = wDB.getNetwork(null, macNew);
                            }
                            if (wconfig == null) {
                                Log.e(TAG, "Unable to remove network from system configuration");
                            } else {
                                // The SSID found in the Wi-Fi store is used below, both for
                                // removal from the system configuration and for deletion from the
                                // Wi-Fi store.
                                ssidToDelete = wconfig.SSID;
                            }
                        } else {
                            // The device's own soft-AP SSID is removed from the system
                            // configuration here, in the branch where it is known.
                            APConnect.removeAPConfigurationBySSID(mSelectedDevice.getSoftApSsid());
                        }

                        // Uninstalled/delete wifi network from android wifi (system config)
                        if (ssidToDelete != null) {
                            APConnect.removeAPConfigurationBySSID(ssidToDelete);
                        }

                        // Delete SSID from wireless network's db
                        if (ssidToDelete == null || !wDB.delNetworkBySSID(ssidToDelete)) {
                            String msg = "Failed to delete by ssid: " + mSelectedDevice.getSoftApSsid();
                            Log.e(TAG, msg);

                            // Try delete bssid for old
                            if (!wDB.delNetworkByBSSID(macToDelete)) {
                                msg = "Failed to delete: " + macToDelete;
                                Log.e(TAG, msg);
                            } else {
                                msg = "Deleted network " + mSelectedDevice.getSoftApSsid();
                            }
                        } else {
                            String msg = "Deleted network " + mSelectedDevice.getSoftApSsid();
                        }

                        wDB.close();

                        // Refreshing the list and its height afterwards reflects the removal,
                        // because the adapter wraps mCardDeviceList. checkWirelessDevices then
                        // runs against the updated stores.
                        mSelectedDevice = null;
                        mMobiListAdapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(mListViewCards);
                        SyveRioAndroid.checkWirelessDevices();
                    }
                }
            };

            // Check is Eye-Fi card is FlashAir or Mobi card
            if ((mSelectedDevice.getCameraType().cameraType() & 0xFFFF0000) == (CameraType.FLASHAIR_V03.cameraType() & 0xFFFF0000)) {
             showSimpleDialog(getString(R.string.FlashairCardName),
                getString(R.string.FlashairCardRemove), listener);
            }
            else
            {
                showSimpleDialog(getString(R.string.MobiCardName),
                getString(R.string.MobiCardRemove), listener);
            }


            return true;
        }
    };

    // Handles long tap and deletes from database and the list
    AdapterView.OnItemLongClickListener mCameraLongClickListener = new AdapterView.OnItemLongClickListener() {
        // Works like the card long click, but reads from mCameraDeviceList and uses the camera
        // dialog text.
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            String message = "Long click : " + position;

            mSelectedDevice = mCameraDeviceList.get(position);
            String cameraNameFmt = getString(R.string.WifiCameraName);
            String removeFmt = getString(R.string.WifiCameraRemove);
            // Deletes in this order: the device store, then the Wi-Fi store by SSID with a
            // fallback to MAC as BSSID, then the system Wi-Fi configuration by the device's SSID.
            // Unlike the card path, there is no lookup by MAC for a missing SSID.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectedDevice != null) {
                        String macToDelete = mSelectedDevice.getMac();
                        String removeMessage = "OK! remove : " + macToDelete;
                        IDeviceDao mDB = new SqlDeviceDao();
                        mDB.initialize(SyveRioAndroid.mContext);
                        // The row is removed from the list only when the device-store delete
                        // succeeds. The network removal steps below run either way.
                        if (mDB.deleteDevice(macToDelete)) {
                            //remove from list
                            mCameraDeviceList.remove(mSelectedDevice);
                        }
                        mDB.close();

                        //removed from android systems too
                        IWifiDao wDB = new SqlWifiDao();
                        wDB.initialize(SyveRioAndroid.mContext);
                        if (!wDB.delNetworkBySSID(mSelectedDevice.getSoftApSsid())) {
                            String msg = "Failed to delete by ssid: " + mSelectedDevice.getSoftApSsid();
                            Log.e(TAG, msg);

                            // Try delete bssid for old
                            if (!wDB.delNetworkByBSSID(macToDelete)) {
                                msg = "Failed to delete: " + macToDelete;
                                Log.e(TAG, msg);
                            }
                        }
                        wDB.close();
                        // Runs after the Wi-Fi store is closed, and uses the device's soft-AP SSID
                        // as stored.
                        APConnect.removeAPConfigurationBySSID(mSelectedDevice.getSoftApSsid());

                        // Reset selected device - null
                        mSelectedDevice = null;
                        mCameraListAdapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(mListViewCameras);
                        SyveRioAndroid.checkWirelessDevices();
                    }
                }
            };

            // The camera title format is filled with the device name through String.format. The
            // remove text is shown as is.
            showSimpleDialog(String.format(cameraNameFmt, mSelectedDevice.getName()),
                    removeFmt, listener);

            return true;
        }
    };

    /**
     * On selecting a card from the list.
     */
    AdapterView.OnItemClickListener mCardItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The device is taken from the adapter's backing list by position. Type 7 rows, the
            // ones appended in onResume, go to onWirelessCardSelected, and all other card rows go
            // to onCardSelected.
            Device d = mCardDeviceList.get(position);
            if (d != null) {
                if (d.getType().longValue() == 7L) {
                    mMobiProCallbacks.onWirelessCardSelected(d);
                } else {
                    mMobiProCallbacks.onCardSelected(d);
                }
            }

        }
    };

    /**
     * On selecting a (wifi) camera from the list.
     */
    AdapterView.OnItemClickListener mCameraItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Camera rows route the same way: type 7 goes to onWirelessCardSelected and everything
            // else goes to onWifiCameraSelected.
            Device d = mCameraDeviceList.get(position);
            if (d != null) {
                if (d.getType().longValue() == 7L) {
                    mMobiProCallbacks.onWirelessCardSelected(d);
                } else {
                    mMobiProCallbacks.onWifiCameraSelected(d);
                }
            }
        }
    };


    /**
     * Shows nothing, and never runs listener, when the fragment is detached. OK runs listener
     * before dismissing, so the removal work happens while the dialog is still showing. Cancel
     * only dismisses.
     */
    public void showSimpleDialog(String titleStr, String msg, final View.OnClickListener listener) {
        Activity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.circ_dialog_gen, null);

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final AlertDialog alert = builder.create();
            alert.setView(dialoglayout);
            // The title and message are filled in after show(), on views of the same inflated
            // layout that the dialog now displays.
            alert.show();

            TextView tv = (TextView) dialoglayout.findViewById(R.id.navtitle);
            tv.setText(titleStr);

            FrameLayout content = (FrameLayout) dialoglayout.findViewById(R.id.content);
            TextView textView = new TextView(activity);
            textView.setText(msg);
            textView.setTextColor(getResources().getColor(R.color.mh_black));
            // The message goes into a new TextView added to the layout's content FrameLayout, with
            // its color set from resources.
            content.addView(textView);

            Button cancelBtn = (Button) dialoglayout.findViewById(R.id.secondaryBtn);
            Button okBtn = (Button) dialoglayout.findViewById(R.id.primaryBtn);

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                    alert.dismiss();
                }
            });
        }
    }

    /**
     * Update the list of available cards in the box.
     */
    private void updateCardListView(List<Device> cardList) {
        // The adapter wraps mCardDeviceList, so clear() empties that list. The loop then appends
        // each device to it directly, and notifyDataSetChanged followed by the height update
        // redraws and resizes the list.
        int len = cardList.size();
        String countMessage = "updateCardListView() #cards=" + len;

        mMobiListAdapter.clear();

        for (int i = 0; i < len; i++) {
            String updateLabel = "update" + i;
            Device device = cardList.get(i);
            String deviceMessage = "device = " + device.toShortString(i);
            mCardDeviceList.add(device);
        }

        mMobiListAdapter.notifyDataSetChanged();

        setListViewHeightBasedOnChildren(mListViewCards);
    }

    /**
     * Update the list of available cameras in the box.
     */
    private void updateCameraListView(List<Device> cameraList) {
        // Works the same way as updateCardListView, for the camera list and its adapter.
        int len = cameraList.size();
        String countMessage = "updateCameraListView() #cards=" + len;

        // clear() empties the list that backs mCameraListAdapter, which is mCameraDeviceList. The
        // loop then appends to mCameraDeviceList.
        mCameraListAdapter.clear();

        for (int i = 0; i < len; i++) {
            String updateLabel = "update" + i;
            Device device = cameraList.get(i);
            String deviceMessage = "device = " + device.toShortString(i);
            mCameraDeviceList.add(device);
        }

        mCameraListAdapter.notifyDataSetChanged();

        setListViewHeightBasedOnChildren(mListViewCameras);
    }

    /**
     * Keeps its own reference to the same list passed to ArrayAdapter, so
     * deviceValue.get(position) sees the same rows as the adapter's count.
     */
    private class MobiArrayAdapter extends ArrayAdapter<Device> {

        private final Context context;
        private final List<Device> deviceValue;

        public MobiArrayAdapter(Context context, int rowLayout, List<Device> objects) {
            super(context, rowLayout, objects);
            this.context = context;
            this.deviceValue = objects;
        }

        /**
         * Inflates a new row on every call rather than reusing convertView. The indicator starts
         * as the settings arrow and is swapped for a teal checkmark when the card's Wi-Fi is
         * reported connected.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.item_row_mobicards, parent, false);
            SyveRioTextView mobicardName = (SyveRioTextView) rowView.findViewById(R.id.item_row_name);
            SyveRioTextView mobiCodeText = (SyveRioTextView) rowView.findViewById(R.id.item_row_mobicode_text);
            ImageView mobiCardConnected = (ImageView) rowView.findViewById(R.id.cardConnected);
            mobiCardConnected.setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.ic_arrow_settings));

            Device d = deviceValue.get(position);
            mobicardName.setText(d.getName());

            String mac = d.getMac();
            String mobiCodeMsg;
            // Type 7 rows show their soft-AP SSID. Other rows show a short card name: for a MAC of
            // C0-C1-C2-C3-C4-C5 the text is "Eye-Fi Card C3C4C5".
            if (d.getType().longValue() == 7L) {
                mobiCodeMsg = d.getSoftApSsid();
            } else {
                mobiCodeMsg = "Eye-Fi Card " + getCardNameFixed(mac);
            }
            mobiCodeText.setText(mobiCodeMsg);

            // The MAC is lowercased and colon-separated before the connectivity check. For
            // example, C0-C1-C2-C3-C4-C5 becomes c0:c1:c2:c3:c4:c5.
            String card = replaceColon(mac);
            if (ConnectivityTask.isWifiConnected(context, card)) {
                String connected = "card connected : " + card;
                final IconDrawable imgCheckmark = new IconDrawable(context, Iconify.IconValue.checkSolidIcon);
                imgCheckmark.colorRes(context, R.color.keenai_teal_lt).actionBarSize();
                mobiCardConnected.setImageDrawable(imgCheckmark);
            }

            return rowView;
        }
    }


    /**
     * Same row structure as MobiArrayAdapter, built on the camera row layout.
     */
    private class CameraArrayAdapter extends ArrayAdapter<Device> {

        private final Context context;
        private final List<Device> deviceValue;

        public CameraArrayAdapter(Context context, int rowLayout, List<Device> objects) {
            super(context, rowLayout, objects);
            this.context = context;
            this.deviceValue = objects;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.item_row_wificameras, parent, false);
            SyveRioTextView mobicardName = (SyveRioTextView) rowView.findViewById(R.id.item_row_name);
            SyveRioTextView mobiCodeText = (SyveRioTextView) rowView.findViewById(R.id.item_row_mobicode_text);
            ImageView mobiCardConnected = (ImageView) rowView.findViewById(R.id.cardConnected);
            mobiCardConnected.setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.ic_arrow_settings));

            mobicardName.setText(deviceValue.get(position).getName());
            Device d = deviceValue.get(position);
            String mac = d.getMac();
            // Camera rows always show the soft-AP SSID as the second line, whatever their type.
            String mobiCodeMsg = d.getSoftApSsid();
            mobiCodeText.setText(mobiCodeMsg);

            String card = replaceColon(mac);
            if (ConnectivityTask.isWifiConnected(context, card)) {
                String connected = "card connected : " + card;
                final IconDrawable imgCheckmark = new IconDrawable(context, Iconify.IconValue.checkSolidIcon);
                // The checkmark is sized to 35 dp, where the card rows use action-bar size.
                imgCheckmark.colorRes(context, R.color.keenai_teal_lt).sizeDp(35);
                mobiCardConnected.setImageDrawable(imgCheckmark);
            }

            return rowView;
        }
    }


    /**
     * Get card real name:
     * C0-C1-C2-C3-C4-C5 returns C3C4C5
     */
    private String getCardNameFixed(String mac) {
        // Strips the dashes and keeps the last six characters. C0-C1-C2-C3-C4-C5 becomes
        // C0C1C2C3C4C5, twelve characters, and substring(6) gives C3C4C5. Input shorter than six
        // characters after stripping comes back whole, because Math.max holds the start at 0.
        String macAddress = mac.replace("-", "");
        return macAddress.substring(Math.max(0, macAddress.length() - 6));
    }

    /**
     * Lowercases first, then turns each '-' into ':'. AA-BB becomes aa:bb.
     */
    private String replaceColon(String s) {
        String firstReplace = s.toLowerCase();
        String macAddress = firstReplace.replaceAll("-", ":");
        return macAddress;
    }

    /**
     * Sets the ListView's height to the summed height of all its rows plus the dividers between
     * them, so every row is laid out at once. Returns without change when no adapter is attached.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // The width spec carries the list's current width but is in UNSPECIFIED mode, and rows are
        // measured with unspecified height too, so each reports its natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as convertView, but both adapters here inflate a
            // fresh row each time.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit between rows, so there is one fewer than the row count. Three rows of 60 px
        // with 2 px dividers give 180 + 2 × 2 = 184 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }


    /**
     * Lists the three kinds of device that can be added and starts the matching add flow for the
     * one the user picks.
     */
    public static class SelectionDialogFragment extends DialogFragment {

        /**
         * The tag lets getCameraToAdd find and remove an earlier camera picker before showing a
         * new one.
         */
        public static final String TAG_CAMERA_DIALOG = "addCameraDialog";

        static SelectionDialogFragment newInstance() {
            return new SelectionDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            Window w = dialog.getWindow();
            if (w != null) {
                // Window features must be requested before content is set, and DialogFragment sets
                // the content view after onCreateDialog returns, so this is the point at which the
                // title bar can be dropped.
                w.requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.activate_device_choice, container, false);
            TextView tv = (TextView) v.findViewById(R.id.navtitle);
            tv.setText(getString(R.string.activateDeviceChoiceTitle));

            // The order of this array fixes the positions tested below: 0 is the card, 1 is
            // FlashAir and 2 is a generic Wi-Fi camera.
            String[] choices = {getString(R.string.MobiCardName), getString(R.string.flashairCard),
                    getString(R.string.WifiCameraGeneric)};

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.listview_item_dark, R.id.listTextView, choices);
            ListView lv = (ListView) v.findViewById(R.id.itemListView);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Position 0 opens the settings screen with add_card set to true.
                    if (position == 0) {
                        Intent settingsActivityFragmentGeo = new Intent(getActivity(), SettingsActivityFragments.class);
                        settingsActivityFragmentGeo.putExtra("add_card", true);
                        getActivity().startActivity(settingsActivityFragmentGeo);
                    } else if (position == 2) {
                        // The camera picker opens when the user is registered and not expired, or
                        // has bought the Wi-Fi camera option. For example, an unregistered user
                        // who has bought it still gets the picker. Everyone else sees a toast and
                        // the membership store.
                        if ((!SyveRioAndroid.unregistered && !SyveRioAndroid.isExpired()) || SyveRioAndroid.wifiCameraPurchased) {
                            getCameraToAdd();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.onlyForCloudUsers), Toast.LENGTH_LONG).show();
                            Intent membershipPage = SyveRioAndroid.membershipStoreIntent(getActivity());
                            getActivity().startActivity(membershipPage);
                        }
                    }else{
                        // Position 1 goes straight to camera configuration with the FlashAir type
                        // code. Starting an activity from the application context, rather than
                        // from an activity, needs FLAG_ACTIVITY_NEW_TASK.
                        Intent intent = new Intent(SyveRioAndroid.mContext, CameraConfigureActivity.class);
                        intent.putExtra("CameraType",CameraType.FLASHAIR_V03.cameraType());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        SyveRioAndroid.mContext.startActivity(intent);
                    }

                    // The selection dialog closes after every choice, including the path that
                    // leads to the store.
                    dismiss();

                }
            });
            return v;
        }

        /**
         * Uses the default picker, which lists every camera make except FlashAir.
         */
        protected void getCameraToAdd() {
            getCameraToAdd(false);
        }

        /**
         * Depends on getActivity() being non-null, so it must only be called while the dialog is
         * attached. Any earlier picker is removed and the new one is put on the back stack.
         */
        protected void getCameraToAdd(boolean flashairAdd) {

            FragmentManager fm = getActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag(TAG_CAMERA_DIALOG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Get all cameras except those of the FlashAir make
            List<CameraType> allCameras = Arrays.asList(CameraType.values());
            List<CameraType> filteredList = new ArrayList<CameraType>();
            for (CameraType ctype : allCameras) {
                // Cameras are filtered by make, so every FlashAir variant is left out, not only
                // FLASHAIR_V03.
                if (ctype.cameraMake() != CameraType.FLASHAIR_V03.cameraMake())
                    filteredList.add(ctype);
            }

            GetCameraDialog.CameraListener listener = new SetCameraListener();

            String msg = getString(R.string.selectCamera);
            // When true, the list is replaced by a fixed-size list holding only FLASHAIR_V03.
            if(flashairAdd){
                filteredList = Arrays.asList(CameraType.FLASHAIR_V03);
            }
            // show(ft, tag) commits the transaction built above, with the removal and the
            // back-stack entry, together with the new picker.
            GetCameraDialog.newInstance(listener, msg, filteredList,
                    getString(R.string.ok), getString(R.string.cancel)).show(ft, TAG_CAMERA_DIALOG);

        }

        /**
         * Of the picker callbacks, only onCameraSelected acts. The positive, negative and close
         * callbacks do nothing.
         */
        public class SetCameraListener implements GetCameraDialog.CameraListener {

            @Override
            public void onPositiveClick() {
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onCameraSelected(CameraType camera) {
                // Opens camera configuration for the chosen type, passing its numeric code under
                // the "CameraType" extra, the same key the FlashAir choice uses.
                Intent intent = new Intent(SyveRioAndroid.mContext, CameraConfigureActivity.class);
                intent.putExtra("CameraType",camera.cameraType());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SyveRioAndroid.mContext.startActivity(intent);
            }

            @Override
            public void onClose() {

            }
        }
    }


}
