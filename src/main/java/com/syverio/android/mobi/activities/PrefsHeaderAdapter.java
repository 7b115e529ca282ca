/*
 * Builds the rows of an Android preference-header list and wires the controls inside them. getView
 * inflates a category layout for headers whose id is -1 and an item layout for every other header,
 * then fills switches, summaries and an import-from-gallery panel from the "syverio"
 * SharedPreferences, the current media-library user and an optional Device. The gallery panel is a
 * small state machine driven by the stored int "importAllSharedPref": the import button handler
 * and startImportAll write it, and the hosting context is cast to SettingsImportsActivity to
 * start, pause or resume the import task. Several view fields keep the views of the most recently
 * built row, and importAllCheck and startImportAll read them later, so the gallery row must have
 * been built before either is called. importAll and isEnabled together disable one chosen list
 * position while an import runs.
 */
package com.syverio.android.mobi.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceActivity.Header;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.dao.IFirmwareDao;
import com.syverio.android.mobi.dao.sql.SqlFirmwareDao;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.domain.Firmware;
import com.syverio.android.mobi.domain.ImportAllDialogAllowImportsFromGallery;
import com.syverio.android.mobi.domain.ImportAllDialogUploadViaCellular;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import fi.bralanor.api.domain.User;
import fi.bralanor.commons.media.MediaLibrary;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rows that read mDevice without a null check (hiresTransfer, proOTAEnable) need an adapter made
 * with the three-argument constructor; with the two-argument one mDevice stays null.
 */
public class PrefsHeaderAdapter extends ArrayAdapter<Header> {

	/**
	 * Values returned by getHeaderType and switched on in getView; only these two types exist.
	 */
	static final int HEADER_TYPE_CATEGORY = 0;
	static final int HEADER_TYPE_NORMAL = 1;
	Bundle bundle = null;
	private static final String TAG = "PrefsHeaderAdapter";
	/**
	 * Position that isEnabled reports as disabled while mIsImportAll is true; set by importAll.
	 */
	private int mPosition;
	/**
	 * Set by importAll, and also forced to true by getView when the stored import state is running
	 * (1) or paused (2).
	 */
	private boolean mIsImportAll ;
	/**
	 * Assigned in getView only for switch-carrying headers and in importAllCheck; startImportAll
	 * uses it without reassigning, so one of those must have run first.
	 */
	SharedPreferences prefs = null;
	/**
	 * Snapshot of "importAllSharedPref" taken when the gallery row is built; the button handler
	 * switches on this snapshot, not on a fresh read of the preferences.
	 */
	int importAllPrefStatus = 0;
	int mTotalFilesImported = 0;
	/**
	 * Static, so it is shared by all adapters; nothing in this class sets it back to null, so
	 * showUplaodViaCellularDialog creates and shows a dialog only while it is null.
	 */
	public static ImportAllDialogUploadViaCellular importAllDialogUploadViaCellular ;
	Button btnStartImport;

	Context mContext;
	Device mDevice;
	User user;
	TextView tvProgress = null;
	TextView summary = null;
	TextView cardSummary = null;
	/**
	 * Replaced on every getView call because convertView is never reused; each call inflates a
	 * fresh layout.
	 */
	private View view = null;
	ProgressBar progressBar;
	LinearLayout llImportGallery;
	LinearLayout llImportGalleryProgress;
	TextView importTips;

