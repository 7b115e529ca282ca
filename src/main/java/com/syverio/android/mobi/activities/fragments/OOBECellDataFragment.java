/*
 * Shows one onboarding step whose switch decides whether uploads may use cellular data, and whose
 * Next button hands control back to the host activity. onAttach keeps the host as IOOBECallbacks,
 * and onCreateView inflates the layout and calls initView, which wires both listeners. Each switch
 * change writes the inverse value to ENABLE_WIFI_ONLY in the private "syverio" preferences and
 * logs an analytics event. Next logs one more event with isDefaultSelected and the switch state,
 * then calls oobeGotoHomeActivity. When SyveRioAndroid.locale_specific is set, koreaMode stores
 * the Wi-Fi-only default before the listeners exist.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.utils.IOOBECallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onboarding step with a switch that lets uploads use cellular data. The choice is saved as
 * the inverse ENABLE_WIFI_ONLY preference in the "syverio" preferences file.
 */
public class OOBECellDataFragment extends BaseFragment {

    public static final String TAG = "OOBESyncFragment";

    private Switch mSwitch;
    private IOOBECallbacks mOOBECallbacks;
    View view;
    /**
     * Starts true on each view creation and is cleared by any switch change or by koreaMode; the
     * Next event reports it to show whether the switch was left at its initial state.
     */
    private boolean isDefaultSelected;
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.oobe_cell_data_frag, container, false);
        isDefaultSelected = true;
        activity = getActivity();
        initView();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Throws at attach time if the host does not implement IOOBECallbacks, so the Next
            // handler can call oobeGotoHomeActivity without a check.
            mOOBECallbacks = (IOOBECallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnLoginSelectedListener or OnCreateAccountListener");
        }

    }

    public void initView() {
        Button btnNext = (Button) view.findViewById(R.id.btn_next);
        mSwitch = (Switch) view.findViewById(R.id.switchCellData);

        // koreaMode runs before setOnCheckedChangeListener below, so its setChecked(false) fires
        // no change event and saves nothing through that path.
        if (SyveRioAndroid.locale_specific) {
            koreaMode();
        }

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject params = new JSONObject();
                try {
                    params.put("DefaultSelected", isDefaultSelected);
                    if (mSwitch != null){
                        // Sent as the string "true" or "false", not as a JSON boolean.
                        params.put("type", "" + mSwitch.isChecked());
                    }
                } catch (JSONException e) {
                }
                SyveRioAndroid.mixPanel.track("OOBE Sync switch", params);
                mOOBECallbacks.oobeGotoHomeActivity();
            }
        });
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getActivity() is null once the fragment is detached, and in that case the change
                // is neither saved nor tracked.
                if (getActivity() != null) {
                    isDefaultSelected = false;
                    SharedPreferences prefs;
                    prefs = getActivity().getSharedPreferences("syverio", Context.MODE_PRIVATE);
                    // Example: turning the switch on gives isChecked true, so ENABLE_WIFI_ONLY is
                    // stored as false and cellular is allowed; turning it off stores true.
                    SharedPreferences.Editor editor = prefs.edit();
                    /**
                     * true for Wifi only mode
                     * false - Connect over cellular
                     */

                    editor.putBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", isChecked ? false :true);
                    // commit() writes synchronously, so the value is on disk before the event is
                    // tracked and updatePreferences is called.
                    editor.commit();
                    // The toast appears only when cellular is turned on.
                    if (isChecked) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.settingCellularOn), Toast.LENGTH_LONG).show();
                    }

                    JSONObject params = new JSONObject();
                    try {
                        params.put("DefaultSelected", false);
                        params.put("SwitchState", isChecked);
                    } catch (JSONException e) {
                    }
                    SyveRioAndroid.mixPanel.track("OOBE Cell switch", params);
                    SyveRioAndroid.updatePreferences(getActivity());
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    private void koreaMode()
    {
        // default the switch to false
        mSwitch.setChecked(false);
        SharedPreferences prefs;
        prefs = getActivity().getSharedPreferences("syverio", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Written directly so the stored preference matches the unchecked switch even if the user
        // never touches it.
        editor.putBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", true);
        editor.commit();
        isDefaultSelected = false;
    }
}
