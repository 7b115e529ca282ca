/*
 * Builds an email share screen that shares either an existing album, when the parent activity
 * returns a share set id, or an ad hoc group of files picked in the parent. initUiComponent fills
 * the subject and message, shows thumbnails and an item count, and attaches listeners that commit
 * typed addresses as recipient tags in a SyveRioMutipleEmail holder. Meanwhile GrabEmailTask reads
 * device contact addresses in the background to feed autocomplete. On send, one EmailInfo per
 * recipient is handed to the static ShareTask, analytics are tracked, and the parent is told it is
 * done. onCreateView must set mContext and setupView must set mParent before initUiComponent runs.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.ShareEmailActivity;
import com.syverio.android.mobi.adapters.HPhotoListAdapter;
import com.syverio.android.mobi.components.HorizontalListView;
import com.syverio.android.mobi.domain.SyveRioMutipleEmail;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import fi.bralanor.api.domain.ShareUrl;
import fi.bralanor.api.services.IAlbumService;
import fi.bralanor.commons.domain.EmailInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareEmailFragment extends BaseEventsFragment implements
		IDialogSimpleCallback {

	/**
	 * Used as the log tag here and copied into ShareTask.tag.
	 */
	private final String TAG = "ShareEmailFragment";
	protected Context mContext;

	/**
	 * Null until GrabEmailTask finishes; then holds one entry per distinct contact address.
	 */
	List<ContactInfo> contactInfo;
	AutoCompleteTextView emailToField;
	protected ShareEmailActivity mParent = null;
	protected EditText mSubjectEt = null;
	protected AutoCompleteTextView mToEmailEt = null;
	protected EditText mMessageEt = null;
	protected Button add_email_btn;
	protected String source;
	/**
	 * Set to true by initUiComponent when userName is non-empty; onResume rebuilds userName only
	 * while both this and personalizeShared are false.
	 */
	protected boolean personalize = false;
	protected boolean personalizeShared = false;

	protected String userName = "";
	protected boolean adhoc = false; // Adhoc if this is a new share
	/**
	 * Assigned only on the album path; the send handler uses non-null here to choose album
	 * analytics over file analytics.
	 */
	protected MediaSet mediaSet;
	/**
	 * Assigned only on the ad hoc path and handed to ShareTask, which reads it when setId is null.
	 */
	protected List<MediaItem> mediaItems;

	public ShareEmailFragment() {
	}

	public String toString() {
		return "ShareEmailFragment";
	}

	@Override
	public void setSource(String source) {

		this.source = source;
	}

	protected View setupView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The hosting activity must be a ShareEmailActivity or this cast throws; mParent has to be
		// set before initUiComponent, which reads the share set, name and file ids from it.
		mParent = (ShareEmailActivity) getActivity();
		final View fragView = inflater.inflate(R.layout.share_email_frag,
				container, false);
		initUiComponent(fragView);
		return fragView;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Assigned before setupView because initUiComponent uses mContext for resources and the
		// thumbnail adapter.
		mContext = getActivity().getApplicationContext();
		return setupView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void setAdhoc(boolean adhoc) {
		this.adhoc = adhoc;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			// Re-read on every resume from the "syverio" preferences, so a change made elsewhere
			// takes effect when the screen returns.
			personalizeShared = getActivity().getSharedPreferences("syverio",
					Context.MODE_PRIVATE).getBoolean("personalize", false);
		}
		if (!personalize && getActivity() != null && !personalizeShared) {
			String firstname = "";
			String lastname = "";

			if (firstname == null || firstname.isEmpty()) {
				firstname = "";
			}
			if (lastname == null || lastname.isEmpty()) {
				lastname = "";
			}
			userName = firstname + " " + lastname;
			userName = userName.trim();
		}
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
	 * Wires the whole form; the branch taken depends on whether the parent has a share set id, and
	 * the contact lookup is started only if neither branch returns early.
	 */
	protected void initUiComponent(final View fragView) {

		final String userEmail = SyveRioAndroid.getLoginEmail();
		String firstname = "";
		String lastname = "";

		if (firstname == null || firstname.isEmpty()) {
			firstname = "";
		}
		if (lastname == null || lastname.isEmpty()) {
			lastname = "";
		}
		userName = firstname + " " + lastname;
		userName = userName.trim();
		if (userName.length() != 0) {
			personalize = true;
		}
 
		// A null share set id means a new share built from file ids rather than an existing album.
		adhoc = mParent.getShareSet() == null ? true : false;

		getActivity().getActionBar().setTitle(
				getActivity().getResources().getString(R.string.syverioShare));
		mToEmailEt = (AutoCompleteTextView) fragView
				.findViewById(R.id.emailToEt);
		mToEmailEt.requestFocus();
		
		mSubjectEt = (EditText) fragView.findViewById(R.id.emailSubjectEt);

		final Long setId = mParent.getShareSet();
		// Default subject; each branch below overwrites it, except on the album path when the set
		// has no name and getHeader returns null.
		mSubjectEt.setText(String.format(getActivity().getResources().getString(
				R.string.albumShareSubject), mParent.getShareName()));
		mMessageEt = (EditText) fragView.findViewById(R.id.emailMessageEt);
		mMessageEt.setText(getActivity().getResources().getString(
				R.string.albumShareMessage));

		add_email_btn = (Button) fragView.findViewById(R.id.add_email_btn);
		// Hidden until the text watcher sees a valid address, and hidden again after each click.
		add_email_btn.setVisibility(View.INVISIBLE);

		// Holds the recipient tags; every listener below adds to it, and the send button reads the
		// final list from getEmailList.
		final SyveRioMutipleEmail syveRioMutipleEmail = new SyveRioMutipleEmail();
		syveRioMutipleEmail.setView(fragView);

		final TextView noofPhotos = (TextView) fragView.findViewById(R.id.noof);
		final HorizontalListView hlv = (HorizontalListView) fragView
				.findViewById(R.id.hlist);

		if (adhoc) {
			// Get media ids
			final List<Long> ids = mParent.getFileIds();
			mediaItems = SyveRioAndroidUtils.getSortedList(ids);
			Long[] dateRange = SyveRioAndroidUtils.getMediaDateRange(mediaItems);
			String dateRangeSubject = SyveRioAndroidUtils
					.translateDateRange(dateRange);

			// A non-empty share name is used verbatim; otherwise the subject is formatted from the
			// media date range.
			if (mParent.getShareName().length() > 0) {
				mSubjectEt.setText(mParent.getShareName());
			} else {
				mSubjectEt.setText(String.format(getActivity().getResources()
						.getString(R.string.albumShareSubject), dateRangeSubject));
			}

			// Returning here skips the listener setup and contact lookup below.
			if (mediaItems == null || mediaItems.size() <= 0) {
				Log.e(TAG, "Error, adhoc but no files shared");
				return;
			}

			noofPhotos.setText(String.format(mContext.getResources().getString(
					R.string.items_selected), mediaItems.size()));

			// Ids are copied into a primitive long list, the form HPhotoListAdapter takes.
			TLongList idList = new TLongArrayList();
			for (MediaItem item : mediaItems)
				idList.add(item.getId());

 
			final HPhotoListAdapter adapter = new HPhotoListAdapter(mContext, idList);
			hlv.setAdapter(adapter);
			
			//Mixpanel tracking
			JSONObject params = new JSONObject();
			try {
				// Counts the ids supplied by the parent rather than the sorted mediaItems list.
				params.put("Num Items", ids.size());
				params.put("Offline", ConnectivityTask.isNetworkConnected());
			}
			catch (JSONException e) {}
			
			SyveRioAndroid.mixPanel.track("Media Share Start", params);
		} else {

			// setId is non-null here because adhoc was derived from the same getShareSet call.
			mediaSet = SyveRioAndroid.getMediaLibrary().getMediaSet(
					setId);
			if (mediaSet == null) {
				Log.e(TAG, "Error, no share set found!!");
				return;
			}

			try {

				final String name = mediaSet.getName();
				if (name != null && name.length() > 0) {
					mSubjectEt.setText(name);
				} else {
					final String name2 = HomeEventModel.getHeader(mediaSet);
					if (name2 != null) {
						mSubjectEt.setText(name2);
					}
				}

				final List<MediaItem> items = mediaSet.getItems(0);
				TLongList idList = new TLongArrayList();
				for (MediaItem item : items)
					idList.add(item.getId());

				noofPhotos.setText(String.format(mContext.getResources()
						.getString(R.string.items_selected), idList.size()));

				final HPhotoListAdapter adapter = new HPhotoListAdapter(mContext,
						idList);
				hlv.setAdapter(adapter);
			} catch (final ModelException e1) {
				e1.printStackTrace();
			}
			
			JSONObject params = new JSONObject();
			try {
				// Uses the set's own count rather than the size of the id list built above.
				params.put("Num Items", mediaSet.getCount());
				params.put("Offline", ConnectivityTask.isNetworkConnected());
			}
			catch (JSONException e) {}
			
			SyveRioAndroid.mixPanel.track("Album Share Start", params);
			
		}

		mToEmailEt
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(final TextView v,
							final int actionId, final KeyEvent event) {
						// Done, Next and Go each commit the typed text as a tag; returning true
						// for every action marks it handled, so the keyboard does not act on it
						// further.
						if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || 
							actionId == EditorInfo.IME_ACTION_GO) {
							syveRioMutipleEmail
									.addTagFromAutoComplete(mToEmailEt);
						}
						return true;	
					}
				});

		mToEmailEt
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent,
							final View view, final int position,
							final long id) {
						syveRioMutipleEmail.addTagFromAutoComplete(mToEmailEt);
					}
				});

		mToEmailEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				final String email = s.toString();
				// Only shows the button; hiding it is left to the click handler.
				if (SyveRioAndroidUtils.isEmailValid(email)) {
					add_email_btn.setVisibility(View.VISIBLE);
				}
			}
		});

		add_email_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				syveRioMutipleEmail.addTagFromAutoComplete(mToEmailEt);
				add_email_btn.setVisibility(View.INVISIBLE);
			}
		});

		final Button sendBtn = (Button) fragView
				.findViewById(R.id.emailShareSendBtn);

		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				String emailET = mToEmailEt.getText().toString().trim();

				if (emailET.length() > 0) {
					syveRioMutipleEmail.addTagFromAutoComplete(mToEmailEt);
				}

				// Get entire email list in original tags.
				List<EmailInfo> emails = new ArrayList<EmailInfo>();
				List<String> email_eye_fi = new ArrayList<String>();
				email_eye_fi = syveRioMutipleEmail.getEmailList();

				// With no recipients no request is made, but the analytics and closing steps below
				// run either way.
				if (email_eye_fi.size() != 0) {

					for (final String email : email_eye_fi) {

						final EmailInfo emailInfo = new EmailInfo(
								email,
								mSubjectEt.getText().toString(),
								mMessageEt.getText().toString(), false);
						emails.add(emailInfo);
					}

					requestEmailToServer(emails);
					// Removing the listener stops a second tap from sending the same share again.
					sendBtn.setOnClickListener(null);
				}
				
				//Mixpanel tracking
				JSONObject params = new JSONObject();
				
				try {
					params.put("Offline", ConnectivityTask.isNetworkConnected());
					
					// Album shares report the recipient count; ad hoc shares report the number of
					// file ids.
					if (mediaSet != null) {
						params.put("Share", "true");
						SyveRioAndroid.mixPanel.trackAlbumShare(
								((ShareEmailActivity) getActivity()).getSource(), emails.size(), params);
					}
					else {
						final List<Long> fileIds = mParent.getFileIds();
						SyveRioAndroid.mixPanel.trackAlbumShare(
								((ShareEmailActivity) getActivity()).getSource(), fileIds.size(), params);
					}
				}
				catch (JSONException e) {}

				// Skipped when the fragment is detached; otherwise the fragment is popped and the
				// parent finishes the flow.
				if (getActivity() != null) {
					getActivity().getFragmentManager().popBackStack();
					mParent.done();
				}
			}

		});

		// executeOnExecutor exists only from API 11, so older versions fall back to execute().
		GrabEmailTask task = new GrabEmailTask();
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Copies the current state into a ShareTask; a null share set id makes the task take its ad
	 * hoc branch using mediaItems.
	 */
	protected void requestEmailToServer(final List<EmailInfo> emails) {

		final ShareTask shareEevent = new ShareTask();
		shareEevent.emails = emails;
		shareEevent.setId = mParent.getShareSet();
		shareEevent.mediaItems = mediaItems;
		shareEevent.tag = TAG;
		// The empty argument array is passed only to satisfy the signature; doInBackground reads
		// nothing from it.
		shareEevent.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Object[][] {});
	}
	
	/**
	 * Static, so the task holds no reference to the fragment. All input comes through the public
	 * fields, which must be set before execution. A non-null setId shares the album; otherwise
	 * mediaItems must be non-null and its ids are shared ad hoc. A ModelException is printed and
	 * reported to the user with a toast.
	 */
	public static class ShareTask
	extends AsyncTask<Object[], Void, Void>{
		public List<EmailInfo> emails;
		public Long setId;
		public List<MediaItem> mediaItems;

		public String tag;

		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns.
		 */
		private boolean failed = false;

		@Override
		protected Void doInBackground(Object[]... params) {
			try {
				if (setId != null) {
					SyveRioAndroid.getMediaLibrary().shareEmail(
							emails, setId);
				} else {
					final List<Long> fileIds = new ArrayList<Long>(
							mediaItems.size());
					for (final MediaItem item : mediaItems) {
						fileIds.add(item.getId());
					}
					SyveRioAndroid.getMediaLibrary().shareAdhoc(
							emails, fileIds);
				}
			} catch (ModelException me) {
				me.printStackTrace();
				failed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (failed) {
				// Uses the application-wide context, since this static task keeps no reference to
				// an activity.
				Toast.makeText(SyveRioAndroid.mContext, "Share failed",
						Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Expects params in the order album service, list of EmailInfo, list of file ids; the subject
	 * and body come from the first EmailInfo, so the list must be non-empty or get(0) throws.
	 */
	private class GetLinkTask extends AsyncTask<Object, Void, ShareUrl> {

		List<Long> fileIds;
		int count;

		@Override
		protected ShareUrl doInBackground(Object... params) {
			final IAlbumService albumService = (IAlbumService) params[0];

			@SuppressWarnings("unchecked")
			final List<EmailInfo> emails = (List<EmailInfo>) params[1];
			fileIds = (List<Long>) params[2];

			final EmailInfo email = emails.get(0);
			final List<String> addrList = new ArrayList<String>(emails.size());
			for (final EmailInfo info : emails)
				addrList.add(info.toEmail);

			// Records how many files were shared, kept as a field after the call.
			count = fileIds.size();
			return albumService.shareAdhoc(email.subject, email.body,
					addrList, fileIds);
		}

		@Override
		protected void onPostExecute(ShareUrl shareUrl) {
			// On success the share URL is put on the clipboard, and a toast is shown only if the
			// fragment is still attached.
			if (!shareUrl.hasError()) {
				final ClipboardManager cb = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				final ClipData clip = ClipData.newPlainText("syverio Share",
						shareUrl.getUrl());
				cb.setPrimaryClip(clip);

				if (getActivity() != null) {
					String sharedToEmailStr = mContext.getResources()
							.getString(R.string.sharedToEmail);
					Toast.makeText(getActivity(), sharedToEmailStr,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// The error code is logged, and its message plus code are sent to analytics.
				Log.e(TAG, "Adhoc share failed: "
						+ shareUrl.getError().getErrorCode());
				
				// Mixpanel tracking
				JSONObject propertyErrorParams = new JSONObject();
				 
				 try {
					    propertyErrorParams.put(
					    	"Error", (shareUrl.getError().getErrorMessage()) + " " + shareUrl.getError().getErrorCode());
				 }
				 catch (JSONException e1) {}
				 SyveRioAndroid.mixPanel.track("Media Share Error", propertyErrorParams);
			}
		}
	}

	/**
	 * Reads every email row from the contacts provider and returns one ContactInfo per distinct
	 * address.
	 */
	private class GrabEmailTask extends
			AsyncTask<Object, Void, List<ContactInfo>> {

		@Override
		protected List<ContactInfo> doInBackground(Object... params) {

			List<ContactInfo> emailInfo = new ArrayList<ContactInfo>();
			ContentResolver cr = SyveRioAndroid.mContext.getContentResolver();
			Cursor emails = null;
			try {
				emails = cr
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								new String[] {
										ContactsContract.CommonDataKinds.Email.CONTACT_ID,
										ContactsContract.CommonDataKinds.Email.ADDRESS,
										ContactsContract.CommonDataKinds.Email.DISPLAY_NAME },
								null, null, null);

				// A null cursor yields an empty list, which onPostExecute treats as nothing to
				// suggest.
				if (emails == null) {
					Log.e(TAG, "Unable to query emails");
					return emailInfo;
				}

				Set<String> map = new HashSet<String>();
				while (emails.moveToNext()) {
					// Column indices follow the projection order: 0 is contact id, 1 is address, 2
					// is display name.
					final String email = emails.getString(1);
					
					
					if ((email == null)
							|| map.contains(email))
						continue;
					final String name = emails
							.getString(2);

					final long id = emails.getLong(0);

					emailInfo.add(new ContactInfo(email, name, id));
					map.add(email);
					
				}
			} finally {
				// The finally block closes the cursor on every exit, including the early return
				// for a null cursor.
				if (emails != null)
					emails.close();
			}

			return emailInfo;
		}

		@Override
		protected void onPostExecute(List<ContactInfo> infoList) {
			// Results are discarded if the fragment was detached while the query ran.
			Activity a = getActivity();
			if (a == null)
				return;

			contactInfo = infoList;

			List<String> emails = new ArrayList<String>();
			// With no contacts, no adapter is set and the field gives no suggestions.
			if (infoList.size() != 0) {

				for (int i = 0; i < infoList.size(); i++) {
					emails.add(infoList.get(i).getDisplayEmail());
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(a,
						R.layout.auto_complete_share_email_textview, emails);

				adapter.setDropDownViewResource(
						R.layout.auto_complete_share_email_textview);
				mToEmailEt.setThreshold(1);// start suggesting from the first
											// character.
				mToEmailEt.setAdapter(adapter);

			}

		}
	}

	/**
	 * One contact address row; name may be null when the provider has no display name.
	 */
	class ContactInfo {
		public String email, name;
		public long id;

		public ContactInfo(String email, String name, long id) {
			this.email = email;
			this.name = name;
			this.id = id;
		}

		public String getDisplayEmail() {
			return (name != null ? this.email + "(" + this.name + ")"
					: this.email);
		}
	}

	/**
	 * IDialogSimpleCallback implementation
	 */
	@Override
	public void onClose() {
	}

	/**
	 * The dialog callbacks take no action in this fragment.
	 */
	@Override
	public void onPositiveClick() {
	}

	@Override
	public void onNegativeClick() {
	}

	@Override
	public void onThirdOptionClick() {
	}
}