	private LayoutInflater mInflater;
	/**
	 * Passes 0 as the layout resource because getView inflates its own layouts instead of using
	 * ArrayAdapter's default view.
	 */
	public PrefsHeaderAdapter(Context context, List<Header> objects) {
		super(context, 0, objects);
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public PrefsHeaderAdapter(Context context, List<Header> objects, Device dev) {
		super(context, 0, objects);
		mContext = context;
		mDevice = dev;
		mInflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Records which position to disable and whether to do so; it does not refresh the list, so the
	 * change shows on the next getView or isEnabled call.
	 */
	public void importAll(boolean isImportAll, int position) {
		mIsImportAll = isImportAll;
		mPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Header header = getItem(position);
		// A header id of -1 selects the category layout; any other id selects the item layout.
		int headerType = getHeaderType(header);

		switch (headerType) {
		case HEADER_TYPE_CATEGORY:
			view = mInflater.inflate(R.layout.preference_category_header, parent, false);

			final TextView categoryView = (TextView)view.findViewById(android.R.id.title);
			categoryView.setText(header.getTitle(getContext().getResources()));
			break;

		case HEADER_TYPE_NORMAL:
			view = mInflater.inflate(R.layout.preference_header_item, parent, false);

			final ImageView iconView = (ImageView)view.findViewById(android.R.id.icon);

			// For each normal row, title, summary, card summary and the gallery controls are
			// looked up in the same inflated layout; the summary, cardSummary, importTips,
			// progressBar and tvProgress fields now point at this row's views.
			iconView.setImageResource(header.iconRes);
			final TextView titleView = (TextView)view.findViewById(android.R.id.title);

			titleView.setText(header.getTitle(getContext().getResources()));
			summary = (TextView)view.findViewById(android.R.id.summary);
			cardSummary = (TextView) view.findViewById(R.id.cardSummary);
			FrameLayout flListViewItem = (FrameLayout)view.findViewById(R.id.flListItem);
			LinearLayout prefImportLayout=(LinearLayout)view.findViewById(R.id.pref_import_layout);
			importTips =(TextView) view.findViewById(R.id.import_gallery_tips);
			TextView tvImportTextViewBullets1 = (TextView)view.findViewById(R.id.tv_import_text_bullets1);
			TextView tvImportTextViewBullets2 = (TextView)view.findViewById(R.id.tv_import_text_bullets2);
			TextView tvImportTextViewBullets3= (TextView)view.findViewById(R.id.tv_import_text_bullets3);
			progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
			tvProgress = (TextView)view.findViewById(R.id.tvProgressText);


			// The user is loaded only when registered; otherwise the field keeps whatever an
			// earlier call stored, null at first, and the name, email and membership rows skip
			// filling their text while it is null.
			if(!SyveRioAndroid.unregistered) {
				MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
				user = mediaLib.getUser() ;
			}

			// A local bundle, separate from the field of the same name; it carries the switch
			// state into header.extras below.
			Bundle bundle = new Bundle();
			// headers that carry a switch
			if (header.id == 2131821966L || header.id == 2131821979L || header.id == 2131821991L
					|| header.id == 2131821967L || header.id == 2131821989L || header.id == 2131821984L
					|| header.id == 2131821980L || header.id == 2131821981L || header.id == 2131821982L
					|| header.id == 2131821983L || header.id == 2131821974L) {
				// The switch exists in every item layout but is made visible only for the ids
				// listed above.
				final 	Switch  mSwitch = (Switch)view.findViewById(R.id.checkPref);
				// Uses the same "syverio" file that importAllCheck reads.
				prefs = mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
				mSwitch.setVisibility(View.VISIBLE);


				// header.id is a long while R.id values are ints, so it is narrowed to match the
				// case labels.
				switch((int)header.id) {
				case R.id.prefWifi:
					// When the key was never stored, the default comes from
					// SyveRioAndroid.locale_specific, so a true default shows the switch
					// unchecked.
					boolean bVal = prefs.getBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", SyveRioAndroid.locale_specific) ;

					// This setting is inverted 
					//
					//   ENABLE_WIFI_ONLY -> prefWifi
					mSwitch.setChecked ( !bVal);
					break;
					
				case R.id.prefSlideView:
					summary.setVisibility(View.VISIBLE);
					summary.setTextSize(TypedValue.COMPLEX_UNIT_PX,  mContext.getResources().getDimension(R.dimen.text_size_small));
					summary.setText(mContext.getResources().getString(R.string.prefSlideViewSummary));
					bVal = prefs.getBoolean("enable_trade_show_mode", false) ;
					mSwitch.setChecked( bVal );
					break;
					
				case R.id.prefAppGuidance:
					// In-app guidance defaults to on when the key is absent.
					bVal = prefs.getBoolean("com.syverio.android.mobi.ENABLE_In_App_Guidance",true);
					mSwitch.setChecked( bVal );
					break;
					
				case R.id.hiresTransfer:
					// The hires summary is shown only for a camera device whose make equals the
					// specific make constant from CameraNames; INVISIBLE rather than GONE keeps
					// the row height the same for every device.
					if (mDevice.getType().longValue() == Device.CAMERA_DEVICE) {
						CameraType ct = mDevice.getCameraType();
						if (ct != null && ct.cameraMake() == CameraNames.CAMERA_MAKE_GOPRO) {
							// show summary for hires transfer
							summary.setVisibility(View.VISIBLE);
						} else {
							summary.setVisibility(View.INVISIBLE);
						}
					} else {
						summary.setVisibility(View.INVISIBLE);
					}
					summary.setTextSize(TypedValue.COMPLEX_UNIT_PX,  mContext.getResources().getDimension(R.dimen.text_size_small));
					summary.setText(getContext().getResources().getString(R.string.prefHiresTransferSummary));
					// The switch mirrors the device's own setting, not a stored preference.
					mSwitch.setChecked( mDevice.transferHiresEnabled() );
					break;

				case R.id.prefPauseUploads:
					summary.setVisibility(View.VISIBLE);
					summary.setTextSize(TypedValue.COMPLEX_UNIT_PX,  mContext.getResources().getDimension(R.dimen.text_size_small));
					summary.setText(getContext().getResources().getString(R.string.prefPauseUploadsSummary));

					bVal = prefs.getBoolean("com.syverio.android.mobi.ENABLE_PAUSE_ALL", false) ;
					mSwitch.setChecked( bVal );

					// When the stored flag is true, building this row calls startUploads, which
					// starts the media service and broadcasts the start event on every render.
					if ( bVal )
					{
						startUploads();
					}
					break;

				case R.id.prefAllowImports:
					summary.setVisibility(View.VISIBLE);
					summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_small));
					summary.setText(getContext().getResources().getString(R.string.prefAllowImportsSummary));
					mSwitch.setChecked(prefs.getBoolean("com.syverio.android.mobi.ENABLE_PHONE_CAMERA_IMPORT", true));
					// While an import-all runs, a colored foreground is laid over the row and the
					// title, summary and switch are disabled so the setting cannot be changed
					// mid-import.
					if(mIsImportAll )
					{
						int color = mContext.getResources().getColor(R.color.import_all_disable);
						flListViewItem.setForeground(new ColorDrawable(color));
						titleView.setEnabled(false);
						summary.setEnabled(false);
						mSwitch.setEnabled(false);
					}
					break;

				case R.id.prefAllowImportVideo:
					summary.setVisibility(View.VISIBLE);
					summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_small));
					summary.setText(getContext().getResources().getString(R.string.prefAllowImportVideoSummary));
					// The video switch shows its own stored value (default true) but is enabled
					// only while photo import ("ENABLE_PHONE_CAMERA_IMPORT", default true) is on.
					bVal = prefs.getBoolean("com.syverio.android.mobi.ENABLE_PHONE_CAMERA_IMPORT", true) ;
					mSwitch.setChecked( prefs.getBoolean("com.syverio.android.mobi.ENABLE_PHONE_CAMERA_IMPORT_VIDEO",true));
					if(bVal){
						mSwitch.setEnabled(true);
						summary.setEnabled(true);
						titleView.setEnabled(true);
					}
					else {
						mSwitch.setEnabled(false);
						summary.setEnabled(false);
						titleView.setEnabled(false);
					}
					break;

				case R.id.prefImportFromGallery:
					// The gallery row replaces its switch with the import panel; the start button
					// stays hidden unless a state below shows it, so states 4 and 5 never show it.
					mSwitch.setVisibility(View.GONE);
					prefImportLayout.setVisibility(View.VISIBLE);
					llImportGallery = (LinearLayout)view.findViewById(R.id.ll_import_gallery);
					llImportGalleryProgress = (LinearLayout)view.findViewById(R.id.ll_import_gallery_progress);
					btnStartImport  = (Button)view.findViewById(R.id.btnStartImport);
					btnStartImport.setVisibility(View.GONE);
					((SettingsImportsActivity)mContext).initImportTask(progressBar,tvProgress,btnStartImport);
					importAllPrefStatus = prefs.getInt("importAllSharedPref", 0);
					boolean importAllFromGalleryDone = prefs.getBoolean("importAllFromGalleryDone", false);

					/**
					 * on china phones and tablets import from gallery and all its parameters are disabled
					 * so will show only the number of uploaded photos to the app
					 **/
					if((Locale.getDefault().equals(Locale.CHINA) || SyveRioAndroid.unregistered) && importAllFromGalleryDone)
					{
						int totalFilesImportedToAppServerlessAsyncTask = prefs.getInt("importAllTotalNumberOfFilesImportedServerless", 0);
						llImportGalleryProgress.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						String importallToAppCompleteString = String.format(
								mContext.getResources().getString(R.string.importedToAppText),
								totalFilesImportedToAppServerlessAsyncTask);
						tvProgress.setText(importallToAppCompleteString);
					}
					else{
						switch(importAllPrefStatus){
						// Going by the button labels, 1 means running, 2 paused, 3 failed, 4
						// finished with a count and date, and 5 finished with a serverless count;
						// 0 and any other value fall here and offer to start.
						default:
							btnStartImport.setVisibility(View.VISIBLE);
							btnStartImport.setText(mContext.getResources().getString(R.string.importAllStart));
							importAllShowUI();
							break;
						case 1:
							btnStartImport.setVisibility(View.VISIBLE);
							btnStartImport.setText(mContext.getResources().getString(R.string.importAllPause));
							llImportGalleryProgress.setVisibility(View.VISIBLE);

							// Both counts must be positive, which avoids dividing by zero; integer
							// arithmetic gives a whole percent, e.g. 30 processed of 120 gives
							// 3000/120 = 25.
							if(SettingsImportsActivity.mFilesProcessed > 0 && SettingsImportsActivity.mTotalFiles > 0 ) {
								progressBar.setProgress(SettingsImportsActivity.mFilesProcessed*100/SettingsImportsActivity.mTotalFiles);
								String importingString = String.format(
										mContext.getResources().getString(R.string.importingText),
										SettingsImportsActivity.mFilesProcessed, SettingsImportsActivity.mTotalFiles);
								tvProgress.setText(importingString);
							}
							// Setting this makes isEnabled disable mPosition, and the
							// allow-imports row is dimmed when it is built after this one.
							mIsImportAll = true;
							importAllHideUI();
							break;
						case 2:
							btnStartImport.setVisibility(View.VISIBLE);
							btnStartImport.setText(mContext.getResources().getString(R.string.importAllResume));

							mIsImportAll = true;
							importAllHideUI();
							if(SettingsImportsActivity.mFilesProcessed > 0 && SettingsImportsActivity.mTotalFiles > 0 ) {
								progressBar.setProgress(SettingsImportsActivity.mFilesProcessed*100/SettingsImportsActivity.mTotalFiles);
							}
							tvProgress.setText(mContext.getResources().getString(R.string.importingTextResume));
							break;
						case 3:
							btnStartImport.setVisibility(View.VISIBLE);
							btnStartImport.setText(mContext.getResources().getString(R.string.importAllTryAgain));
							llImportGalleryProgress.setVisibility(View.VISIBLE);
							// The error state shows the retry button and message but keeps the
							// tips and summary, because importAllHideUI is not called here.
							tvProgress.setText(mContext.getResources().getString(R.string.importingTextError));
							break;
						case 4:
							mTotalFilesImported = prefs.getInt("importAllTotalNumberOfFilesImported", 0);
							String dateString = prefs.getString("importAllDate", "");
							// The count defaults to 0, so this branch runs unless a negative count
							// was stored; a missing date is formatted as an empty string.
							if(mTotalFilesImported >= 0){
								String importallCompletedString = String.format(
										mContext.getResources().getString(R.string.importedText),
										mTotalFilesImported,dateString);
								tvProgress.setText(importallCompletedString);
							}
							llImportGalleryProgress.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
							importAllHideUI();
							break;

						case 5:
							int totalFilesImportedToApp = prefs.getInt("importAllTotalNumberOfFilesImportedServerless", 0);
							llImportGalleryProgress.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
							String importallToAppCompleteString = String.format(
									mContext.getResources().getString(R.string.importedToAppText),
									totalFilesImportedToApp);
							tvProgress.setText(importallToAppCompleteString);
							break;
						}
					}

					// Toggles the expanded tips panel; the three bulleted strings are rebuilt each
					// time it opens, and closing only hides the panel and restores the link text.
					importTips.setOnClickListener(new View.OnClickListener() {		

						@Override
						public void onClick(View arg0) {
							if (llImportGallery.getVisibility() != View.VISIBLE) {
								llImportGallery.setVisibility(View.VISIBLE);
								importTips.setText(mContext.getResources().getString(R.string.prefImportFromGalleryCloseTips));
								String prefImportFromGallerySummarySubtext1 = mContext.getResources().getString(R.string.prefImportFromGallerySummarySubtext1);
								String prefImportFromGallerySummarySubtext2 = mContext.getResources().getString(R.string.prefImportFromGallerySummarySubtext2);
								String prefImportFromGallerySummarySubtext3 = mContext.getResources().getString(R.string.prefImportFromGallerySummarySubtext3);
								tvImportTextViewBullets1.setText(getSpannableString(prefImportFromGallerySummarySubtext1));
								tvImportTextViewBullets2.setText(getSpannableString(prefImportFromGallerySummarySubtext2));
								tvImportTextViewBullets3.setText(getSpannableString(prefImportFromGallerySummarySubtext3));
							} else {
								llImportGallery.setVisibility(View.GONE);
								importTips.setText(mContext.getResources().getString(R.string.prefImportFromGalleryTips));
							}
						}
					});

					btnStartImport.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {	
							// The handler acts on the status captured when the row was built; it
							// stores the new status but does not update importAllPrefStatus, so
							// until getView runs again a second tap repeats the same action.
							SharedPreferences.Editor editor = prefs.edit();					
							switch (importAllPrefStatus) {
							default:
								// Status 0 or an unknown value starts through importAllCheck,
								// which may show a dialog instead of starting.
								importAllCheck();
								break;
							case 1:		
								((SettingsImportsActivity)mContext).onPauseImportTask();
								editor.putInt("importAllSharedPref", 2);
								break;
							case 2:
								((SettingsImportsActivity)mContext).onResumeImportTask();
								editor.putInt("importAllSharedPref", 1);
								break;
							case 3:
								((SettingsImportsActivity)mContext).onResumeImportTask();
								editor.putInt("importAllSharedPref", 1);
								break;
							}
							// commit writes synchronously; in the default case the editor has no
							// changes, since importAllCheck and startImportAll use their own
							// editor.
							editor.commit();
						}
					});

