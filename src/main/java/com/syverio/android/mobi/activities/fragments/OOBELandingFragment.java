/*
 * Shows the landing screen with three entry points: login, get started and activate card. Each one
 * hands a start action to the host activity through the IOOBECallbacks captured in onAttach.
 * onCreateView inflates the layout and wires the buttons through initView. The login path first
 * checks connectivity and shows a no-network dialog instead of continuing when offline. If that
 * dialog is open when state is saved, onSaveInstanceState closes it and records a flag, and
 * onCreateView reopens it after recreation.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.OOBEActivity;
import com.syverio.android.mobi.domain.NetworkStatusDialog;
import com.syverio.android.mobi.utils.IOOBECallbacks;

import java.util.Timer;

public class OOBELandingFragment extends BaseFragment {
	private static int NUM_PAGES = 4;

	public static final String TAG = "OOBELandingFragment";
	private ImageView ivBg;
	private Button mbtnLogin = null;
	private Button mbtnGetStarted;
	private IOOBECallbacks mOOBECallbacks;
	private TextView mbtnActivateMobiCard;

	private NetworkStatusDialog mNetworkStatus;
	/**
	 * Bundle key for the flag that a no-network dialog was open at save time; written in
	 * onSaveInstanceState and read back in onCreateView.
	 */
	private static String NETWORK_DIALOG_SHOWN = "networkDialogShown";

	public OOBELandingFragment() {
	}

	private int currentPage = 0;
	Activity activity;
	View view;
	private Timer swipeTimer;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout.
		view = inflater.inflate(R.layout.oobe_landing_frag,
				container, false);
		activity = getActivity();
		// initView looks up widgets through the view field, so the layout must be inflated and
		// assigned above before this call.
		initView();

		// Reopens the dialog that onSaveInstanceState closed; a missing key reads as false, so a
		// fresh start shows nothing.
		if (savedInstanceState != null) {
			boolean networkDialog = savedInstanceState
					.getBoolean(NETWORK_DIALOG_SHOWN);
			if (networkDialog) {
				showNoNetworkDialog();
			}
		}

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
			// A host that does not implement IOOBECallbacks fails here at attach time rather than
			// later on a button click.
			mOOBECallbacks = (IOOBECallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement OnLoginSelectedListener or OnCreateAccountListener");
		}

	}

	public void initView() {
		mbtnActivateMobiCard = (TextView) view.findViewById(R.id.wificard_label);
		mbtnLogin = (Button) view.findViewById(R.id.btn_login);
		ivBg = (ImageView) view.findViewById(R.id.iv_bg);

		mbtnGetStarted = (Button) view.findViewById(R.id.btn_get_started);
		// Listeners are attached only while the fragment has an activity; otherwise the buttons
		// stay inert.
		if (getActivity() != null) {
			mbtnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The login action goes ahead only when a connection is reported; when
					// offline, isNetworkAvailable has already shown the dialog and the click does
					// nothing more.
					boolean eulaPassAutoLogin = isNetworkAvailable();
					if (eulaPassAutoLogin) {
						mOOBECallbacks
								.oobePhotoPermissions(OOBEActivity.StartAction.LOGIN);
					}
				}
			});

			// Unlike login, this action and the card action call back without a network check.
			mbtnGetStarted.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOOBECallbacks
							.oobePhotoPermissions(OOBEActivity.StartAction.GET_STARTED);
				}
			});

			mbtnActivateMobiCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOOBECallbacks
							.oobePhotoPermissions(OOBEActivity.StartAction.ACTIVATE_CARD);
				}
			});
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels any running timer and drops the reference so the timer thread does not continue
		// while the screen is paused.
		if (swipeTimer != null) {
			swipeTimer.cancel(); // Terminate the timer thread
			swipeTimer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		currentPage = 0;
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
	 * Creates a fresh NetworkStatusDialog on each call and keeps it in mNetworkStatus so
	 * onSaveInstanceState can find an open dialog; returns false both when offline and when
	 * detached.
	 */
	private boolean isNetworkAvailable() {
		if (getActivity() != null) {
			mNetworkStatus = new NetworkStatusDialog(getActivity());
			boolean networkAvailable = mNetworkStatus.isNetworkConnected();
			if (networkAvailable == false) {
				// no network
				showNoNetworkDialog();
			} else {
				return true;
			}
		}
		return false;
	}

	private void showNoNetworkDialog() {
		// Overwrites the tracked helper, so onSaveInstanceState only ever checks the most recently
		// created dialog.
		mNetworkStatus = new NetworkStatusDialog(getActivity());
		mNetworkStatus
				.handleNoNetworkDialog(1);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The dialog is closed and flagged only if a helper exists and is showing; in every other
		// case no flag is written.
		if (mNetworkStatus != null) {
			if (mNetworkStatus.isNetworkDialogShowing()) {
				mNetworkStatus.closeNetworkDialog();
				savedInstanceState.putBoolean(NETWORK_DIALOG_SHOWN, true);
			}
		}

		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Returns true only when the attached activity's configuration is landscape, and false when
	 * there is no activity.
	 */
	private boolean isLandscape() {
		boolean landscape = false;
		String str= " is landscape : "+activity.getResources().getConfiguration().orientation;
		Activity activity = getActivity();
		if (activity != null) {
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				landscape = true;
			}
		}
		return landscape;
	}
}
