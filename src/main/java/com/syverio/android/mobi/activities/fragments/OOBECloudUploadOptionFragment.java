/*
 * Shows an onboarding step with a cellular upload switch and a Next button that returns control to
 * the host activity through IOOBECallbacks. onCreateView inflates the layout and calls initView,
 * which finds the views, applies koreaMode when SyveRioAndroid.locale_specific is set, and then
 * attaches the listeners. Each switch change stores the inverse of the switch as ENABLE_WIFI_ONLY
 * in the private "syverio" preferences and logs an analytics event. Next logs isDefaultSelected
 * with the current switch state, then calls oobeGotoHomeActivity.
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
 * Onboarding step with a cellular upload switch. Checked stores ENABLE_WIFI_ONLY false, unchecked
 * stores true, in the "syverio" preferences.
 */
public class OOBECloudUploadOptionFragment extends BaseFragment {

    public static final String TAG = OOBECloudUploadOptionFragment.class.getSimpleName();

    private Switch mSwitch;
    private IOOBECallbacks mOOBECallbacks;
    View view;
    /**
     * True from view creation until the switch changes or koreaMode runs; it tells the Next event
     * whether the initial switch state was kept.
     */
    private boolean isDefaultSelected;
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.oobe_cloud_upload_option_frag, container, false);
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
            // Fails at attach time when the host activity does not implement IOOBECallbacks, which
            // the Next handler depends on.
            mOOBECallbacks = (IOOBECallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnLoginSelectedListener or OnCreateAccountListener");
        }
    }

    public void initView() {

        Button btnNext = (Button) view.findViewById(R.id.btn_next);
        mSwitch = (Switch) view.findViewById(R.id.switchCellular);

        // Must run before setOnCheckedChangeListener: setChecked(false) then triggers no listener,
        // so koreaMode saves the preference itself.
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
                        // A JSON boolean here, while the change event uses the key SwitchState;
                        // both events share the name "OOBE Sync switch" and differ in these keys.
                        params.put("State", mSwitch.isChecked());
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
                // getActivity() returns null after detach; the change is then dropped, with no
                // preference write and no event.
                if (getActivity() != null) {
                    isDefaultSelected = false;
                    SharedPreferences prefs;
                    prefs = getActivity().getSharedPreferences("syverio", Context.MODE_PRIVATE);
                    // Example: checked means cellular allowed, so isChecked true stores
                    // ENABLE_WIFI_ONLY false and unchecked stores true.
                    SharedPreferences.Editor editor = prefs.edit();
                    /**
                     * true for Wifi only mode
                     * false - Connect over cellular
                     */

                    editor.putBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", isChecked ? false :true);
                    // commit() blocks until the value is written, so the stored setting is current
                    // before the toast and the event.
                    editor.commit();
                    // The toast is shown only when cellular is turned on, never when it is turned
                    // off.
                    if (isChecked) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.settingCellularOn), Toast.LENGTH_LONG).show();
                    }

                    JSONObject params = new JSONObject();
                    try {
                        params.put("DefaultSelected", false);
                        params.put("SwitchState", isChecked);
                    } catch (JSONException e) {
                    }
                    SyveRioAndroid.mixPanel.track("OOBE Sync switch", params);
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
        // Saves Wi-Fi-only true, matching the switch just unchecked, so the preference holds even
        // if the user never flips it.
        editor.putBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", true);
        editor.commit();
        isDefaultSelected = false;
    }
}
