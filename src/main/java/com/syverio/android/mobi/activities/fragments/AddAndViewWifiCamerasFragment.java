/*
 * Shows the Wi-Fi camera devices that CardHelper reports, lets the user add one through a
 * camera-type picker, and lets the user remove one with a long press. onResume loads the devices
 * into mCardDeviceList and binds them through MobiArrayAdapter, which wraps that same list object,
 * so removing from the list and calling notifyDataSetChanged updates the rows. A tap on a row
 * passes the device to the hosting activity through IMobiProCallbacks. A long press stores
 * mSelectedDevice and opens a confirm dialog whose OK button drops the saved access point, deletes
 * the database row and refreshes the list. After each change, setListViewHeightBasedOnChildren
 * resizes the ListView to fit all its rows.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.CameraConfigureActivity;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.components.SyveRioButton;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.components.GetCameraDialog;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.net.APConnect;
import com.syverio.android.mobi.services.CardHelper;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddAndViewWifiCamerasFragment extends PreferenceFragment implements View.OnClickListener {

    public static final String TAG = "AddAndViewWifiCameras";
    
    private CardHelper mCardHelper;
    /**
     * Starts empty and is replaced on every resume; the adapter holds this same instance, so
     * changes to it change what the ListView shows.
     */
    private List<Device> mCardDeviceList = new ArrayList<Device>();
    /**
     * Captured in onCreateView; onResume skips all list loading when it is null.
     */
    Activity activity = null;
    View view;    
    private SyveRioButton mBtnActivate;
    private ListView mListViewCards;

    private IMobiProCallbacks mMobiProCallbacks;
    private MobiArrayAdapter mListAdapter;
    /**
     * Set by a long press and read by the dialog's OK button, which clears it after deleting; null
     * means there is no pending removal.
     */
    private Device mSelectedDevice;
    
    /**
     * Lets onClick find an already-shown picker dialog and replace it, so only one instance exists
     * at a time.
     */
    static final String TAG_CAMERA_DIALOG = "tag_camera_dialog";


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.wifi_cameras, container, false);
        activity = getActivity();

        init();
        setHasOptionsMenu( true );

        if (activity != null) {
            String title = activity.getResources().getString(R.string.settings_show_wifi_cameras);
            ActionBar actionbar = activity.getActionBar();
            if (actionbar != null) {
                activity.getActionBar().setTitle(title);
                activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        SyveRioAndroid.mixPanel.track("WifiCamera Activate Start", null);

        mBtnActivate.setEnabled(true);

        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            mCardHelper = new CardHelper();
            // The list and adapter are rebuilt on each resume, so the rows always reflect what
            // CardHelper returns at that moment.
            mCardDeviceList = CardHelper.getCardDevices(4);
            mListAdapter = new MobiArrayAdapter(activity, R.layout.item_row_wificameras, mCardDeviceList);
            mListViewCards.setAdapter(mListAdapter);
            // Must run after setAdapter, because it reads the adapter back from the ListView and
            // does nothing if none is set.
            setListViewHeightBasedOnChildren(mListViewCards);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement IMobiProCallbacks, otherwise attaching fails; the
            // item click handler calls it with no null check.
            mMobiProCallbacks = (IMobiProCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onViewSelected");
        }
    }


    @Override
    public void onClick(final View v) {
        int id = v.getId();
        switch( id ) {

            case R.id.btnActivateMobi:

                // The old dialog is removed and the new one shown in the same transaction, and
                // addToBackStack lets Back dismiss the picker.
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag(TAG_CAMERA_DIALOG);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                // FlashAir cameras are left out of the selectable list
                List<CameraType> cameras = new ArrayList<CameraType>(Arrays.asList(CameraType.values()));
                // The values are copied into an ArrayList because Arrays.asList is fixed-size and
                // would reject remove. Only the first type whose make matches FLASHAIR_V03's make
                // is dropped, and the break right after the remove keeps the for-each loop from
                // advancing over the modified list.
                for (CameraType ctype : cameras) {
                    if (ctype.cameraMake() == CameraType.FLASHAIR_V03.cameraMake()) {
                        cameras.remove(ctype);
                        break;
                    }
                }
                GetCameraDialog
                    .newInstance(
                            new SetCameraListener(),
                            getString(R.string.selectCamera),
                            cameras,
                            getString(R.string.ok),
                            getString(R.string.cancel)
                    )
                    .show(ft, TAG_CAMERA_DIALOG);
                break;

            default:
                break;
        }
    }
    
    /**
     * Only a selection does anything; the positive, negative and close callbacks are no-ops.
     */
    public class SetCameraListener implements GetCameraDialog.CameraListener {
        @Override public void onPositiveClick () {}
        @Override public void onNegativeClick () {}
        @Override public void onClose () {}

        @Override
        public void onCameraSelected (CameraType camera) {
            Intent intent = new Intent(getActivity(), CameraConfigureActivity.class);
            // CameraConfigureActivity must read the "CameraType" extra under exactly this key to
            // receive the chosen type.
            intent.putExtra("CameraType", camera.cameraType());
            startActivity(intent);        	
        }
    }

    private void init() {

        mBtnActivate = (SyveRioButton) view.findViewById(R.id.btnActivateMobi);
        mBtnActivate.setEnabled(false);
        
        mListViewCards = (ListView) view.findViewById(R.id.lvPairedCards);
        // The empty view is shown in place of the list whenever the adapter has zero items.
        mListViewCards.setEmptyView(view.findViewById(R.id.empty_list_item));
        mListViewCards.setOnItemLongClickListener(mLongClickListener);
        mListViewCards.setOnItemClickListener(mItemClickListener);

        mBtnActivate.setOnClickListener(this);
    }
    
    /**
     * The position indexes mCardDeviceList directly, which works because it is the adapter's
     * backing list. Returning true consumes the long press, so the item click listener does not
     * also fire.
     */
    AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> l, View v, final int position, long id) {
            mSelectedDevice = mCardDeviceList.get(position);
            showSimpleDialog(R.string.MobiCardName, R.string.MobiCardRemove);
            return true;
        }
    };
    
    /**
     * A tap on a row only hands the device to the host activity; this screen itself does not
     * change.
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, final int position, long id) {
            Device mobiCard = mCardDeviceList.get(position);
            if (mobiCard!= null){
            	mMobiProCallbacks.onWifiCameraSelected(mobiCard);
            }
        }
    };    
    
    /**
     * The dialog uses a custom layout: the title goes into navtitle and the message is added as a
     * new TextView inside the content frame. The views are looked up on the inflated layout, so it
     * does not matter that the dialog is shown before they are filled in.
     */
    public void showSimpleDialog(final int title, final int message) {
        
        String msg = getString(message);
        String titleStr = getString(title);
        
        final Activity activity = getActivity();
        if (activity != null) {
            final View dialoglayout = activity.getLayoutInflater().inflate(R.layout.circ_dialog_gen, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            
            final AlertDialog alert = builder.create();
            alert.setView(dialoglayout);
            alert.show();
            
            TextView tv = (TextView) dialoglayout.findViewById(R.id.navtitle);
            tv.setText(titleStr);

            FrameLayout content = (FrameLayout) dialoglayout.findViewById(R.id.content);
            TextView textView = new TextView(activity);
            textView.setText(msg);
            textView.setTextColor(getResources().getColor(R.color.mh_black));
            content.addView(textView);

            Button cancelBtn = (Button) dialoglayout.findViewById(R.id.secondaryBtn);
            Button okBtn = (Button) dialoglayout.findViewById(R.id.primaryBtn);
                
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    alert.dismiss();
                }
            });
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // With no selected device, OK just dismisses the dialog.
                    if (mSelectedDevice != null) {
                        
                    	// The saved Wi-Fi configuration for the device's soft AP SSID is removed
                    	// before the database delete and whatever that delete returns.
                    	APConnect.removeAPConfigurationBySSID(mSelectedDevice.getSoftApSsid());

                    	String mac = mSelectedDevice.getMac();
                        
                        IDeviceDao deviceDao = new SqlDeviceDao();
                        deviceDao.initialize(SyveRioAndroid.mContext);
                        // The row leaves the list only if deleteDevice reports success, but the
                        // selection is still cleared and the list refreshed in either case.
                        if (deviceDao.deleteDevice(mac)) {
                            mCardDeviceList.remove(mSelectedDevice);
                        }
                        // A new DAO is opened for each confirmation and closed right after the
                        // delete.
                        deviceDao.close();
                        mSelectedDevice = null;
                        mListAdapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren(mListViewCards);
                    }
                    alert.dismiss();
                }
            });
        }
    }

    /**
     * Every getView call inflates a fresh row and ignores convertView. The row shows the device
     * name, a label built from the MAC, and an icon that changes to a checkmark when the device's
     * Wi-Fi is connected.
     */
    private class MobiArrayAdapter extends ArrayAdapter<Device> {
        
        private final Context context;
        private final List<Device> deviceValue;


        public MobiArrayAdapter(final Context context, final int rowLayout, final List<Device> deviceValue) {
            super(context, rowLayout, deviceValue);
            this.context = context;
            this.deviceValue = deviceValue;
        }

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.item_row_wificameras, parent, false);
            SyveRioTextView mobicardName = (SyveRioTextView) rowView.findViewById(R.id.item_row_name);
            SyveRioTextView mobiCodeText = (SyveRioTextView) rowView.findViewById(R.id.item_row_mobicode_text);
            ImageView mobiCardConnected = (ImageView) rowView.findViewById(R.id.cardConnected);
            // The arrow is the default icon and is replaced below only when ConnectivityTask
            // reports the device as connected.
            mobiCardConnected.setImageDrawable(context.getResources().getDrawable( R.drawable.ic_arrow_settings));
            
            mobicardName.setText(deviceValue.get(position).getName());
            Device device = deviceValue.get(position);
            String macString = device.getMac();
            // The label is a fixed prefix plus the last six MAC characters; for
            // "00-18-56-AB-CD-EF" the suffix is "ABCDEF".
            String mobiName = "Eye-Fi Card " + getCardNameFixed(macString);
            mobiCodeText.setText(mobiName);     
            
            // ConnectivityTask gets the lower-case, colon-separated form, for example
            // "00-18-56-AB-CD-EF" becomes "00:18:56:ab:cd:ef".
            String macAddress = replaceColon(macString);
            if (ConnectivityTask.isWifiConnected(context, macAddress)){
                IconDrawable imgCheckmark = new IconDrawable(context, Iconify.IconValue.checkIcon).colorRes(context, R.color.keenai_teal_lt).sizeDp(35);
                mobiCardConnected.setImageDrawable(imgCheckmark);
            }
            return rowView;
        }
    }       
    /**
     * Strips the dashes and keeps the last six characters: "00-18-56-AB-CD-EF" gives
     * "001856ABCDEF" and then "ABCDEF". Math.max returns the whole string when it is shorter than
     * six characters.
     */
    private String getCardNameFixed(String mac) {
        String macAddress = mac.replace("-", "");
        return macAddress.substring(Math.max(0, macAddress.length() - 6));
    }
    private String replaceColon(String mac) {
        // The regex "-" matches a literal dash, so every dash becomes a colon after lower-casing.
        return mac.toLowerCase().replaceAll("-", ":");
    }   
    
    /**
     * Clearing the adapter also empties mCardDeviceList, since that is the list it wraps; the loop
     * then refills it from cardList before refreshing the rows and height.
     */
    private void updateCardListView(List<Device> cardList) {
        int len = cardList.size();
        String s = "updateCardListView() #cards=" + len;

        mListAdapter.clear();
        for (int i = 0; i < len; i++) {
            String s1 = "update" + i;
            Device device = cardList.get(i);
            String s2 = "device = " + device.toShortString(i);
            mCardDeviceList.add(device);
        }
        mListAdapter.notifyDataSetChanged();
        setListViewHeightBasedOnChildren(mListViewCards);
    }
    
    /**
     * Sizes the ListView to the sum of its measured rows plus dividers, so it can sit inside
     * scrolling content without scrolling itself.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return;

        // The ListView's current width is paired with UNSPECIFIED mode, so rows are measured
        // without a width limit.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        final int count = listAdapter.getCount();
        View view = null;
        for (int i = 0; i < count; i++) {
            // The previous row is passed back as convertView; MobiArrayAdapter ignores it and
            // inflates a new row each time.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There are count minus one dividers between rows; for example, 3 rows of 60px with 2px
        // dividers give 180 + 2 × 2 = 184.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // The new height is applied only on the next layout pass, which requestLayout schedules.
        listView.requestLayout();
    }    
    

    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem) {
        Log.i(TAG, "onOptionsItemSelected");
        boolean success = false;
        long id = menuItem.getItemId();
        // The action bar Up button acts like Back. It returns true only when an activity was
        // present to handle it, otherwise false so the event is passed on.
        if ( android.R.id.home == id ) {
            if (getActivity() != null) {
                success = true;
                getActivity().onBackPressed();
            }
        }
        return success;
    }    
}
