/*
 * Inflates a test page, registers itself as click handler for up to four buttons, and manages one
 * progress dialog. Every show call dismisses any dialog still held before opening another, so
 * mWaitDialog holds at most one.
 */
package com.syverio.android.mobi.tileviewer;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.CenteredProgressDialog;

public class TestPageFragment extends Fragment implements View.OnClickListener {
    private static final String POS = "pos";
    private static final String TAG = "TestPageFragment";
    protected CenteredProgressDialog mWaitDialog;

    /**
     * The position goes into the arguments Bundle, which Fragment keeps when the framework
     * recreates the fragment.
     */
    public static TestPageFragment newInstance(int position) {
        Log.v(TAG, "newInstance() pos=" + position);
        TestPageFragment frag = new TestPageFragment();
        Bundle args = new Bundle();
        args.putInt(POS, position);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getting argument
        Bundle args = getArguments();

        View menuPageLayout;
        // Inflating with a null parent means the root's XML layout params are not resolved against
        // the container.
        menuPageLayout = inflater.inflate(R.layout.test_page_frag_layout, null);
        initUI(menuPageLayout);
        return menuPageLayout;
    }

    @Override
    public void onClick(View view) {
        // The clicked id is only logged; no button has an action yet.
        int menuBtnId = view.getId();
        Log.v(TAG, "onClick() menuBtn:" + menuBtnId);


    }

    private void initUI(View layout) {
        final int btnAry[] = {R.id.testBtn1,
                R.id.testBtn2,
                R.id.testBtn3,
                R.id.testBtn4};
        for ( int i = 0; i < btnAry.length; i++ ) {
            View btn = layout.findViewById(btnAry[i]);
            // Ids missing from the inflated layout are skipped instead of failing.
            if ( btn != null ) {
                btn.setOnClickListener(this);
            }
        }

    }

    public void showWaitDialog() {
        showWaitDialog(false);
    }

    /**
     * Without an attached activity, getActivity returns null and no dialog is shown, though any
     * previous one is still dismissed.
     */
    public void showWaitDialog(boolean cancelable) {
        dismissWaitDialog();

        if (getActivity() != null) {
            Log.i(TAG, "showWaitDialog()... getActivity()=" + getActivity());
            mWaitDialog = CenteredProgressDialog.show(getActivity(), null, null, true, cancelable);
        }
    }

    /**
     * Shows a message and is never cancelable, unlike the boolean overload.
     */
    public void showWaitDialog(String message) {
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
        if (getActivity() != null) {
            mWaitDialog = CenteredProgressDialog.show(getActivity(), null, message, true, false);
        }
    }

    /**
     * Returns true only when a dialog was actually showing and got dismissed.
     */
    public boolean dismissWaitDialog() {
        boolean retVal = false;

        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
            retVal = true;
        }
        return retVal;
    }
}
