/*
 * Asks the user for a new album name and creates the album. The constructor installs the shared
 * `circ_dialog_gen` frame, then `initView` puts the `create_album_tablet` content into that frame,
 * sets the title and wires the listeners. The Done button is enabled only while the name field
 * holds text. Done, or an accepted keyboard action, calls `createAlbum` and then dismisses the
 * dialog, while Cancel only dismisses it. `createAlbum` reads the name, clears the field and hands
 * the name to a new `AlbumCreateAndAddPhotosHelper`.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.AlbumCreateAndAddPhotosHelper;
import com.syverio.android.mobi.components.BaseCircDialog;
import com.syverio.android.mobi.components.SyveRioEditText;

public class CreateAlbumTabletDialog extends BaseCircDialog {

    public static final String TAG = "CreateAlbumTabletDialog";

    private SyveRioEditText etName;
    Button mbtnDone;
    Context _context;
    String source;

    public CreateAlbumTabletDialog(Context context, int theme) {
        super(context, theme);

        _context = context;
        // The frame layout must be set before `initView`, because the `findViewById` lookups for
        // `content`, `navtitle`, `primaryBtn` and `secondaryBtn` search this layout and would
        // return null without it.
        setContentView(R.layout.circ_dialog_gen);

        initView();
    }

    public void initView()
    {
        LayoutInflater factory = (LayoutInflater) this._context.getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);

        // The content of the specific dialog
        View v = factory.inflate(R.layout.create_album_tablet, null);
        // The inner layout is inflated with no parent, so it is attached here to the frame's
        // content container.
        ViewGroup group = (ViewGroup) findViewById(R.id.content);
        group.addView(v);

        TextView tv = (TextView) findViewById(R.id.navtitle);
        tv.setText(_context.getResources().getString(R.string.createAlbum));

        // The subheading is looked up in the inner view `v`, while the title and buttons come from
        // the surrounding frame.
        TextView subheading = (TextView) v.findViewById(R.id.subHeading);
        subheading.setVisibility(View.GONE);

        etName = (SyveRioEditText) v.findViewById(R.id.etName);

        mbtnDone = (Button) findViewById(R.id.primaryBtn);
        // The name field starts empty, so Done starts disabled; the TextWatcher below turns it on
        // and off from then on.
        mbtnDone.setEnabled(false);

        // Show the keyboard when the name field gets focus
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // `getWindow` can return null, so the soft input mode is set only when a
                        // window exists.
                        Window w = getWindow();
                        if (w != null)
                            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        );

        etName.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Any non-empty text enables Done, so a single space is enough; clearing the field
                // disables it again.
                if(s.length()!=0) {
                    if(mbtnDone!=null)
                        mbtnDone.setEnabled(true);
                }
                else {
                    if(mbtnDone!=null)
                        mbtnDone.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start,int before, int count) {}
        });


        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Requiring Done to be enabled stops an empty name from being submitted from
                    // the keyboard. `IME_NULL` covers a plain Enter key. The method returns true
                    // even when nothing is created, so the action is always consumed.
                    if (mbtnDone.isEnabled() && (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)) {
                        createAlbum();
                        dismiss();
                    }
                    return true;
                }
            }
        );

        mbtnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createAlbum();
                    dismiss();
                }
            }
        );    

        Button mbtnCancel = (Button) findViewById(R.id.secondaryBtn);
        mbtnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            }
        );
    }

    private void createAlbum() {
        String albumName = etName.getText().toString();
        // Clearing the field makes the TextWatcher disable Done, so a reused dialog starts empty
        // and disabled.
        etName.setText("");

        // A new helper is built on each call, using this dialog's context.
        AlbumCreateAndAddPhotosHelper albumHelper = new AlbumCreateAndAddPhotosHelper(_context, 2, "albums");
        albumHelper.createAlbum(albumName);
    }
}
