/*
 * Builds a camera profile screen as a chain of rows: model, then mode, then submode, then one row
 * per configurable option, each row opening a list dialog of JSON choices. A pick updates the
 * shared fields cameraModel, modeSetting and submodeSetting as well as the settings object, and
 * then rebuilds through buildCameraProfile. Mode, submode and option picks are first sent to the
 * camera by AsyncTask subclasses, whose onPostExecute runs the rebuild on the UI thread. Once both
 * mode and submode are set, GetSettings reads the camera status and turns the options it yields
 * into rows, while settingsTask keeps at most one such read running.
 */
package com.syverio.android.mobi.components;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.camera.gopro.GoproApi;
import com.syverio.android.mobi.camera.gopro.GoproSettings;
import com.syverio.android.mobi.camera.gopro.GoproSettingsHero4;
import com.syverio.android.mobi.dao.ICameraProfile;
import com.syverio.android.mobi.dao.sql.SqlCameraProfileDao;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoproProfileDialog extends CameraProfileDialog {
    public static final String TAG = "GoproProfileDialog";
    /**
     * Created in initCameraProfile and used by every background task, so initCameraProfile must
     * run before any task is executed.
     */
    GoproApi cameraApi;

    /**
     * Created on the first build only and kept across rebuilds; it holds the chosen model, mode
     * and submode and the last status read, and supplies the option JSON each build method turns
     * into rows.
     */
    GoproSettings settings;
    /**
     * Non-null while a status read is running: buildRestOfOptions starts a new read only when it
     * is null, and option picks are ignored while it is set. It is cleared in onPostExecute and in
     * both onCancelled overloads.
     */
    GetSettings settingsTask;

    @Override
    protected void initCameraProfile() {
        cameraApi = new GoproApi();

        // -1 means no saved camera is selected, so the DAO lookup is skipped and camProfile keeps
        // its current value; otherwise the DAO is opened, read once and closed within this call.
        if (this.selectedCameraId != -1) {
            ICameraProfile camProfileDao = new SqlCameraProfileDao();
            camProfileDao.initialize(context);
            camProfile = camProfileDao.getProfile(selectedCameraId);
            camProfileDao.close();
        }

    }

    @Override
    protected void buildCameraProfile()  {

        // The null check makes later rebuilds reuse the same settings object, so choices already
        // stored in it survive each rebuild.
        if(settings == null)
            settings = new GoproSettingsHero4(context.getResources());

        super.buildCameraProfile();
    }

    @Override
    protected void loadCameraProfile() {
    }

    @Override
    protected void loadSelectedModel() {
        if (cameraModel == null) {
            Log.e(TAG, "no model available");
            return;
        }
        /*
         * Selected Camera Model
         */
        LinearLayout vg = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.camera_profile_row_selected, profileLayout, true);

        try {
            TextView label = (TextView) vg.findViewById(R.id.settingLabel);
            // A model without a "name" throws here; the exception is only printed, so the label
            // and remove listener are left unset.
            label.setText(cameraModel.getString("name"));
            IconButton ib = (IconButton)vg.findViewById(R.id.removeIcon);
            ib.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Mode and submode are cleared together with the model because both are chosen
                    // from options of that model; the rebuild then runs with all three fields
                    // null.
                    GoproProfileDialog.this.cameraModel =null;
                    GoproProfileDialog.this.modeSetting = null;
                    GoproProfileDialog.this.submodeSetting = null;
                    buildCameraProfile();

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void loadSelectedMode() {
        // When no mode is chosen this only logs and no row is added.
        if(modeSetting == null) {
            Log.e(TAG, "no mode available");
        }
        else {
            /**
             * Selected Camera Mode
             */
            LinearLayout vg = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.camera_profile_row_selected, null);

            try {
                TextView label = (TextView) vg.findViewById(R.id.settingLabel);
                label.setText(modeSetting.getString("name"));
                IconButton ib = (IconButton)vg.findViewById(R.id.removeIcon);
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dropping the mode also drops the submode, since submode options are
                        // looked up from the mode.
                        GoproProfileDialog.this.modeSetting = null;
                        GoproProfileDialog.this.submodeSetting = null;
                        buildCameraProfile();

                    }
                });
                profileLayout.addView(vg, profileLayout.getChildCount());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void loadSelectedSubmode() {
        if(submodeSetting == null) {
            Log.e(TAG, "no mode available");
        }
        else {
            /**
             * Selected Camera Submode
             */
            LinearLayout vg = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.camera_profile_row_selected, null);

            try {
                TextView label = (TextView) vg.findViewById(R.id.settingLabel);
                label.setText(submodeSetting.getString("name"));
                IconButton ib = (IconButton)vg.findViewById(R.id.removeIcon);
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the submode is cleared here, so the model and mode rows stay in
                        // place after the rebuild.
                        submodeSetting = null;
                        buildCameraProfile();

                    }
                });
                profileLayout.addView(vg, profileLayout.getChildCount());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    protected void loadRestOfOptions() {

    }

    /**
     * Makes one RadioButton per array entry, labelled by its "name" and tagged with the whole JSON
     * object so a checked button maps back to its setting. An empty array gives an empty group; an
     * entry that is not an object or has no "name" throws and no group is returned.
     */
    protected RadioGroup createRadioGroup(JSONArray settings) throws JSONException {
        RadioGroup rg = new RadioGroup(context);

        rg.setOrientation(RadioGroup.VERTICAL);

        RadioButton[] rb = new RadioButton[settings.length()];
        for(int i = 0 ; i < settings.length() ; ++ i) {
            JSONObject setting = settings.getJSONObject(i);
            rb[i] = new RadioButton(context);
            rb[i].setText(setting.getString("name"));
            rb[i].setTag(setting);
            rg.addView(rb[i]);
        }
        return rg;
    }


    /*
     * Change a model, which will require a full rebuild of the screen.
     */
    private void modelChanged(JSONObject model) {

        // A model change makes no camera call: the model goes into settings, mode and submode are
        // reset there, and the screen is rebuilt at once. If setCameraModel throws, the later
        // steps are skipped, so cameraModel keeps its old value and no rebuild runs.
        try {
            String s = "Model Changed to: " + model.toString();
            settings.setCameraModel(model);
            settings.setMode(null);
            settings.setSubmode(null);
            this.cameraModel = model;
            buildCameraProfile();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void modeChanged(JSONObject setting) {
        String s = "Mode Changed to: " + setting.toString();
        // Local and settings state change before the camera is told, and the submode stored in
        // settings is reset because it belonged to the previous mode.
        modeSetting = setting;
        settings.setMode(setting);
        settings.setSubmode(null);

        CameraMode cmd = new CameraMode();
        try {
            // The raw "value" is passed as an Object and CameraMode casts it to Integer, so a mode
            // value must be stored as a JSON integer; the rebuild happens later in
            // CameraMode.onPostExecute.
            cmd.execute(setting.get("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void submodeChanged(JSONObject setting) {
        String s = "Submode Changed to: " + setting.toString();
        // State is updated before the values are read, so if getInt throws below no task runs and
        // nothing rebuilds the screen, even though the submode is already stored.
        submodeSetting = setting;
        settings.setSubmode(setting);
        CameraSubmode cmd = new CameraSubmode();
        try {
            // The submode is always sent as a pair with the current mode value, so modeSetting
            // must be set whenever a submode is picked.
            cmd.execute(modeSetting.getInt("value"), submodeSetting.getInt("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void buildModelSelections() {
        // With no model options nothing is built and the screen has no model row.
        JSONObject modelSettings = settings.getModelOptions();

        if(modelSettings == null) {
            Log.e(TAG, "Unable to load mode options");
            return;
        }

        // Attached directly to profileLayout like the selected-model row, so no explicit addView
        // follows.
        final LinearLayout ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.camera_profile_row2, profileLayout, true);
        ll.findViewById(R.id.settingIcon);
        TextView label = (TextView) ll.findViewById(R.id.settingLabel);

        label.setText(context.getString(R.string.whatModelOfHero4));

        RelativeLayout root = (RelativeLayout) ll.findViewById(R.id.profile_row);
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog and adapter are built fresh on each click, so every opening reads the
                // current contents of modelSettings.
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.camera_profile_setting_options);
                LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.camera_profile);
                ListView optionList = (ListView) ll.findViewById(R.id.optionList);
                TextView title = (TextView) ll.findViewById(R.id.title);
                ll.findViewById(R.id.subtitle);
                title.setText(context.getString(R.string.Model));

                try {
                    JSONArray jarr = modelSettings.getJSONArray("settings");
                    // -1 marks no current choice, so no row in the model list shows a checkmark.
                    CamSettingsAdapter adapter = new CamSettingsAdapter(context, jarr, -1);
                    optionList.setAdapter(adapter);
                    optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            try {
                                String s = "onItemSelected: " + i;
                                // The tapped position indexes the same jarr the adapter shows,
                                // because the adapter's getItem reads jarr at that position too.
                                JSONObject jobj = jarr.getJSONObject(i);
                                modelChanged(jobj);
                                dialog.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dialog.show();
            }
        });


    }

    @Override
    protected void buildModeSelections() {
        // With no mode options nothing is built and the mode row is missing.
        JSONObject modeSelections = settings.getModeOptions();

        if(modeSelections == null) {
            Log.e(TAG, "Unable to load mode options");
            return;
        }

         // Inflated without a parent; the profile_row view found inside it is what gets appended
         // to profileLayout at the end of this method.
         RelativeLayout vg = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.camera_profile_row2, null);
        TextView tv = (TextView) vg.findViewById(R.id.settingLabel);
        TextView label = (TextView) vg.findViewById(R.id.currentValue);
        // The current-value text is hidden because this row only prompts for a choice.
        label.setVisibility(View.INVISIBLE);

        tv.setText(context.getString(R.string.pleaseSelectCameraMode));

        RelativeLayout root = (RelativeLayout) vg.findViewById(R.id.profile_row);
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.camera_profile_setting_options);
                LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.camera_profile);
                ListView optionList = (ListView) ll.findViewById(R.id.optionList);
                TextView title = (TextView) ll.findViewById(R.id.title);
                ll.findViewById(R.id.subtitle);
                title.setText(context.getString(R.string.pleaseSelectCameraMode));

                try {
                    // Only the first key is used; with {"Mode":{"settings":[...]}} the list shows
                    // that entry's array. JSONObject does not promise key order, so with several
                    // keys which one comes first is unspecified.
                    Iterator<String> optionItr = modeSelections.keys();

                    if(optionItr.hasNext()) {
                        String settingName = optionItr.next();
                        JSONObject setting = modeSelections.getJSONObject(settingName);

                        if(setting == null) {
                            Log.e(TAG, "Failure to get setting info");
                            return;
                        }
                        JSONArray jarr = setting.getJSONArray("settings");
                        CamSettingsAdapter adapter = new CamSettingsAdapter(context, jarr, -1);
                        optionList.setAdapter(adapter);
                        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                try {
                                    String s = "onItemSelected: " + i;
                                    JSONObject jobj = jarr.getJSONObject(i);
                                    modeChanged(jobj);
                                    dialog.dismiss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    else {
                        // Returning here also skips dialog.show(), so a click on the row shows
                        // nothing.
                        Log.e(TAG, "No mode selections!!");
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dialog.show();
            }
        });

        profileLayout.addView(root, profileLayout.getChildCount());

    }

    @Override
    protected void buildSubmodeSelections() {
        try {
            // Submode options depend on the chosen mode, so modeSetting is passed in; a
            // JSONException from this call skips the whole row.
            JSONObject submodeSelections = settings.getSubmodeOptions(modeSetting);

            if (submodeSelections == null) {
                Log.e(TAG, "Unable to load mode options");
                return;
            }

            RelativeLayout vg = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.camera_profile_row2, null);
            TextView tv = (TextView) vg.findViewById(R.id.settingLabel);
            TextView label = (TextView) vg.findViewById(R.id.currentValue);
            label.setVisibility(View.INVISIBLE);

            tv.setText(context.getString(R.string.pleaseSelectCameraMode));

            RelativeLayout root = (RelativeLayout) vg.findViewById(R.id.profile_row);
            root.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.camera_profile_setting_options);
                    LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.camera_profile);
                    ListView optionList = (ListView) ll.findViewById(R.id.optionList);
                    TextView title = (TextView) ll.findViewById(R.id.title);
                    ll.findViewById(R.id.subtitle);
                    title.setText(context.getString(R.string.pleaseSelectCameraMode));

                    try {
                        Iterator<String> optionItr = submodeSelections.keys();
                        // As with modes, only the first key's settings array is listed; with no
                        // keys the handler returns before the dialog is shown.
                        if(optionItr.hasNext()) {
                            String settingName = optionItr.next();

                            JSONObject setting = submodeSelections.getJSONObject(settingName);
                            JSONArray jarr = setting.getJSONArray("settings");
                            CamSettingsAdapter adapter = new CamSettingsAdapter(context, jarr, -1);
                            optionList.setAdapter(adapter);
                            optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    try {
                                        String s = "onItemSelected: " + i;
                                        JSONObject jobj = jarr.getJSONObject(i);
                                        submodeChanged(jobj);
                                        dialog.dismiss();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }
                        else {
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    dialog.show();
                }
            });

            // The whole inflated row is appended, placing it after whatever rows the build has
            // already added.
            profileLayout.addView(vg, profileLayout.getChildCount());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for a tap in a selection dialog; the command of the row is handed back unchanged
     * with the picked entry, so one listener can tell which setting it belongs to.
     */
    interface SelectionListener {
        void onChangedListener(View control, JSONObject jobj, int command);
    }

    /**
     * Returns an unattached option row; the caller adds it to the layout. The JSON array is kept
     * as the row's tag, and each click builds a new dialog listing that array.
     */
    private ViewGroup buildSelectionGroup(int currentSel, final String selectionGroupName, final JSONArray jarr, final int command, final SelectionListener listener) throws JSONException {
        RelativeLayout vg = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.camera_profile_row2, null);
        vg.findViewById(R.id.settingIcon);
        TextView label = (TextView) vg.findViewById(R.id.settingLabel);

        RelativeLayout root = (RelativeLayout) vg.findViewById(R.id.profile_row);
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.camera_profile_setting_options);
                LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.camera_profile);
                ListView optionList = (ListView) ll.findViewById(R.id.optionList);
                TextView title = (TextView) ll.findViewById(R.id.title);
                ll.findViewById(R.id.subtitle);
                title.setText(selectionGroupName);

                // currentSel is matched against each entry's "value". With currentSel 2 and
                // entries {name A, value 1}, {name B, value 2}, currentIndex becomes 1 and B gets
                // the checkmark; with no match it stays -1 and none is marked, and with duplicate
                // values the last match wins.
                int currentIndex = -1;

                try {
                    String settingNames[] = new String[jarr.length()];
                    // A missing "name" or a non-integer "value" throws and skips the adapter
                    // setup; the exception is caught below, so the dialog still opens with an
                    // empty list.
                    for(int i = 0; i < jarr.length() ; ++i) {
                        JSONObject setting = jarr.getJSONObject(i);
                        settingNames[i] = setting.getString("name");
                        int val = setting.getInt("value");
                        if(currentSel == val)
                            currentIndex = i;
                    }

                    String s = "current selection: " + currentIndex;

                    CamSettingsAdapter adapter = new CamSettingsAdapter(context, jarr, currentIndex);
                    optionList.setAdapter(adapter);
                    optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // With a null listener a tap does nothing and the dialog stays open.
                            if(listener != null) {
                                try {
                                    JSONObject jobj = null;
                                    jobj = jarr.getJSONObject(i);
                                    listener.onChangedListener(view, jobj, command);
                                    dialog.dismiss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dialog.show();
            }
        });

        label.setText(selectionGroupName);
        vg.setTag(jarr);
        return vg;

    }

    @Override
    protected void buildRestOfOptions() {

        // Option rows need both mode and submode, and only one status read may run at a time. The
        // method returns right after starting it, so option rows are added later in
        // GetSettings.onPostExecute.
        if(submodeSetting != null && modeSetting != null && settingsTask == null) {
            settingsTask = new GetSettings();
            // The cast makes execute receive one null element; doInBackground ignores its
            // arguments.
            settingsTask.execute((JSONObject) null);
            return;
        }


    }

    /**
     * Takes one Integer mode value. The success flag only reflects whether the camera returned a
     * response; onPostExecute rebuilds either way.
     */
    class CameraMode extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... vals) {
            String rc = cameraApi.setMode((Integer) vals[0]);
            return rc!=null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            buildCameraProfile();
        }
    }

    /**
     * Takes two Integers, mode value first and submode value second, matching the order in
     * submodeChanged.
     */
    class CameraSubmode extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... vals) {
            String rc = cameraApi.setModeSubmode((Integer) vals[0], (Integer) vals[1]);
            return rc!=null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            buildCameraProfile();
        }
    }

    /**
     * Reads the camera status off the UI thread and builds one option row per configurable option
     * from it on the UI thread.
     */
    class GetSettings extends AsyncTask<Object, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Object... vals) {

            return cameraApi.getStatus();
        }

        @Override
        protected void onPostExecute(JSONObject statusSettings) {
            // Cleared before any branch so a later build can start a new read whether this one
            // failed or succeeded.
            settingsTask = null;
            // A null status counts as lost communication: a toast is shown and the whole dialog is
            // dismissed, so no option rows are built.
            if(statusSettings == null) {
                Toast.makeText(context, context.getString(R.string.communicationLost), Toast.LENGTH_LONG).show();
                GoproProfileDialog.this.dismiss();
                return;
            }

            // The status is stored in settings before the configurable options are requested for
            // the current mode and submode.
            settings.setCurrentSettings(statusSettings);

            try {
                JSONObject configOptions = settings.getConfigurableOptions(GoproProfileDialog.this.modeSetting, submodeSetting);

                // Each key is an option name mapped to an object with "current", "command" and
                // "settings", e.g. {"Resolution":{"current":1,"command":2,"settings":[...]}}. A
                // missing field throws and ends the loop, so rows added before it stay and later
                // ones are skipped.
                for(Iterator<String> optionItr = configOptions.keys() ; optionItr.hasNext() ; ) {
                    String optionName = optionItr.next();
                    String s = "Processing option: " + optionName;
                    JSONObject option = configOptions.getJSONObject(optionName);
                    Integer current = option.getInt("current");
                    final Integer command = option.getInt("command");
                    final JSONArray jarr = option.getJSONArray("settings");
                    // The option name serves as both the row label and the dialog title.
                    ViewGroup vg = buildSelectionGroup(current, optionName, jarr, command, new SelectionListener() {

                        @Override
                        public void onChangedListener(View control, JSONObject jobj, int command) {
                            try {
                                String s = "onChangedListener: " + jobj.getString("name");
                                // Picks made while a status read is running are dropped rather
                                // than queued.
                                if(settingsTask == null) {
                                    UpdateSetting updateSetting = new UpdateSetting();
                                    // The command is written into the picked entry so
                                    // UpdateSetting can send command and value from one object;
                                    // this alters the entry held in jarr, which the adapter also
                                    // reads.
                                    jobj.put("command", command);

                                    updateSetting.execute(new JSONObject[]{jobj});
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    profileLayout.addView(vg, profileLayout.getChildCount());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        /**
         * Both cancel overloads clear settingsTask so a cancelled read does not block later ones.
         */
        @Override
        protected void onCancelled(JSONObject jsonObject) {
            super.onCancelled(jsonObject);
            settingsTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            settingsTask = null;
        }
    }

    class UpdateSetting extends AsyncTask<JSONObject[], Void, Boolean> {

        /**
         * Sends every command even after one fails; the result is false if any response is null or
         * any entry lacks "command" or "value", e.g. three entries with the second failing still
         * sends the third and returns false.
         */
        public boolean sendCommands(JSONObject[] cmds) {
            boolean success = true;
            for(JSONObject cmd: cmds) {
                try {
                    String s = "Update setting: "+ cmd.getString("name");
                    String response = cameraApi.updateSetting(cmd.getInt("command"), cmd.getInt("value"));
                    if(response == null) {
                        success = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }

            }
            return success;
        }

        @Override
        protected Boolean doInBackground(JSONObject[]... jObjects) {

            // Only the first varargs array is used; the one caller passes a single array holding
            // the picked entry.
            if(jObjects[0] != null) {
                sendCommands(jObjects[0]);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The rebuild runs regardless of the send result.
            buildCameraProfile();
        }
    }


    /**
     * List adapter over a JSONArray whose item ids are positions; at most one row, the one at
     * currentIndex, shows a checkmark.
     */
    class CamSettingsAdapter extends BaseAdapter {
        private JSONArray data;
        private Context context;
        private LayoutInflater inflater = null;
        /**
         * -1 means no row is marked.
         */
        private int currentIndex = -1;

        public CamSettingsAdapter(Context context, JSONArray jarr, int currentSelection) {
            this.context = context;
            this.data = jarr;
            currentIndex = currentSelection;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.length();
        }

        @Override
        public JSONObject getItem(int index) {
            // Returns null when the entry at index is not a JSON object; the exception is only
            // printed.
            JSONObject jsonObject = null;
            try {
                jsonObject = data.getJSONObject(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View vi, ViewGroup parent) {
            // Recycled rows are reused, so subtitle and checkmark visibility are reset on every
            // call to keep a reused row from keeping another position's checkmark.
            if (vi == null)
                vi = inflater.inflate(R.layout.camera_profile_list_option_row, null);
            TextView title = (TextView) vi.findViewById(R.id.title);
            TextView subtitle = (TextView) vi.findViewById(R.id.subtitle);
            subtitle.setVisibility(View.INVISIBLE);

            IconTextView checkmark = (IconTextView) vi.findViewById(R.id.checkmark);
            checkmark.setVisibility(View.INVISIBLE);

            JSONObject json = getItem(position);

            try {
                if (position == currentIndex) {
                    checkmark.setVisibility(View.VISIBLE);
                }
                else {
                    checkmark.setVisibility(View.INVISIBLE);
                }
                title.setText(json.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return vi;
        }
    }


}
