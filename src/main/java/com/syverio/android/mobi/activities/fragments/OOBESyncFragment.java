/*
 * Lets the user decide whether uploads run, using a switch, and then moves on to account creation.
 * Each switch change writes ENABLE_PAUSE_ALL, the inverse of the checked state, to the private
 * "syverio" preferences and tracks it. The Next button tracks whether the user left the default
 * and the current state, then calls oobeCreateAccount on the host, which must implement
 * IOOBECallbacks. When SyveRioAndroid.locale_specific is set, koreaMode turns the switch off and
 * forces ENABLE_WIFI_ONLY.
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

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.utils.IOOBECallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OOBE Sync Fragment
 */
public class OOBESyncFragment extends BaseFragment {
    public static final String TAG = "OOBESyncFragment";
    private Switch mSwitch;
    private boolean isDefaultSelected;

    View view;
    Activity activity;
    private IOOBECallbacks mOOBECallbacks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        view = inflater.inflate(R.layout.oobe_cloud_upload_option_frag, container, false);
        // Reset to true on every view creation; any switch change or koreaMode clears it.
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
            mOOBECallbacks = (IOOBECallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnLoginSelectedListener or OnCreateAccountListener");
        }
    }

    public void initView(){

        Button btnNext = (Button) view.findViewById(R.id.btn_next);
        mSwitch = (Switch) view.findViewById(R.id.switchUpload);

        if (SyveRioAndroid.locale_specific) {
            // Runs before the change listener is attached below, so unchecking here neither writes
            // ENABLE_PAUSE_ALL nor sends a tracking event.
            koreaMode();
        }

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject obj = new JSONObject();
                try {
                    obj.put("DefaultSelected", isDefaultSelected);
                    // State is only reported when the switch view was found.
                    if (mSwitch != null){
                        obj.put("State", mSwitch.isChecked());
                    }
                }
                catch (JSONException e)
                {

                }
                SyveRioAndroid.mixPanel.track("OOBE Sync switch", obj);

                mOOBECallbacks.oobeCreateAccount();
            }
        });

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getActivity() != null) {
                    // Any toggle, even one back to the original state, counts as leaving the
                    // default.
                    isDefaultSelected = false;
                    // Switch settings go to the private "syverio" preferences file, not the default
                    // one.
                    SharedPreferences settings = getActivity().getSharedPreferences("syverio", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // Uploads are paused when the switch is off
                    editor.putBoolean("com.syverio.android.mobi.ENABLE_PAUSE_ALL", !isChecked);
                    editor.commit();
                    JSONObject obj2 = new JSONObject();
                    try {
                        obj2.put("DefaultSelected", false);
                        obj2.put("SwitchState", isChecked);
                    } catch (JSONException e) {

                    }
                    SyveRioAndroid.mixPanel.track("OOBE Sync switch", obj2);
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


    /**
     * Uses getActivity() without a check because it is only called from onCreateView, where the
     * fragment is attached. It commits ENABLE_WIFI_ONLY as true and marks the choice as
     * non-default.
     */
    private void koreaMode() {
        mSwitch.setChecked(false);
        SharedPreferences settings = getActivity().getSharedPreferences("syverio", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", true);
        editor.commit();
        isDefaultSelected = false;
    }
}
