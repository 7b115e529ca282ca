/*
 * A dialog that edits the name of an EventItem. The constructor builds the title, the text field
 * and two buttons. Save, or an editor action such as Done or Enter, passes the typed text to
 * setNewLabel. setNewLabel starts SetEventLabelTask, which writes that text into both the item's
 * label and its name on a background thread. The second button closes the dialog without saving.
 */
package com.syverio.android.mobi.components;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.utils.CircTextUtils;

import fi.bralanor.api.ISyveRioService;

public class EventLabelDialog extends Dialog {

    public static final String TAG = "EventLabelDialog";
    Context _context;

    /**
     * Takes its inputs positionally: service, item, new name, context. It sets both the event
     * label and the name to the same string and returns no result.
     */
    private static class SetEventLabelTask extends AsyncTask<Object, Void, Void> {

        Context _context;
        long _setId;

        @Override
        protected Void doInBackground(Object... params) {

            // params[0] is the sets service
            EventItem item = (EventItem) params[1];
            String name = (String) params[2];
            _context = (Context) params[3];

            item.setEventLabel(name);
            item.setName(name);
            return null;
        };
    }

    private void setNewLabel(EventItem item, String newLabel) {
        // getText().toString() is never null, so an empty entry is skipped as well.
        if (newLabel != null && newLabel.length() > 0) {
            // The cast requires SyveRioAndroid.mContext to hold the SyveRioAndroid application
            // instance.
            SyveRioAndroid app = (SyveRioAndroid) SyveRioAndroid.mContext;
            ISyveRioService apiService = app.getApiService();
            // The argument order here must match the indexes that doInBackground reads.
            new SetEventLabelTask().execute(apiService.getSetsService(), item, newLabel, SyveRioAndroid.mContext);
        }
    }


    public EventLabelDialog(final Context context, final EventItem  eventItem, final int theme) {
        super(context, theme);
        _context = context;
        // A window feature must be requested before any content is set, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.circ_dialog);

        TextView tv = (TextView) findViewById(R.id.navtitle);
        tv.setText(_context.getResources().getString(R.string.labelEvent));
        final EditText ed = (EditText) findViewById(R.id.edit);

        String setName = eventItem.getName();
        // An existing name is preloaded as editable text. Otherwise the label appears only as a
        // hint, so saving untouched input keeps the existing label.
        if (setName != null && setName.length() > 0) {
            ed.setText(setName);
        } else {
            ed.setHint(eventItem.getEventLabel());
        }
        // Items of type 3 are limited to 25 characters of input.
        if(eventItem.getType() == 3L) {
            CircTextUtils.setMaxTextLength(ed, 25);
        }
        ed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the soft keyboard showing while the field has focus.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });

        ed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                new StringBuilder().append("editorAction: ").append(actionId).append(", event: ")
                        .append(event != null ? event.getAction() : -1).toString();
                // close keypad on ENTER KEY actionId = 0, event = KeyDown
                if(actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_GO ) {
                    // Follows the same path as the Save button: save a non-empty entry, then
                    // close.
                    setNewLabel(eventItem, ed.getText().toString());
                    dismiss();
                }
                // Returns true for every action, so the event is consumed even when the action is
                // not one of the four listed and the dialog stays open.
                return true;
            }
        });
        Button primaryButton = (Button) findViewById(R.id.primaryBtn);
        primaryButton.setText(context.getString(R.string.save));
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNewLabel(eventItem, ed.getText().toString());
                dismiss();
            }
        });

        Button secondaryButton = (Button) findViewById(R.id.secondaryBtn);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards whatever was typed. The item is left unchanged.
                dismiss();
            }
        });
    }

}
