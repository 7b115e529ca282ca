/*
 * Guides a user through a first photo transfer from a WiFi card and moves the screen through
 * searching, connecting, progress, complete and error states. The fragment registers itself with
 * an upload event processor for both upload and card callbacks, and it polls WiFi state while
 * broadcasting soft-AP checks until a file starts arriving. One error timer on errorHandler starts
 * at 75 s when the activity is created, is rearmed to 30 s by service events, and is cancelled by
 * finish or alt-image events or by onStop. When it fires, troubleshooting help is shown. Transfer
 * state lives in transferringFile, transferComplete, processedImage and transferStarted; the
 * start-body callback sets it and resetTransfer clears it. View updates from event callbacks are
 * posted with runOnUiThread and are guarded by getActivity().
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.IUploadEventCallbacks;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.net.APConnect;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.SyveRioMediaInfo;
import com.syverio.android.mobi.utils.ImageUtils;
import com.syverio.android.mobi.utils.UrlUnderlineRemover;
import com.todddavies.components.progressbar.ProgressWheel;

import fi.bralanor.card.receiver.ISyveRioCardEventCallbacks;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment to display the progress as images are transferred from a camera.
 * <p>
 * <b>1.</b> Searching for camera<br>
 * <b>2.</b> Connecting to camera<br>
 * <b>3.</b> Transfer progress image/progress circle<br>
 * <b>4.</b> Transfer complete showing image<br>
 * <b>5.</b> Transfer error<br>
 */