					break;

				case R.id.prefEnableRaw:
					mSwitch.setChecked( prefs.getBoolean("com.syverio.android.mobi.ENABLE_Receive_Raw", false) );
					break;
				case R.id.proOTAEnable :
					if ( mDevice.getType().longValue() == Device.CAMERA_DEVICE) {
						// The OTA summary is hidden for camera devices and shown for every other
						// device type.
						summary.setVisibility(View.INVISIBLE);
					} else {
						summary.setVisibility(View.VISIBLE);						
					}
					summary.setTextSize(TypedValue.COMPLEX_UNIT_PX,  mContext.getResources().getDimension(R.dimen.text_size_small));
					summary.setText(getContext().getResources().getString(R.string.SettingsOTAText));
					mSwitch.setChecked(doAllowOTA(mDevice));
					break;
				default:
					break;							
				}
				// Every switch row publishes its final checked state under "prefCheck" in the
				// header extras, where code reading the header can find it.
				bundle.putBoolean("prefCheck", mSwitch.isChecked());
				header.extras=bundle;
			}
			// This second switch runs for every normal row, including switch rows, which fall
			// through to the default.
			switch((int)header.id) {
			case R.id.prefAppDeveloper:	
				// The developer row is hidden whenever SettingsPrefActivity.developerCount is
				// nonzero.
				if( SettingsPrefActivity.developerCount !=0 )
					view.setVisibility(View.GONE);
				break;
			case R.id.prefNameEdit:
				summary.setVisibility(View.VISIBLE);
				summary.setTextColor(getContext().getResources().getColor(
						R.color.keenai_teal_lt));
				if(user!=null)
					summary.setText(user.getName());
				break;
			case R.id.prefEmailChange:
				summary.setVisibility(View.VISIBLE);
				summary.setTextColor(getContext().getResources().getColor(
						R.color.keenai_teal_lt));
				if(user!=null)
					summary.setText(user.getEmail() );
				break;
			case R.id.prefMembership:
				summary.setVisibility(View.VISIBLE);

				if(user != null){
					//Check the user's premium status	


					if (user.getPremiumExpires()!=0) {
						// getPremiumExpires is in seconds, so it is scaled to milliseconds before
						// comparing with currentTimeMillis; e.g. 5 becomes 5000.
						long expirationDateInMillis = user.getPremiumExpires() * 1000L;

						String s = "premium expiration: " + String.valueOf(expirationDateInMillis) + "  now: "
								+ String.valueOf(System.currentTimeMillis());

						if (expirationDateInMillis < System.currentTimeMillis()) {
							summary.setText(getContext().getResources().getString(
									R.string.acctExpired));
						} else {									
							// The formatter uses the default time zone and locale; the GMT
							// calendar only supplies the instant to format.
							Calendar calStart = Calendar.getInstance(TimeZone
									.getTimeZone("GMT"));
							calStart.setTimeInMillis(expirationDateInMillis);
							SimpleDateFormat formatter = new SimpleDateFormat(
									"MMMM d, yyyy");
							String premiumExpiryDate = formatter.format(calStart
									.getTime());
							String until = mContext.getResources().getString(R.string.untilDate);
							summary.setText(String.format(until, String
									.valueOf(premiumExpiryDate)));
						}

					} else {
						// A zero expiry means no premium at all, so the row invites the user to
						// buy.
						summary.setText(getContext().getResources().getString(R.string.clickToBuy));
					}
				}
				break;
			case R.id.prefAppVersion:
				// Stays empty if the package lookup fails, so the formatted title still renders.
				String versionName = "";
				try {
					PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
					versionName = pinfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {

				}
				String textSummary = String.format(mContext.getResources()
				            .getString(R.string.prefVersion_summary), versionName);
				// The version text replaces the title rather than the summary.
				titleView.setText(textSummary);
				break;
			case R.id.prefCardName:
				cardSummary.setVisibility(View.VISIBLE);
				cardSummary.setTextColor(getContext().getResources().getColor(
						R.color.keenai_teal_lt));
				if(mDevice != null){
					cardSummary.setText(mDevice.getName());
				}
				break;
			case R.id.prefCardNetworkName:
				cardSummary.setVisibility(View.VISIBLE);

				if(mDevice !=  null)
				{
					String mobiNetworkName;
					// Camera and the other named device type show their soft-AP SSID; any other
					// device shows a fixed prefix plus the last six characters of its MAC, via
					// getCardNameFixed.
					if(mDevice.getType().longValue() == Device.CAMERA_DEVICE) {
						mobiNetworkName = mDevice.getSoftApSsid();
					} else if (mDevice.getType().longValue() == Device.FLASHAIR_DEVICE) {
						mobiNetworkName = mDevice.getSoftApSsid();
					} else {
						mobiNetworkName = "Eye-Fi Card " + getCardNameFixed(mDevice.getMac());
					}

					cardSummary.setText(mobiNetworkName);
				}

				break;
			case R.id.prefCardActivationCode:
				cardSummary.setVisibility(View.VISIBLE);
				if(mDevice != null){
					String pw = mDevice.getSoftAPPassphrase();

					// If getSoftAPPassphrase gives null or empty, the similarly named
					// getSoftApPassphrase is tried instead, and its result is shown even if empty.
					if (pw == null || pw.length() == 0)
						pw= mDevice.getSoftApPassphrase();

					cardSummary.setText(pw);
				}
				break;
			case R.id.prefCardVersion:
				if(mDevice!=null){
					if ( mDevice.getType().longValue() == Device.CAMERA_DEVICE) {
						cardSummary.setVisibility(View.INVISIBLE);
					} else {
						cardSummary.setVisibility(View.VISIBLE);						
					}
					final String firmwareVersion = mDevice.getFirmwareVersion();
					String s = "firmwareVersion : " + firmwareVersion;
					if (firmwareVersion != null && firmwareVersion.length() > 0)
						cardSummary.setText(firmwareVersion);
					else {
						// A missing or empty firmware version is displayed as "1.0".
						cardSummary.setText("1.0");
					}

					// isUpdateAvailable opens the firmware table on every render of this row.
					if(isUpdateAvailable(mDevice)){

						boolean isWifiOnly = false;
						/**
						 * if OTA updates are allowed and the card's Wi-Fi is connected,
						 * the available update is not shown
						 */
						if(mDevice.getAllowOTAUpdate()==1)
						{
							isWifiOnly = true;
						}

						// The update notice is hidden only when OTA updates are allowed and Wi-Fi
						// is connected to this device's MAC; in every other case it is shown.
						if(ConnectivityTask.isWifiConnected(mContext, mDevice.getMac()) && isWifiOnly )
						{
							summary.setVisibility(View.INVISIBLE);

						}else {
							summary.setVisibility(View.VISIBLE);						

							summary.setText(mContext.getResources().getString(
									R.string.mobiCardUpdateAvailable));
						}

					}	
				} else {
					cardSummary.setVisibility(View.INVISIBLE);
				}
			default: break;
			}

			break;
		}
		return view;
	}

	public static int getHeaderType(Header header) {
		// Only the id -1 marks a category; any other id, including unset ones, is treated as a
		// normal row.
		if (header.id == -1)
			return HEADER_TYPE_CATEGORY;
		else
			return HEADER_TYPE_NORMAL;
	}

	/**
	 * Lifecycle hooks with no behaviour; callers may invoke them without effect.
	 */
	public void resume(){
	}
	public void pause(){
	}


	/**
	 * True only when the device's allowOTAUpdate equals 1; a null device or any other value gives
	 * false.
	 */
	private boolean doAllowOTA(Device device) {

		if(device != null){
			String mac = device.getMac();
			String s = "Mac address : " + mac;
			int allowOta = device.getAllowOTAUpdate();
			String s1 = "allowOTA : " + allowOta;
			return (allowOta == 1);
		}
		return false;
	}

	/**
	 * Same rule as doAllowOTA for the endless-memory flag: true only for the value 1.
	 */
	private boolean doAllowEM(Device device){

		if(device != null){
			String mac = device.getMac();
			String s = "Mac address : " + mac;
			int enableEM = device.getEndlessMemoryEnable();
			String s1 = "allowEM : " + enableEM;
			return (enableEM == 1);
		}
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {

		// Exactly one position is disabled, and only while mIsImportAll is true.
		if(mIsImportAll && mPosition == position)
			return false;
		else	
			return true;
	}

	protected void startUploads()
	{
		// Starts the media service, then tells local listeners through the start-services
		// broadcast on the application context.
		SyveRioAndroid.startMediaService();
		Intent intent = new Intent("com.syverio.android.mobi.events.MobiMediaStartServices");
		LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
	}

	private SpannableString getSpannableString(String cloudString)
	{
		SpannableString spanString = new SpannableString(cloudString);
		// One bullet over the whole string with a 10-pixel gap; an empty string gives a
		// zero-length span.
		spanString.setSpan(new BulletSpan(10), 0, cloudString.length(), 0);
		return spanString;
	}

	/**
	 * Collapses the tips and summary and shows progress; it dereferences the gallery fields, so it
	 * must run only after they were found in getView.
	 */
	private void importAllHideUI()
	{
		llImportGallery.setVisibility(View.GONE);
		importTips.setVisibility(View.GONE);
		llImportGalleryProgress.setVisibility(View.VISIBLE);
		summary.setVisibility(View.GONE);
	}


	private void importAllShowUI()
	{			
		summary.setVisibility(View.VISIBLE);
		summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_small));
		// The Chinese locale gets its own summary text; every other locale gets the default one.
		if(Locale.getDefault().equals(Locale.CHINA)){
			summary.setText(getContext().getResources().getString(R.string.prefImportFromGallerySummaryChinese));
		} else {
			summary.setText(getContext().getResources().getString(R.string.prefImportFromGallerySummary));
		}
		importTips.setVisibility(View.VISIBLE);

	}

	private void showUplaodViaCellularDialog()
	{
		// Shows the cellular-upload dialog only if none is held in the static field.
		if (importAllDialogUploadViaCellular == null) {
			importAllDialogUploadViaCellular = new ImportAllDialogUploadViaCellular(mContext);
			importAllDialogUploadViaCellular.showDialog();
		}
	}

	private void showAllowImportFromGalleryDialog(){
		ImportAllDialogAllowImportsFromGallery importAllDialogAllowImportsFromGallery = new ImportAllDialogAllowImportsFromGallery(mContext);
		importAllDialogAllowImportsFromGallery.showDialog();
	}

	/**
	 * Does nothing unless the gallery row's views exist. Order of checks: gallery import disabled
	 * shows the allow dialog; Chinese locale or unregistered starts at once; otherwise a false
	 * "ENABLE_WIFI_ONLY" (default false) shows the cellular dialog and true starts the import.
	 */
	public void importAllCheck(){
		if((llImportGallery != null) && (importTips != null) && (llImportGalleryProgress != null)){
			prefs = mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
			boolean allowImportsFromGallery = prefs.getBoolean("com.syverio.android.mobi.ENABLE_PHONE_CAMERA_IMPORT", true);

			if(!allowImportsFromGallery){
				showAllowImportFromGalleryDialog();
			} else if(Locale.getDefault().equals(Locale.CHINA) || SyveRioAndroid.unregistered) {
				startImportAll();
			}else{
				boolean uploadViaWifi = prefs.getBoolean("com.syverio.android.mobi.ENABLE_WIFI_ONLY", false);
				String s = "uploadViaWifi: " + uploadViaWifi;
				if(!uploadViaWifi)
				{
					showUplaodViaCellularDialog();
				}
				else
					startImportAll();
			}
		}
	}

	/**
	 * Needs prefs set beforehand; calling it before prefs is assigned throws NullPointerException.
	 * It switches the panel to progress, starts the activity's task and stores state 1 (running).
	 */
	public void startImportAll(){
		String uri = "startImportAll - begin: " + llImportGallery + " " + importTips + " " + llImportGalleryProgress;
		SharedPreferences.Editor editor = prefs.edit();
		if ((llImportGallery != null) && (importTips != null) && (llImportGalleryProgress != null)) {
			llImportGallery.setVisibility(View.GONE);
			importTips.setVisibility(View.GONE);
			llImportGalleryProgress.setVisibility(View.VISIBLE);
			((SettingsImportsActivity)mContext).startImportTask(progressBar,tvProgress);
			editor.putInt("importAllSharedPref", 1);
			editor.commit();	
		}
	}

	private String getCardNameFixed(String mac)
	{
		// Dashes are removed and the last six characters kept, e.g. "AA-BB-CC-DD-EE-FF" becomes
		// "AABBCCDDEEFF" and then "DDEEFF"; shorter input is returned whole.
		String macAddress = mac.replace("-", "");
		return macAddress.substring(Math.max(0, macAddress.length() - 6));   // get last 6 characters.		
	}
	
	/**
	 * Versions are compared part by part, so "1.10" counts as higher than "1.9"; a part that is
	 * not a number throws NumberFormatException.
	 */
	private boolean isUpdateAvailable(Device mDevice){
		// A new DAO is opened per call and closed on both return paths.
		IFirmwareDao mSqlFirmwareDao = new SqlFirmwareDao();
		mSqlFirmwareDao.initialize(SyveRioAndroid.mContext);

		// The stored OTA firmware is looked up by the device's MAC; no record means no update.
		Firmware mOTAFirmwareVersion = mSqlFirmwareDao.getFirmware(mDevice.getMac());

		if(mOTAFirmwareVersion != null)
		{
			String firmwareVersion=mOTAFirmwareVersion.getVersion();
			Log.i(TAG,"firmware version :"+firmwareVersion);
			String OldfirmwareVersion=mDevice.getFirmwareVersion();
			// An update counts only when the device reports a version and it is lower than the
			// stored one, e.g. "1.9" against "1.10" gives true.
			if(OldfirmwareVersion!=null&&SyveRioAndroidUtils.isLowerVersion(OldfirmwareVersion, mOTAFirmwareVersion.getVersion()))
			{
				mSqlFirmwareDao.close();
				return true;
			}
		}
		mSqlFirmwareDao.close();
		return false;
	}

}
