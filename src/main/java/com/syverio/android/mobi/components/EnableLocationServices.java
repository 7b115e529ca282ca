/*
 * A full-screen, untitled dialog fragment that asks the user to open the system location-source
 * settings. newInstance stores the style, theme and a result value in the fragment arguments, and
 * onCreate reads them back and applies them. onStart dims the content behind the dialog. The
 * enable and cancel buttons dismiss the dialog and report onSuccess or onFailed through the
 * callback set by setCallback, when one is present.
 */
package com.syverio.android.mobi.components;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.utils.PermissionCallback;
import com.joanzapata.android.widget.IconTextView;

public class EnableLocationServices extends DialogFragment {
    /**
     * These keys name the argument-bundle entries that newInstance writes and onCreate reads.
     */
    protected static final String LOCRESULT = "locresult";
    protected static final String DLGSTYLE = "dlgstyle";
    protected static final String DLGTHEME = "dlgtheme";
    private int resultValue;
    private final String TAG = "EnableLocationServices";

    PermissionCallback permissionCB;

    /**
     * The values are passed as arguments rather than set on fields, so the framework keeps them
     * when it re-creates the fragment.
     */
    public static EnableLocationServices newInstance(int locResultValue) {
        EnableLocationServices f = new EnableLocationServices();
        Bundle args = new Bundle();
        args.putInt(DLGSTYLE, STYLE_NO_TITLE);
        args.putInt(DLGTHEME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        args.putInt(LOCRESULT, locResultValue);
        f.setArguments(args);

        return f;
    }

    TextView tvTitle;

    /**
     * The framework needs a public no-argument constructor to re-create the fragment.
     */
    public EnableLocationServices() {

    }

    /**
     * The callback is held only in a field and is not saved in the arguments. An instance that the
     * framework re-creates has none, and its button clicks report nothing.
     */
    public void setCallback(PermissionCallback cb) {
        permissionCB = cb;
    }


    @Override
    public void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
        // If a key is missing, the style falls back to STYLE_NO_TITLE and the theme to 0, which
        // lets setStyle pick its default theme for that style.
        int style = getArguments().getInt(DLGSTYLE, STYLE_NO_TITLE);
        int theme = getArguments().getInt(DLGTHEME, 0);
        resultValue = getArguments().getInt(LOCRESULT, 0);
        setStyle(style, theme);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog and its window exist by then.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.dimAmount = 0.7f;
            // This adds FLAG_DIM_BEHIND to the existing window flags. The
            // 0.7 dimAmount applies only with this flag set.
            windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View dlgView = inflater.inflate(R.layout.enable_location_services, container);
        TextView tvTitle = (TextView) dlgView.findViewById(R.id.navtitle);
        tvTitle.setText(getString(R.string.enableLocationServices));

        Button btnNext = (Button) dlgView.findViewById(R.id.btn_enable);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onSuccess is reported as soon as the settings screen is launched. It does not
                // mean the user actually turned location on.
                dismiss();
                Intent locServicesIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                startActivity(locServicesIntent);
                if(permissionCB != null ) {
                    permissionCB.onSuccess();
                }
            }
        });
        IconTextView btnCancel = (IconTextView) dlgView.findViewById(R.id.cancelBtn);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(permissionCB != null ) {
                   // Cancel reports the fixed name "location services" with code -1.
                   permissionCB.onFailed("location services", -1);
                }
            }
        });

        dlgView.findViewById(R.id.navtitle);

        return dlgView;
    }
}