public class MobiTransferFrag extends BaseFragment implements IUploadEventCallbacks,
                                                              ISyveRioCardEventCallbacks {
    /**
     * Used as the log tag, and also passed to the upload event processor when it is created.
     */
    public static final String TAG = "MobiTransferFrag";
    /**
     * Seconds allowed before the first error screen; startErrorTimer multiplies by 1000, so 75
     * becomes a 75000 ms delay.
     */
    public static final int ERROR_TIMEOUT = 75;

    /**
     * Created in onCreateView, then enabled in onResume and disabled in onPause, so events arrive
     * only while the fragment is resumed.
     */
    private SyveRioUploadEventProcessor uploadEventProcessor;
    private TextView tvTransferState;
    private ProgressWheel progress;
    private SyveRioTextView gotoPhotosView;
    private APConnect apConnect;
    private Activity activity;
    private Context context;
    /**
     * Becomes true once a preview has been shown for the current file, and goes back to false when
     * a new body starts, so each file decodes its preview once.
     */
    private boolean processedImage=false;
    /**
     * Set by transferComplete() and cleared by resetTransfer; while it is true, start-body and
     * progress events are ignored.
     */
    private boolean transferComplete=false;
    /**
     * Set once notWhatYourLookingFor has finished the activity; it stops the soft-AP poll and
     * prevents a second finish.
     */
    private boolean done = false;
    /**
     * Holds the preview bitmap that was last shown while progress was reported.
     */
    private Bitmap exifImage;
    /**
     * Name of the file being tracked. Null means no transfer is in progress, which keeps the
     * soft-AP poll running and lets the next start-body event claim a file.
     */
    private String transferringFile;
    private ImageView rxImage;
    private TextView tvTransferStateTitle;
    private TextView tvHelpText;
    private LinearLayout helpTextLayout;
    private TextView tvCanonText;
    private TextView tvHelp;
    private TextView tvTroubleshootLink;
    /**
     * Set when the help link is tapped and cleared in onStart.
     */
    private boolean isHelpURLClicked = false;
    /**
     * Set when a file body starts and cleared by the error runnable; together with cardConnected
     * it picks the error label that is tracked.
     */
    private boolean transferStarted = false;
    private View smokescreen;
    private ImageView ivTransferComplete;

    private ViewGroup wifiDisabled;
    /**
     * Runs checkForSoftAPTask both for the first short-delay run and for the 8 s repeats.
     */
    final Handler checkForSoftAPHandler = new Handler();

    /**
     * While no transfer has started, shows the WiFi disabled notice when WiFi is off and periodically asks for a
     * check for the card's soft access point.
     */
    private final Runnable checkForSoftAPTask = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself only inside this branch, so polling stops by itself once
            // a file is being tracked or the wizard is done.
            if (transferringFile == null && !done) {
                boolean enabled =  apConnect.isEnabled();
                if (enabled) {
                    wifiDisabled.setVisibility(View.GONE);
                } else {
                    wifiDisabled.setVisibility(View.VISIBLE);
                }
                // Sent through LocalBroadcastManager, so only receivers registered in this app
                // process for this action see it.
                Intent intent = new Intent("com.syverio.android.mobi.events.MobiCheckForSoftAP");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // Repeats every 8 s; onPause removes the pending run and onResume starts a new one
                // after 10 ms.
                checkForSoftAPHandler.postDelayed(checkForSoftAPTask, 8000);
            }
        }
    };

    /**
     * Posts notWhatYourLookingFor: the Done button posts it after 1 ms, and transferComplete posts
     * it after 3000 ms in the OOBE flow.
     */
    final Handler nothingToSeeHere = new Handler();

    /**
     * Finishes the hosting activity and, in the OOBE flow, opens EFHomeActivity in its place.
     */
    private final Runnable notWhatYourLookingFor = new Runnable() {

        @Override
        public void run() {
            // done is checked and then set before finishing, so if both the Done button and the
            // delayed completion post this runnable, only the first run finishes the activity and
            // starts the home screen.
            if (!done && getActivity() != null) {
                done = true;
                activity.finish();
                if (SyveRioAndroidConstants.OOBE_FLOW) {
                    Intent intent = new Intent(context, EFHomeActivity.class);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Kept so that onPause can dismiss the WiFi prompt and drop the reference.
     */
    Dialog askDialog;

    final Handler errorHandler = new Handler();
    /**
     * Runs when the error timer expires without a newer rearm, and replaces the transfer UI with
     * troubleshooting help.
     */
    private final Runnable somethingIsWrong = new Runnable() {
        @Override
        public void run() {
            JSONObject params = new JSONObject();
            try {
                // Picks the error label. Connected and started gives "Transfer failed"; connected
                // but not started gives "Transfer failed to start"; not connected gives "AP not
                // found".
                if (cardConnected && transferStarted) {
                    params.put("Error", "Transfer failed");
                } else if (cardConnected) {
                    params.put("Error", "Transfer failed to start");
                } else {
                    params.put("Error", "AP not found");
                }
            } catch (JSONException e) {
            }
            // The analytics event is tracked even when the fragment is no longer attached; only
            // the view changes below are skipped.
            SyveRioAndroid.mixPanel.track("OOBE Transfer Problem", params);
            if (getActivity() != null) {
                // resetTransfer clears the transfer fields and sets the searching texts and camera
                // icon; the lines that follow then replace the title, subtitle and image with the
                // troubleshooting state.
                resetTransfer();

                rxImage.setImageResource(R.drawable.help_icon);
                rxImage.setVisibility(View.VISIBLE);
                tvTransferStateTitle.setText(getActivity().getResources().getString(R.string.transferResolve));
                tvTransferStateTitle.setVisibility(View.VISIBLE);
                tvTransferState.setText(getActivity().getResources().getString(R.string.transferUnsuccessful));
                tvTransferState.setVisibility(View.VISIBLE);
                tvCanonText.setText(getActivity().getResources().getString(R.string.oobeCommonMobiIssue));
                tvHelp.setVisibility(View.VISIBLE);
                tvHelpText.setVisibility(View.VISIBLE);
                tvTroubleshootLink.setVisibility(View.VISIBLE);

                // Connectivity is checked again so that a later timeout reports "AP not found" if
                // the card has dropped. Clearing transferStarted makes a later expiry without a
                // new body report "failed to start".
                if (!ConnectivityTask.isSyverioCardConnected(SyveRioAndroid.mContext)) {
                    cardConnected = false;
                }
                transferStarted = false;
            }
        }
    };

    /**
     * Set by onCardConnected; it is cleared only in the error runnable, when the connectivity
     * check no longer finds the card.
     */
    private boolean cardConnected = false;

    /**
     * Asks the user to turn WiFi on. Only the positive button acts; the negative button just
     * closes the dialog.
     */
    protected void askEnableWiFi() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(getString(R.string.wifiEnableAsk));
        dialog.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The disabled notice is hidden only when turnOnWifi reports success; if WiFi is
                // still off, the next soft-AP poll shows it again.
                if (apConnect.turnOnWifi(true)) {
                    Toast.makeText(activity, R.string.enablingWiFi, Toast.LENGTH_SHORT).show();
                    wifiDisabled.setVisibility(View.INVISIBLE);
                }
                else {
                    Log.w(TAG, "WiFi eanble failed");
                }
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        // The returned dialog is stored so that onPause can dismiss it.
        askDialog = dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the transfer layout, binds the views and help links, starts event delivery and
        // the soft-AP poll, and installs a custom action bar with a Done button.
        View view = inflater.inflate(R.layout.mobi_transfer_start, container, false);
        activity = getActivity();
        // The application context is kept for APConnect, the event processor, broadcasts and
        // storage, because it outlives the activity.
        context = activity.getApplicationContext();

        apConnect = new APConnect(context);
        tvTransferStateTitle = (TextView) view.findViewById(R.id.tv_title_msg);
        tvTransferState = (TextView) view.findViewById(R.id.tv_sub_title_msg);

        // In the OOBE flow, the ll_transfer container gets the blurred background, and its type
        // depends on which layout variant was inflated.
        if(SyveRioAndroidConstants.OOBE_FLOW){
            View llView =view.findViewById(R.id.ll_transfer);
            // A landscape tablet, or any layout where the view is a LinearLayout, takes the
            // LinearLayout cast; otherwise the view is cast to RelativeLayout. ivTransferComplete
            // is looked up only in this flow, and transferComplete uses it only under the same
            // flag.
            if((Configuration.ORIENTATION_LANDSCAPE ==activity.getResources().getConfiguration().orientation && SyveRioAndroid.isTablet()) || llView instanceof LinearLayout){
                LinearLayout ll_transfer = (LinearLayout) llView;
                ll_transfer.setBackgroundResource(R.drawable.oobe_bg_blur2);
            }else {
                RelativeLayout ll_transfer = (RelativeLayout) llView;
                ll_transfer.setBackgroundResource(R.drawable.oobe_bg_blur2);
            }
            ivTransferComplete = (ImageView) view.findViewById(R.id.iv_transfer_complete);
        }


        tvCanonText = (TextView) view.findViewById(R.id.tv_canon_text);
        tvHelpText = (TextView) view.findViewById(R.id.tv_help_text);
        tvHelp = (TextView) view.findViewById(R.id.tv_help_link);
        tvTroubleshootLink = (TextView) view.findViewById(R.id.tv_troubleshoot_link);
        rxImage = (ImageView) view.findViewById(R.id.iv_camera_icon);
        smokescreen = view.findViewById(R.id.smokescreen);
        // An alpha of 0 makes the smokescreen background fully transparent from the start.
        smokescreen.getBackground().setAlpha(0);
        gotoPhotosView = (SyveRioTextView) view.findViewById(R.id.tv_goto_photos_view);
        helpTextLayout = (LinearLayout) view.findViewById(R.id.ll_help_text);

        final TextView canonLink = (TextView) view.findViewById(R.id.tv_canon_link);
        // The anchor is built with the locale segment from getLocaleForWebUrl and rendered through
        // Html.fromHtml. LinkMovementMethod makes the anchor tappable, and stripUnderlines removes
        // the underline styling.
        final String canonHelpURL = "<a href=\'http://help.support.example/hc/"+SyveRioAndroidUtils.getLocaleForWebUrl()+"/115001120172-Canon-camera-setup-for-Syverio-Mobi-Cards"+"\'>" + getResources().getString(R.string.enableTransferCanon) + "</a>";
        canonLink.setText(Html.fromHtml(canonHelpURL));
        canonLink.setMovementMethod(LinkMovementMethod.getInstance());
        UrlUnderlineRemover mUrlUnderlineRemoverCanon = new UrlUnderlineRemover();
        mUrlUnderlineRemoverCanon.stripUnderlines(canonLink);

        // Same pattern for the troubleshooting link; this view is made visible only by the error
        // runnable.
        final String troubleShootUrl = "<a href=\'http://help.support.example/hc/"+SyveRioAndroidUtils.getLocaleForWebUrl()+"/236029428-Mobi-and-Mobi-Pro-troubleshooting-guide"+"\'>" + getResources().getString(R.string.oobeConnectionTroubleshooting) + "</a>";
        tvTroubleshootLink.setText(Html.fromHtml(troubleShootUrl));
        tvTroubleshootLink.setMovementMethod(LinkMovementMethod.getInstance());
        UrlUnderlineRemover mTroubleUrlUnderlineRemover = new UrlUnderlineRemover();
        mTroubleUrlUnderlineRemover.stripUnderlines(tvTroubleshootLink);
        // Same pattern for the support link shown in tvHelp.
        final String helpURL = "<a href=\'http://help.support.example/hc/"+SyveRioAndroidUtils.getLocaleForWebUrl()+"\'>"+ getResources().getString(R.string.oobeContactSyverioSupport) +"</a>";
        String logMsg = "OOBE help Url : "+helpURL;
        tvHelp.setText(Html.fromHtml(helpURL));
        tvHelp.setMovementMethod(LinkMovementMethod.getInstance());
        UrlUnderlineRemover mUrlUnderlineRemover = new UrlUnderlineRemover();
        mUrlUnderlineRemover.stripUnderlines(tvHelp);
        // The listener only records the tap and tracks an analytics event; opening the link is
        // left to LinkMovementMethod.
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isHelpURLClicked = true;
                SyveRioAndroid.mixPanel.track("OOBE Transfer Help",null);
            }
        });
        progress = (ProgressWheel) view.findViewById(R.id.pw_spinner);
        // The wheel spins until the first preview for a file is displayed, and stopSpinning is
        // called at that point.
        progress.spin();
        wifiDisabled = (ViewGroup) view.findViewById(R.id.vg_wifi_disabled);
        ImageButton wifiEnableBtn = (ImageButton) view.findViewById(R.id.btn_wifi_enable);
        wifiEnableBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                askEnableWiFi();
            }
        });
        // The fragment is registered both as the upload callback and as the card callback;
        // enableEvents starts delivery, and onResume calls it again.
        uploadEventProcessor = new SyveRioUploadEventProcessor(this, TAG);
        uploadEventProcessor.setCardEventCallback(this);
        uploadEventProcessor.enableEvents(context);
        // The first poll runs after 10 ms, so the WiFi notice matches the current state almost at
        // once.
        checkForSoftAPHandler.postDelayed(checkForSoftAPTask, 10);
        SyveRioAndroid.mixPanel.track("OOBE Transfer Wizard Start",null);

        this.setHasOptionsMenu(true);
        if(activity!=null){
            ActionBar mActionBar = activity.getActionBar();
            if(mActionBar!=null){
                mActionBar.setDisplayShowHomeEnabled(false);
                mActionBar.setDisplayShowTitleEnabled(false);

                LayoutInflater mInflater = LayoutInflater.from(activity);

                View mCustomView = mInflater.inflate(R.layout.action_bar_transfer_guide, null);
                SyveRioTextView doneBtn = (SyveRioTextView)mCustomView.findViewById(R.id.doneBtn);
                View dividerBar = mCustomView.findViewById(R.id.divider_bar);

                // In the OOBE flow outside debug mode, the Done button and divider are hidden,
                // which leaves the delayed finish after a completed transfer to close the wizard.
                if (SyveRioAndroidConstants.OOBE_FLOW && !SyveRioAndroid.debugMode) {
                    doneBtn.setVisibility(View.INVISIBLE);
                    dividerBar.setVisibility(View.INVISIBLE);
                }

                doneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Done writes the same preference key and static flag as transferComplete,
                        // then finishes through notWhatYourLookingFor after 1 ms.
                        SharedPreferences prefs = activity.getSharedPreferences(
                                "syverio", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("com.syverio.android.mobi.transferWizState", true);
                        edit.apply();
                        SyveRioAndroid.transferWizState=true;
                        nothingToSeeHere.postDelayed(notWhatYourLookingFor, 1);
                    }
                });
                mActionBar.setCustomView(mCustomView);
                mActionBar.setDisplayShowCustomEnabled(true);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The 75 s window for a card to connect starts here, once per activity creation. onResume
        // does not restart it, and after onStop it comes back only when a service event rearms it.
        startErrorTimer(ERROR_TIMEOUT);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The help-click flag is cleared every time the fragment becomes visible again.
        isHelpURLClicked = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        // Event delivery and the soft-AP poll stop while the fragment is paused, but the error
        // timer keeps running until onStop.
        uploadEventProcessor.disableEvents(context);
        checkForSoftAPHandler.removeCallbacks(checkForSoftAPTask);
        if (askDialog != null) {
            askDialog.dismiss();
            askDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        uploadEventProcessor.enableEvents(context);
        // Any pending run is removed before posting, so a resume never leaves two poll chains
        // running.
        checkForSoftAPHandler.removeCallbacks(checkForSoftAPTask);
        checkForSoftAPHandler.postDelayed(checkForSoftAPTask, 10);
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The error timer is cancelled here and is restarted only by a later start-body,
        // service-start or progress event.
        errorHandler.removeCallbacks(somethingIsWrong);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces any pending expiry with a new one; for example, 30 becomes a delay of 30 * 1000 =
     * 30000 ms.
     */
    private void startErrorTimer(int timeInSecs) {
        errorHandler.removeCallbacks(somethingIsWrong);
        errorHandler.postDelayed(somethingIsWrong, timeInSecs * 1000);
    }

    private void stopErrorTimer() {
        errorHandler.removeCallbacks(somethingIsWrong);
    }

    /**
     * Same as startErrorTimer. Because each service event calls it, the error shows only after 30
     * s with no events.
     */
    private void resetErrorTimer(int timeInSecs) {
        startErrorTimer(timeInSecs);
    }

    /*
     * Called when the Eye-Fi Mobi service starts; shows the connecting state.
     */
    @Override
    public void onReceiverServiceStart() {
        // The connecting text is set only while the fragment is attached, but the timer below is
        // rearmed either way.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    tvTransferState.setText(getActivity().getResources().getString(R.string.transferConnecting));
                    rxImage.setVisibility(View.INVISIBLE);
                    tvTransferStateTitle.setVisibility(View.INVISIBLE);
                }
            });
        // Gives the card 30 s after the service starts before the error state appears.
        resetErrorTimer(30);
    }

    /*
     * Called when the Eye-Fi Mobi service stops
     */
    @Override
    public void onReceiverServiceStop() {
    }

    /*
     * Called when a new upload file path is received
     */
    @Override
    public void onReceiverServiceStartUpload(RxUploadInfo rxUploadInfo) {
        // Tracking does not begin here; a file is claimed only when its body starts.
        String logMsg = "onReceiverServiceStartUpload "+rxUploadInfo.getFileName();
    }

    /*
     * Called when a new upload file path is received The upload will proceed with the body of the file being
     * transferred
     */
    @Override
    public void onReceiverServiceStartBody(RxUploadInfo rxUploadInfo) {
        String logMsg = "onReceiverServiceStartBody "+rxUploadInfo.getFileName();
        // Only the first body is claimed while no file is tracked and none has completed; later
        // files' start-body events are ignored until resetTransfer clears transferringFile.
        if (!transferComplete && transferringFile == null) {
            transferringFile = rxUploadInfo.getFileName();
            // A null file name leaves transferringFile null, so the next start-body event can
            // still claim a file.
            if (transferringFile != null) {
                SyveRioAndroid.mixPanel.track("OOBE Transfer Transferring",null);

                resetErrorTimer(30);

                /*
                 * If the entire file body does not get transferred within the timeout period force an error
                 */
                errorHandler.removeCallbacks(somethingIsWrong);
                // Sets the deadline to 30000 ms from the start of the body; each progress event
                // pushes it back by another 30 s.
                errorHandler.postDelayed(somethingIsWrong, 30000);

                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The wheel goes back to 0 degrees for the newly claimed file.
                            progress.setProgress(0);
                        }
                    });
                // Clearing processedImage lets the first progress event for this file load its
                // preview; transferStarted feeds the error label.
                processedImage = false;
                transferStarted = true;
            }
        }
    }

    /*
     * Called when the alternate image of a transfer is complete; the transfer is treated as complete
     */
    @Override
    public void onReceiverServiceAltImageComplete(final RxUploadInfo rxUploadInfo) {
        // Alt-image completion stops the timer and shows completion without checking
        // transferringFile or transferComplete.
        stopErrorTimer();
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                	if (getActivity() != null)
                		transferComplete(rxUploadInfo);
                }
            });
        }
    }

    /*
     * Called as the file is transferred from the Eye-Fi card
     */
    @Override
    public void onReceiverServiceProgressUpload(final RxUploadInfo rxUploadInfo) {
        String logMsg = "onReceiverServiceProgressUpload "+rxUploadInfo.getFileName()+" "+rxUploadInfo.getPercent()+"%";
        // Progress is handled only while a file is tracked and not yet complete. The timer is
        // rearmed before the file-name check, so progress on any file keeps the error away.
        if (!transferComplete && transferringFile != null) {
            resetErrorTimer(30);
            if (rxUploadInfo.getFileName().equals(transferringFile)) {

                // The percent is mapped onto the wheel's 360 degrees; for example, 50 gives 50 /
                // 100 * 360 = 180, and 100 gives 360.
                final int percent = rxUploadInfo.getPercent();
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	if (getActivity() != null)
                        		progress.setProgress((int) (percent / 100.0f * 360));
                        }
                    });

                // At 100 percent, completion is shown directly from the progress event, without
                // waiting for the finish-upload callback.
                if (rxUploadInfo.getPercent() == 100) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                progress.setProgress(360);
                                transferComplete(rxUploadInfo);
                            }
                        });
                }
                else {
                    /*
                     * Show the progress image of the file being transferred once
                     */
                    if (!processedImage) {
                        // The thumbnail path is preferred and the file path is the fallback; a 220
                        // x 220 bitmap is requested.
                        String thumb = rxUploadInfo.getThumbpath();
                        if (thumb == null) {
                            thumb = rxUploadInfo.getPath();
                        }
                        Bitmap bm = ImageUtils.getThumbnailBitmap(thumb, 220, 220, true);

                        // When nothing could be decoded, a bundled drawable is chosen from the
                        // encoded mime type of the same source path.
                        if (bm == null) {
                            String sourcePath;
                            if (rxUploadInfo.getThumbpath() != null) {
                                sourcePath = rxUploadInfo.getThumbpath();
                            }
                            else {
                                sourcePath = rxUploadInfo.getPath();
                            }
                            // 2 is the encoded mime type of a video
                            if (SyveRioMediaInfo.getEncodedMimeTypeFromPath(sourcePath) == 2) {
                                bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.film);
                            }
                            else {
                                bm = BitmapFactory
                                        .decodeResource(context.getResources(), R.drawable.android_palmtree_1);
                            }
                            // The fallback is scaled to the image view's width and height at this
                            // moment.
                            bm = ImageUtils.fitImageToView(bm, rxImage.getWidth(), rxImage.getHeight());
                        }
                        final Bitmap myImage = bm;
                        // The UI runnable checks getActivity() again, because the fragment may
                        // have detached before it runs.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                            	if (getActivity() != null) {
                            		rxImage.setImageBitmap(myImage);
                            		rxImage.setVisibility(View.VISIBLE);
                            		// The spinner stops once a preview is in place, and progress
                            		// is then drawn as an arc.
                            		progress.stopSpinning();
                            		tvTransferStateTitle.setVisibility(View.INVISIBLE);
                            		tvTransferState.setText(getActivity().getResources()
                            				.getString(R.string.photoTransferInProgress));
                            		helpTextLayout.setVisibility(View.INVISIBLE);
                            	}
                            }
                        });
                        // The flag is set right after posting, so later progress events for the
                        // same file skip the preview even if the runnable has not run yet.
                        processedImage = true;
                        exifImage = bm;
                    }
                }
            }
        }
    }

    /*
     * Called if the upload of a file is interrupted.
     */
    @Override
    public void onReceiverServiceInterruptedUpload(RxUploadInfo rxUploadInfo) {
        String logMsg = "onReceiverServiceInterruptedUpload "+rxUploadInfo.getFileName();
    }

    /*
     * Called when an upload finishes. A failed transfer of the current file puts the UI back to default, a
     * successful one shows the completed transfer
     */
    @Override
    public void onReceiverServiceFinishUpload(final RxUploadInfo rxUploadInfo) {
        String logMsg = "onReceiverServiceFinishUpload "+rxUploadInfo.getFileName()+" "+rxUploadInfo.getStatusCode();
        // The timer stops on every finish event, including events for other files or when no file
        // is tracked.
        stopErrorTimer();
        if (transferringFile != null && !transferComplete) {
            if (rxUploadInfo.getFileName() != null
                    && rxUploadInfo.getFileName().equals(transferringFile)) {
                logMsg = "Start to finish: "+transferringFile;
                // A non-zero status on the tracked file puts the UI back into the searching state.
                if (rxUploadInfo.getStatusCode() != 0) {
                	/* 
                	 * in case transfer fails, put the UI back to default
                	 */
                    resetTransfer();
                }
            }
            // This status test sits outside the file-name check, so while any file is tracked, a
            // finish with status 0 for any file name calls transferComplete with that upload's
            // info.
            if (rxUploadInfo.getStatusCode() == 0) {
                Activity currentActivity = getActivity();
                if (currentActivity != null) {
                    currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                        	if (getActivity() != null)
                        		transferComplete(rxUploadInfo);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the tracking fields and restores the searching texts and camera icon. All of this
     * happens inside a runnable posted to the UI thread.
     */
    public void resetTransfer() {
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The fields are cleared even if the fragment has detached by the time the
                    // runnable runs; only the view updates sit behind the inner check.
                    transferringFile = null;
                    transferComplete = false;
                    if (getActivity() != null) {
                    	tvTransferStateTitle.setText(getActivity().getResources().getString(R.string.takeSomePhotos));
                    	tvTransferState.setText(getActivity().getResources().getString(R.string.transferSearching));
                    	rxImage.setImageResource(R.drawable.camera_icon);
                    	rxImage.setVisibility(View.VISIBLE);
                    	tvTransferState.setVisibility(View.VISIBLE);

                    }
                }
            });
        }
    }

    
    
    /* 
     * on transfer complete we mark the transfer wizard as done, show the completed state and a thumbnail of the
     * image that was transferred
     */
    public void transferComplete(final RxUploadInfo rxUploadInfo) {
        // Stores the wizard-done flag under the same key the Done button uses, and mirrors it in
        // SyveRioAndroid.transferWizState.
        SharedPreferences prefs = activity.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("com.syverio.android.mobi.transferWizState", true);
        edit.apply();
        SyveRioAndroid.transferWizState=true;

        // Set before the UI updates, so start-body and progress events that arrive later are
        // ignored.
        transferComplete = true;
        String path = null;
        
        SyveRioStorage st = SyveRioStorage.getInstance(context);
        if (getActivity() != null) {
            tvTransferState.setText(getActivity().getResources().getString(R.string.transferComplete));
            tvTransferStateTitle.setVisibility(View.INVISIBLE);
            gotoPhotosView.setVisibility(View.VISIBLE);
            // ivTransferComplete was bound only under this flag in onCreateView.
            if(SyveRioAndroidConstants.OOBE_FLOW){
                ivTransferComplete.setVisibility(View.VISIBLE);
                SyveRioAndroid.firstTimeLoginNewOOBE=true;
            }

            helpTextLayout.setVisibility(View.INVISIBLE);
            // The wheel is drawn as a full circle whether the completion came from progress,
            // finish or alt-image.
            progress.setProgress(360);
        }

        String sig = null;

        // The received file is expected in the storage media directory under the same file name.
        path = st.getMediaDir() + "/" + rxUploadInfo.getFileName();
        String logMsg = "transferComplete: "+path;

        // The item is looked up by file id first. Only when that fails and the file exists on disk
        // is a signature computed and used for a second lookup.
        MediaItem item = SyveRioAndroid.getMediaLibrary().getMediaItem(rxUploadInfo.getFileId());

    	if (item == null && new File(path).exists()) {

    		try {
    			// If computing the signature fails, sig stays null and no thumbnail is loaded.
    			sig = MediaFileInfo.computeFileSignature(path, 262144L);
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}

    	if (item != null || sig != null) {
    		if(item==null){
   				item = SyveRioAndroid.getMediaLibrary().getMediaItem(sig);
    		}
    		if (item != null) {
    			String file = item.getThumbnailFile();
		    	logMsg = "Get thumbnail: "+file;
    			// The thumbnail is loaded within 300 dp bounds and then cropped to a square whose
    			// side is the smallest of width, height and 190 dp. For example, a 600 x 400
    			// bitmap with a 285 px crop size gives 285, and a 200 x 150 bitmap gives 150.
    			if (file != null && new File(file).exists()) {
    				try {
    					BitmapFactory.Options bfo = new BitmapFactory.Options();
    					Bitmap bm = ImageUtils.createOrGetBitmap(new File(file), bfo, 0, 
                                SyveRioAndroid.convertDipsToPixels(300), SyveRioAndroid.convertDipsToPixels(300));
                    	if (bm != null) {
	                    	int cropSize = SyveRioAndroid
	                    			.convertDipsToPixels(190);
	                    	int sizeInPixelsW = Math.min(bm.getWidth(), cropSize);
	                    	int sizeInPixelsH = Math.min(bm.getHeight(), cropSize);
	                    	int sizeInPixels = Math.min(sizeInPixelsW, sizeInPixelsH);
	                    	//	This will produce a bitmap object that is "width" x "width"
	                    	bm = ImageUtils.crop("MobiTransferFrag:crop", bm, sizeInPixels,
	                    			sizeInPixels);
                    		rxImage.setImageBitmap(bm);
                    	}
                    	else {
                    		Log.e(TAG, "No hires thumb to display");
                    	}
    	            } 
    	    		catch (Throwable e) {
    	                e.printStackTrace();
    	                Log.e(TAG, "Get thumb failed");
    	            }
    			}
    		}
    	}
        SyveRioAndroid.mixPanel.track("OOBE Transfer Complete",null);

        // In the OOBE flow the wizard closes 3 s after completion; the done flag keeps it from
        // closing twice.
        if(SyveRioAndroidConstants.OOBE_FLOW)
            nothingToSeeHere.postDelayed(notWhatYourLookingFor, 3000);
    }

    /*
     * Called when the entire transfer session is completed
     */
    @Override
    public void onReceiverServiceUploadSessionComplete() {
        // The end of a session resets the UI to searching, which also replaces a completed
        // transfer's thumbnail with the camera icon.
        resetTransfer();
    }

    @Override
    public void onReceiverServiceError() {
        // A service error resets the UI in the same way, without showing the troubleshooting
        // state.
        resetTransfer();
    }

    /**
     * Card availability is not acted on here; whether the card is connected is taken only from
     * onCardConnected.
     */
    @Override
    public void onCardAvailable(int noofAPs, String networkName) {
    }

    @Override
    public void onCardGone() {
    }

    @Override
    public void onMediaQueued() {
    }

    /**
     * The uploader callbacks have empty bodies; this screen reacts only to the receiver service
     * and card-connected events.
     */
    @Override
    public void onUploaderServiceStart() {
    }

    @Override
    public void onUploaderServiceStop() {
    }

    @Override
    public void onUploaderServiceStartUpload(RxUploadInfo rxInfo) {
    }

    @Override
    public void onUploaderServiceProgressUpload(RxUploadInfo rxUploadInfo) {
    }

    @Override
    public void onUploaderServiceInterruptedUpload(RxUploadInfo rxUploadInfo) {
    }

    @Override
    public void onUploaderServiceFinishUpload(RxUploadInfo rxUploadInfo) {
    }

    @Override
    public void onUploaderServiceUploadSessionComplete(int code) {
    }

    @Override
    public void onUploaderServiceUploadSessionStart(int totalItems) {
    }

    @Override
    public void onUploaderServiceError() {
    }

    // Card callbacks
    @Override
    public void onCardConnected() {
        // cardConnected now selects the "Transfer failed" labels in the error runnable, until a
        // failed connectivity check there clears it.
        SyveRioAndroid.mixPanel.track("OOBE Transfer Connected To Card",null);
        cardConnected = true;
    }

    /**
     * Disconnection is not handled here; the error runnable checks connectivity again itself.
     */
    @Override
    public void onCardDisconnected() {
    }

    @Override
    public void onCardSearching() {
    }

    @Override
    public void onCardConnecting() {
    }

}
