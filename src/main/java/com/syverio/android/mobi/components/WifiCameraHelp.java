/*
 * Shows a full-screen help dialog built from the Wi-Fi help layout, with a fixed title and a close
 * icon that dismisses it. newInstance stores the dialog style and theme in the arguments, and
 * onCreate reads them back before any view is made. showNextEnable must be called before the view
 * is created, because the flag is read only in onCreateView. When set, a Next button is made
 * visible, and it also just dismisses. onStart dims the screen behind the dialog.
 */
package com.syverio.android.mobi.components;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.joanzapata.android.widget.IconTextView;

public class WifiCameraHelp extends DialogFragment{

    private final String TAG = WifiCameraHelp.class.getSimpleName();
    protected static final String TITLE	=	"title";
    protected static final String MSG		=	"msg";
    protected static final String POSLABEL=	"poslabel";
    protected static final String NEGLABEL=	"neglabel";
    protected static final String DLGSTYLE=	"dlgstyle";
    protected static final String DLGTHEME=	"dlgtheme";

    TextView tvTitle;

    protected boolean showNext = false; 

    /**
     * Creating the fragment through this factory supplies the arguments that onCreate requires: no
     * title, with a black full-screen no-title theme.
     */
    public static WifiCameraHelp newInstance() {
        WifiCameraHelp d = new WifiCameraHelp();

        Bundle args = new Bundle();
        args.putInt(DLGSTYLE, DialogFragment.STYLE_NO_TITLE);
        args.putInt(DLGTHEME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        d.setArguments(args);

        return d;
    }

    public void showNextEnable(boolean en){
        showNext = en;
    }
    @Override
    public void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
        // Fallbacks 1 and 0 apply only to missing keys; getArguments() itself must not be null.
        int style = getArguments().getInt(DLGSTYLE, 1);
        int theme = getArguments().getInt(DLGTHEME, 0);
        setStyle(style, theme);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is available here because onStart runs after the dialog is created.
        Window window = getDialog().getWindow();

        if(window != null){
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // With FLAG_DIM_BEHIND set, content behind the dialog is darkened by 70%.
            windowParams.dimAmount = 0.70f;
            // Adds FLAG_DIM_BEHIND to the existing window flags.
            windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View dlgView = inflater.inflate(R.layout.wifi_help_screen, container);
        TextView tvTitle = (TextView) dlgView.findViewById(R.id.navtitle);
        tvTitle.setText(getString(R.string.wifiDirectionsTitle));
        IconTextView ic = (IconTextView) dlgView.findViewById(R.id.cancelBtn);
        ic.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The Next button is shown only when enabled
        if(showNext){
            // When the flag is false, the button keeps whatever visibility the layout gives it and
            // gets no listener.
            Button btnNext = (Button) dlgView.findViewById(R.id.btnNext);
            btnNext.setVisibility(View.VISIBLE);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        dlgView.findViewById(R.id.navtitle);

        return dlgView;
    }

    /**
     * Inflates the help menu when an action mode starts. Item clicks are not handled (false), and
     * onPrepareActionMode reports no update.
     */
    public class MyActionMode implements android.view.ActionMode.Callback {
        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode,
                                           MenuItem item) {
            return false;
        }

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.wifi_help_menu, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            return false;
        }
    }

}
