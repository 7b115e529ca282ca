/*
 * Shows the entry screen with three buttons: activate card, log in and a debug-only new setup
 * flow. Each button forwards to the host activity's ILoginCallbacks, which onAttach requires.
 * onCreateView inflates the layout and then initView binds the buttons, so the view must exist
 * before initView runs.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.BaseActivity;

import java.util.Locale;

public class SyveRioLandingFragment extends BaseFragment {
    public static final String TAG = "SyveRioLandingFragment";

    private Button mbtnActivateCard = null;
    private Button mbtnLogin = null;
    private Button mbtnOOBE = null;
    private RelativeLayout mrlLandingSrcn;

    private ILoginCallbacks listenerLogin;

    View view;
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.syverio_landing_frag, container, false);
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
            // A host that does not implement ILoginCallbacks throws at attach time.
            listenerLogin = (ILoginCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString()
                            + "must implement OnLoginSelectedListener or OnCreateAccountListener");
        }
    }

    public void initView() {
        mbtnActivateCard = (Button) view.findViewById(R.id.btn_activate_card);
        mbtnActivateCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Turns Wi-Fi on through the host BaseActivity when it reports it off, before
                // handing control to onMobiSelected.
                if (!((BaseActivity) activity).isMyWifiEnabled()) {
                    ((BaseActivity) activity).enableMyWiFi(true);
                }
                listenerLogin.onMobiSelected();
            }
        });

        mbtnLogin = (Button) view.findViewById(R.id.btn_login);
        Locale current = Locale.getDefault();
        // Locale.equals compares language, country and variant, so only zh_CN hides the login
        // button, not zh_TW or plain zh.
        if (current.equals(Locale.CHINA)) {
            mbtnLogin.setVisibility(View.GONE);
        }
        mbtnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listenerLogin.onLoginSelected();
            }
        });

        mbtnOOBE = (Button) view.findViewById(R.id.btn_new_oobe);
        // Outside debug mode the button keeps the visibility set in the layout.
        if (SyveRioAndroid.debugMode) {
            mbtnOOBE.setVisibility(View.VISIBLE);
        }
        mbtnOOBE.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listenerLogin.newOOBEFlow();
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
}
