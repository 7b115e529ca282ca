/*
 * Builds the JSON menus a camera settings screen offers, one entry per setting, each holding a
 * "settings" array of {value, name} choices, the camera's "current" code and a numeric "command".
 * The public getters are the entry points: getModeOptions and getSubmodeOptions give the mode and
 * submode pickers, and getConfigurableOptions dispatches on the chosen mode to a builder that
 * calls the add* methods in a fixed order. Labels come from the inherited Resources field res.
 * Which frame rates and fields of view are offered depends on the inherited selectedModel and the
 * retrieved video resolution and frame rate. Only addMode and addSubMode check
 * retrievedCurrentSettings for null; the other add* methods read it directly, so it must be
 * populated before getConfigurableOptions or buildSettingsBase is called.
 */
package com.syverio.android.mobi.camera.gopro;

import android.content.res.Resources;

import com.syverio.android.mobi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the per-setting menu builders for one camera family on top of GoproSettings, which
 * holds res, selectedModel and retrievedCurrentSettings. The only state touched here is those
 * inherited fields; each build call creates and fills a fresh JSONObject.
 */
public class GoproSettingsHero4 extends GoproSettings {

    // H4 settings
    public static final int FRATE_240 = 0;
    /**
     * Frame-rate codes: FRATE_240 above is 0, and each code rises by one per step down in speed,
     * ending at FRATE_12 = 12. These codes are compared against the camera's reported frame rate
     * in addFieldOfView and sent as "value" in the frame-rate menu.
     */
    public static final int FRATE_120 = 1;
    public static final int FRATE_100 = 2;
    public static final int FRATE_90 = 3;
    public static final int FRATE_80 = 4;
    public static final int FRATE_60 = 5;
    public static final int FRATE_50 = 6;
    public static final int FRATE_48 = 7;
    public static final int FRATE_30 = 8;
    public static final int FRATE_25 = 9;
    public static final int FRATE_24 = 10;
    public static final int FRATE_15 = 11;
    public static final int FRATE_12 = 12;


    /**
     * Video-resolution codes as compared against getVideoResolution(). Codes 3 and 13 have no
     * constant; 13 appears as a bare literal in addVideoResolution and in every model table of
     * addFrameRate.
     */
    public static final int VRES_4K = 1;
    public static final int VRES_4KSV = 2;
    public static final int VRES_27K = 4;
    public static final int VRES_27KSV = 5;
    public static final int VRES_27K_4_3 = 6;

    public static final int VRES_1440 = 7;

    public static final int VRES_1080SV = 8;
    public static final int VRES_1080 = 9;

    public static final int VRES_960 = 10;

    public static final int VRES_720SV = 11;
    public static final int VRES_720 = 12;

    /**
     * Resources passed here are handed to the superclass, and every localized label below is read
     * through the inherited res field.
     */
    public GoproSettingsHero4(Resources res) {
        super(res);
    }


    /**
     * Emits the "videoResolution" entry, command 2, listing twelve resolution choices in the order
     * they should appear. The list does not depend on the model, unlike the frame-rate and
     * field-of-view menus built from the same resolution.
     */
    protected void addVideoResolution(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            JSONArray settings = new JSONArray();
            // Each choice is parsed from a single-quoted JSON string; org.json accepts single
            // quotes. A label containing an apostrophe would end the quoted name early, the parse
            // would throw JSONException, and the catch below would drop the whole entry.
            settings.put(new JSONObject("{'value':" + VRES_4KSV + ", 'name':'" + res.getString(R.string.s4kSuperview) + "'}"));
            settings.put(new JSONObject("{'value':" + VRES_4K + ", 'name':'" + res.getString(R.string.s4k) + "'}"));
            settings.put(new JSONObject("{'value':" + VRES_27KSV + ", 'name':'" + res.getString(R.string.s27kSuperview) + "'}"));
            settings.put(new JSONObject("{'value':" + VRES_27K + ", 'name':'" + res.getString(R.string.s27k) + "'}"));
            settings.put(new JSONObject("{'value':" + VRES_27K_4_3 + ", 'name':'" + res.getString(R.string.s27k_4x3) + "'}"));
            settings.put(new JSONObject("{'value':" + VRES_1440 + ", 'name':'" + res.getString(R.string.s1440) + "'}"));
            settings.put(new JSONObject("{'value':" + VRES_1080SV + ", 'name':'" + res.getString(R.string.s1080Superview) + "'}"));
            settings.put(new JSONObject("{'value':" + VRES_1080 + ", 'name':'" + res.getString(R.string.s1080) + "'}"));
            settings.put(new JSONObject("{'value':" + VRES_960 + ", 'name':'" + res.getString(R.string.s960) + "'}"));
            settings.put(new JSONObject("{'value':" + VRES_720SV + ", 'name':'" + res.getString(R.string.s720Superview) + "'}"));
            settings.put(new JSONObject("{'value':" + VRES_720 + ", 'name':'" + res.getString(R.string.s720) + "'}"));
            // Value 13 has no named constant; addFrameRate maps it to a 240-only list for every
            // model it knows.
            settings.put(new JSONObject("{'value':13, 'name':'" + res.getString(R.string.wvga) + "'}"));
            setting.put("settings", settings);
            // "current" is whatever code the camera reported, so it can name a resolution that
            // appears in this list or one that does not.
            setting.put("current", retrievedCurrentSettings.getSettings().getVideoResolution());
            setting.put("command", 2);
            json.put("videoResolution", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns allSettings unchanged. The getInt call only has an effect when videoResSetting is
     * non-null and lacks an integer "value", in which case a stack trace is printed.
     */
    protected JSONObject[] filterSettings(JSONObject[] allSettings) {

        if (videoResSetting != null) {
            try {
                videoResSetting.getInt("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return allSettings;
    }

    // Video format 0 is NTSC, anything else PAL
    protected boolean isNTSC() throws JSONException {
        return retrievedCurrentSettings.getSettings().getVideoFormat() == 0;
    }

    /**
     * Emits the "framerate" entry, command 3. The offered rates are chosen by three keys in turn:
     * NTSC versus PAL, then selectedModel, then the current video resolution. The result is the
     * default list when the model or resolution has no case.
     */
    protected void addFrameRate(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            // Each choice object is built once and the same instance may be placed in several
            // candidate arrays; only the array finally selected is copied into the output.
            JSONObject fr240 =  new JSONObject("{'value':" + FRATE_240 + ", 'name': '240'}");
            JSONObject fr120 =  new JSONObject("{'value':" + FRATE_120 + ", 'name': '120'}");
            JSONObject fr100 =  new JSONObject("{'value':" + FRATE_100 + ", 'name': '100'}");
            JSONObject fr90 =   new JSONObject("{'value':" + FRATE_90 +  ", 'name': '90'}");
            JSONObject fr80 =   new JSONObject("{'value':" + FRATE_80 +  ", 'name': '80'}");
            JSONObject fr60 =   new JSONObject("{'value':" + FRATE_60 +  ", 'name': '60'}");
            JSONObject fr50 =   new JSONObject("{'value':" + FRATE_50 +  ", 'name': '50'}");
            JSONObject fr48 =   new JSONObject("{'value':" + FRATE_48 +  ", 'name': '48'}");
            JSONObject fr30 =   new JSONObject("{'value':" + FRATE_30 +  ", 'name': '30'}");
            JSONObject fr25 =   new JSONObject("{'value':" + FRATE_25 +  ", 'name': '25'}");
            JSONObject fr24 =   new JSONObject("{'value':" + FRATE_24 +  ", 'name': '24'}");
            JSONObject fr15 =   new JSONObject("{'value':" + FRATE_15 +  ", 'name': '15'}");
            // FRATE_12 is shown to the user as 12.5.
            JSONObject fr12 =   new JSONObject("{'value':" + FRATE_12 +  ", 'name': '12.5'}");

            // The resolution used to pick the list is the camera's current one, not a value the
            // user has just chosen in the resolution menu.
            int vres = retrievedCurrentSettings.getSettings().getVideoResolution();

            // Fallback used for any selectedModel or resolution without a case below, including
            // model value 262145 from getModelOptions. It holds twelve rates and does not include
            // fr100.
            JSONObject[] settingsList = new JSONObject[] {fr240, fr120, fr90, fr80, fr60, fr50, fr48, fr30, fr25, fr24, fr15, fr12};

            // Worked example: with video format 0, selectedModel 262147 and vres VRES_1080 (9),
            // the list becomes fr120, fr90, fr60, fr48, fr30, fr24, sent as values 1, 3, 5, 7, 8,
            // 10.
            if (isNTSC()) {
                switch (selectedModel) {
                    // In this model's table, VRES_4KSV, VRES_27KSV and VRES_27K_4_3 have no case,
                    // so those resolutions keep the twelve-entry default list.
                    case 262146:
                        switch (vres) {
                            case VRES_4K: settingsList = new JSONObject[] {fr15, fr12}; break;
                            case VRES_27K: settingsList = new JSONObject[] {fr30, fr24}; break;
                            case VRES_1440: settingsList = new JSONObject[] {fr48, fr30, fr24}; break;
                            case VRES_1080SV: settingsList = new JSONObject[] {fr60, fr48, fr30, fr24}; break;
                            case VRES_1080: settingsList = new JSONObject[] {fr60, fr48, fr30, fr24}; break;
                            case VRES_960: settingsList = new JSONObject[] {fr100, fr60}; break;
                            case VRES_720SV: settingsList = new JSONObject[] {fr120, fr60}; break;
                            case VRES_720: settingsList = new JSONObject[] {fr100, fr60, fr30}; break;
                            case 13: settingsList = new JSONObject[] {fr240}; break;
                        }
                        break;
                    case 262147:
                        switch (vres) {
                            case VRES_4K: settingsList = new JSONObject[] {fr30, fr24}; break;
                            case VRES_4KSV: settingsList = new JSONObject[] {fr24}; break;
                            case VRES_27K: settingsList = new JSONObject[] {fr60, fr48, fr30, fr24}; break;
                            case VRES_27KSV: settingsList = new JSONObject[] {fr30}; break;
                            case VRES_27K_4_3: settingsList = new JSONObject[] {fr30}; break;
                            case VRES_1440: settingsList = new JSONObject[] {fr80, fr60, fr48, fr30, fr24}; break;
                            case VRES_1080SV: settingsList = new JSONObject[] {fr80, fr60, fr48, fr30, fr24}; break;
                            case VRES_1080: settingsList = new JSONObject[] {fr120, fr90, fr60, fr48, fr30, fr24}; break;
                            case VRES_960: settingsList = new JSONObject[] {fr120, fr60}; break;
                            case VRES_720SV: settingsList = new JSONObject[] {fr120, fr60}; break;
                            case VRES_720: settingsList = new JSONObject[] {fr240, fr120, fr60, fr30}; break;
                            case 13: settingsList = new JSONObject[] {fr240}; break;
                        }
                        break;
                    // Models 327681 and 327682 share one table. It matches the 262147 table except
                    // that VRES_720SV also offers fr100.
                    case 327681:
                    case 327682:
                        switch (vres) {
                            case VRES_4K: settingsList = new JSONObject[] {fr30, fr24}; break;
                            case VRES_4KSV: settingsList = new JSONObject[] {fr24}; break;
                            case VRES_27K: settingsList = new JSONObject[] {fr60, fr48, fr30, fr24}; break;
                            case VRES_27KSV: settingsList = new JSONObject[] {fr30}; break;
                            case VRES_27K_4_3: settingsList = new JSONObject[] {fr30}; break;
                            case VRES_1440: settingsList = new JSONObject[] {fr80, fr60, fr48, fr30, fr24}; break;
                            case VRES_1080SV: settingsList = new JSONObject[] {fr80, fr60, fr48, fr30, fr24}; break;
                            case VRES_1080: settingsList = new JSONObject[] {fr120, fr90, fr60, fr48, fr30, fr24}; break;
                            case VRES_960: settingsList = new JSONObject[] {fr120, fr60}; break;
                            case VRES_720SV: settingsList = new JSONObject[] {fr120, fr100, fr60}; break;
                            case VRES_720: settingsList = new JSONObject[] {fr240, fr120, fr60, fr30}; break;
                            case 13: settingsList = new JSONObject[] {fr240}; break;
                        }
                        break;

                }
            } else {
                // The PAL tables mirror the NTSC ones with 60 replaced by 50 and 30 replaced by
                // 25. Rates that are not multiples of 30, such as 48, 24, 80, 90, 100, 120 and
                // 240, stay as they are.
                switch (selectedModel) {
                    case 262146:
                        switch (vres) {
                            case VRES_4K: settingsList = new JSONObject[] {fr15, fr12}; break;
                            case VRES_27K: settingsList = new JSONObject[] {fr25, fr24}; break;
                            case VRES_1440: settingsList = new JSONObject[] {fr48, fr25, fr24}; break;
                            case VRES_1080SV: settingsList = new JSONObject[] {fr50, fr48, fr25, fr24}; break;
                            case VRES_1080: settingsList = new JSONObject[] {fr50, fr48, fr25, fr24}; break;
                            case VRES_960: settingsList = new JSONObject[] {fr100, fr50}; break;
                            case VRES_720SV: settingsList = new JSONObject[] {fr120, fr50}; break;
                            case VRES_720: settingsList = new JSONObject[] {fr100, fr50, fr25}; break;
                            case 13: settingsList = new JSONObject[] {fr240}; break;
                        }
                        break;
                    case 262147:
                        switch (vres) {
                            case VRES_4K: settingsList = new JSONObject[] {fr25, fr24}; break;
                            case VRES_4KSV: settingsList = new JSONObject[] {fr24}; break;
                            case VRES_27K: settingsList = new JSONObject[] {fr50, fr48, fr25, fr24}; break;
                            case VRES_27KSV: settingsList = new JSONObject[] {fr25}; break;
                            case VRES_27K_4_3: settingsList = new JSONObject[] {fr25}; break;
                            case VRES_1440: settingsList = new JSONObject[] {fr80, fr50, fr48, fr25, fr24}; break;
                            case VRES_1080SV: settingsList = new JSONObject[] {fr80, fr50, fr48, fr25, fr24}; break;
                            case VRES_1080: settingsList = new JSONObject[] {fr120, fr90, fr50, fr48, fr25, fr24}; break;
                            case VRES_960: settingsList = new JSONObject[] {fr120, fr50}; break;
                            case VRES_720SV: settingsList = new JSONObject[] {fr120, fr50}; break;
                            case VRES_720: settingsList = new JSONObject[] {fr240, fr120, fr50, fr25}; break;
                            case 13: settingsList = new JSONObject[] {fr240}; break;
                        }
                        break;
                    case 327681:
                    case 327682:
                        switch (vres) {
                            case VRES_4K: settingsList = new JSONObject[] {fr25, fr24}; break;
                            case VRES_4KSV: settingsList = new JSONObject[] {fr24}; break;
                            case VRES_27K: settingsList = new JSONObject[] {fr50, fr48, fr25, fr24}; break;
                            case VRES_27KSV: settingsList = new JSONObject[] {fr25}; break;
                            case VRES_27K_4_3: settingsList = new JSONObject[] {fr25}; break;
                            case VRES_1440: settingsList = new JSONObject[] {fr80, fr50, fr48, fr25, fr24}; break;
                            case VRES_1080SV: settingsList = new JSONObject[] {fr80, fr50, fr48, fr25, fr24}; break;
                            case VRES_1080: settingsList = new JSONObject[] {fr120, fr90, fr50, fr48, fr25, fr24}; break;
                            case VRES_960: settingsList = new JSONObject[] {fr120, fr50}; break;
                            case VRES_720SV: settingsList = new JSONObject[] {fr120, fr100, fr50}; break;
                            case VRES_720: settingsList = new JSONObject[] {fr240, fr120, fr50, fr25}; break;
                            case 13: settingsList = new JSONObject[] {fr240}; break;
                        }
                        break;

                }
            }

            // Copies the selected array into a JSONArray, keeping its order, which is fastest rate
            // first in every table.
            JSONArray settings = new JSONArray();
            for (final JSONObject availableSetting : settingsList) {
                settings.put(availableSetting);
            }
            setting.put("settings", settings);
            // "current" is the reported frame-rate code. It is not checked against the list, so it
            // may name a rate that is not offered for the current resolution.
            setting.put("current", retrievedCurrentSettings.getSettings().getFrameRate());
            setting.put("command", 3);
            json.put("framerate", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits the "fov" entry, command 4. The offered lenses depend on selectedModel, the current
     * resolution and the current frame-rate code; any combination not matched below offers wide
     * only.
     */
    protected void addFieldOfView(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            int vres = retrievedCurrentSettings.getSettings().getVideoResolution();
            int fps = retrievedCurrentSettings.getSettings().getFrameRate();

            // FOV codes used are 0, 1, 2 and 4; no choice has code 3.
            JSONObject wide = new JSONObject("{'value':0, 'name':'" + res.getString(R.string.wide) + "'}");
            JSONObject medium = new JSONObject("{'value':1, 'name':'" + res.getString(R.string.medium) + "'}");
            JSONObject narrow = new JSONObject("{'value':2, 'name':'" + res.getString(R.string.narrow) + "'}");
            JSONObject linear = new JSONObject("{'value':4, 'name':'" + res.getString(R.string.linear) + "'}");

            // Fallback used for unmatched models, for resolutions other than VRES_27K, VRES_1080
            // and VRES_720, and for frame rates not named in a branch.
            JSONObject[] settingsList = new JSONObject[] {
                    wide
            };

            // Models 262146 and 262147 share one rule set; 327681 and 327682 each have their own.
            switch (selectedModel) {
                case 262146:
                case 262147:
                    switch (vres) {
                        case VRES_27K:
                            // For 2.7K, every listed rate from 60 down to 24 allows wide, medium
                            // and linear; any other rate code leaves the wide-only default.
                            if (fps == FRATE_60 || fps == FRATE_50 || fps == FRATE_48
                                    || fps == FRATE_30 || fps == FRATE_25 || fps == FRATE_24) {
                                settingsList = new JSONObject[] {
                                        wide, medium, linear
                                };
                            }
                            break;
                        case VRES_1080:
                            // Worked example: for VRES_1080 at FRATE_90 (3) the menu is wide and
                            // narrow. At FRATE_60 (5) it is all four choices. At FRATE_240 (0) no
                            // branch matches, so it is wide only.
                            if (fps == FRATE_120 || fps == FRATE_90) {
                                settingsList = new JSONObject[] {
                                        wide, narrow
                                };
                            } else if (fps == FRATE_80 || fps == FRATE_60 || fps == FRATE_50 || fps == FRATE_48
                                    || fps == FRATE_30 || fps == FRATE_25 || fps == FRATE_24) {
                                settingsList = new JSONObject[] {
                                        wide, medium, narrow, linear
                                };
                            }
                            break;
                        case VRES_720:
                            // At 720 and 240 fps only narrow is offered, so the default wide
                            // choice is not available there.
                            if (fps == FRATE_240) {
                                settingsList = new JSONObject[]{
                                        narrow
                                };
                            } else if (fps == FRATE_120 || fps == FRATE_60 || fps == FRATE_50 || fps == FRATE_48
                                    || fps == FRATE_30 || fps == FRATE_25 || fps == FRATE_24) {
                                settingsList = new JSONObject[]{
                                        wide, medium, narrow
                                };
                            }
                            break;
                    }
                    break;
                // For model 327681 the rules are narrower. For example, at 2.7K with FRATE_48 only
                // medium is offered, and at FRATE_60 or FRATE_50 the default wide-only list is
                // used.
                case 327681:
                    switch (vres) {
                        case VRES_27K:
                            if (fps == FRATE_48) {
                                settingsList = new JSONObject[]{
                                        medium
                                };
                            } else if (fps == FRATE_30 || fps == FRATE_25 || fps == FRATE_24) {
                                settingsList = new JSONObject[]{
                                        wide, medium, linear
                                };
                            }
                            break;
                        case VRES_1080:
                            // For 1080 on this model, only FRATE_60 gives wide and linear.
                            // FRATE_50 matches neither branch and falls back to wide only, while
                            // 30, 25 and 24 give all four choices.
                            if (fps == FRATE_60) {
                                settingsList = new JSONObject[] {
                                        wide, linear
                                };
                            } else if (fps == FRATE_30 || fps == FRATE_25 || fps == FRATE_24) {
                                settingsList = new JSONObject[] {
                                        wide, medium, narrow, linear
                                };
                            }
                            break;
                        case VRES_720:
                            if (fps == FRATE_60 || fps == FRATE_30 || fps == FRATE_25 || fps == FRATE_24) {
                                settingsList = new JSONObject[]{
                                        wide, medium
                                };
                            }
                            break;
                    }
                    break;
                // For model 327682 the rules match 262146/262147 except at 1080, where only
                // FRATE_120 gives wide and narrow; FRATE_90 and FRATE_80 fall back to wide only.
                case 327682:
                    switch (vres) {
                        case VRES_27K:
                            if (fps == FRATE_60 || fps == FRATE_50 || fps == FRATE_48
                                    || fps == FRATE_30 || fps == FRATE_25 || fps == FRATE_24) {
                                settingsList = new JSONObject[]{
                                        wide, medium, linear
                                };
                            }
                            break;
                        case VRES_1080:
                            if (fps == FRATE_120) {
                                settingsList = new JSONObject[]{
                                        wide, narrow
                                };
                            } else if (fps == FRATE_60 || fps == FRATE_50 || fps == FRATE_48
                                    || fps == FRATE_30 || fps == FRATE_25 || fps == FRATE_24) {
                                settingsList = new JSONObject[]{
                                        wide, medium, narrow, linear
                                };
                            }
                            break;
                        case VRES_720:
                            if (fps == FRATE_240) {
                                settingsList = new JSONObject[]{
                                        narrow
                                };
                            } else if (fps == FRATE_120 || fps == FRATE_60 || fps == FRATE_50 || fps == FRATE_48
                                    || fps == FRATE_30 || fps == FRATE_25 || fps == FRATE_24) {
                                settingsList = new JSONObject[]{
                                        wide, medium, narrow
                                };
                            }
                            break;
                    }
                    break;

            }

            JSONArray settings = new JSONArray();
            for (final JSONObject availableSetting : settingsList) {
                settings.put(availableSetting);
            }
            setting.put("settings", settings);
            // "current" comes from the video FOV reading; it is not validated against the filtered
            // list.
            setting.put("current", retrievedCurrentSettings.getSettings().getFOVVideo());
            setting.put("command", 4);
            json.put("fov", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Emits the "timelapseInterval" entry, command 5, with codes 0 to 6 labelled by their
     * intervals. buildVideoSettings adds it only for video submode 1.
     */
    protected void addTimelapseInterval(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            JSONArray settings = new JSONArray();
            // The names use escaped double quotes inside the single-quoted object text; org.json
            // accepts both quote styles.
            settings.put(new JSONObject("{'value':0, 'name': \"1/2s\"}"));
            settings.put(new JSONObject("{'value':1, 'name': \"1s\"}"));
            settings.put(new JSONObject("{'value':2, 'name': \"2s\"}"));
            settings.put(new JSONObject("{'value':3, 'name': \"5s\"}"));
            settings.put(new JSONObject("{'value':4, 'name': \"10s\"}"));
            settings.put(new JSONObject("{'value':5, 'name': \"30s\"}"));
            settings.put(new JSONObject("{'value':6, 'name': \"60s\"}"));
            setting.put("settings", settings);
            setting.put("current", retrievedCurrentSettings.getSettings().getVideoTimelapseInterval());
            setting.put("command", 5);
            json.put("timelapseInterval", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits the "loopingInterval" entry, command 6. Code 0 is the localized maximum label; codes 1
     * to 4 fill the localized minutes template with 5, 20, 60 and 120. It is used only for video
     * submode 3.
     */
    protected void addLoopingInterval(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            JSONArray settings = new JSONArray();
            settings.put(new JSONObject("{'value':0, 'name':'" + res.getString(R.string.max) + "'}"));
            settings.put(new JSONObject("{'value':1, 'name':'" + String.format(res.getString(R.string.intervalMinutes), 5) + "'}"));
            settings.put(new JSONObject("{'value':2, 'name':'" + String.format(res.getString(R.string.intervalMinutes), 20) + "'}"));
            settings.put(new JSONObject("{'value':3, 'name':'" + String.format(res.getString(R.string.intervalMinutes), 60) + "'}"));
            settings.put(new JSONObject("{'value':4, 'name':'" + String.format(res.getString(R.string.intervalMinutes), 120) + "'}"));
            setting.put("settings", settings);
            setting.put("current", retrievedCurrentSettings.getSettings().getVideoLoopingInterval());
            setting.put("command", 6);
            json.put("loopingInterval", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits the "photoInterval" entry, command 7. Codes start at 1, for 5, 10, 30 and 60 seconds,
     * and there is no code 0. It is used only for video submode 2.
     */
    protected void addPhotoVideoInterval(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            JSONArray settings = new JSONArray();
            settings.put(new JSONObject("{'value':1, 'name':'" + String.format(res.getString(R.string.onPhotoSeconds), 5) + "'}"));
            settings.put(new JSONObject("{'value':2, 'name':'" + String.format(res.getString(R.string.onPhotoSeconds), 10) + "'}"));
            settings.put(new JSONObject("{'value':3, 'name':'" + String.format(res.getString(R.string.onPhotoSeconds), 30) + "'}"));
            settings.put(new JSONObject("{'value':4, 'name':'" + String.format(res.getString(R.string.onPhotoSeconds), 60) + "'}"));
            setting.put("settings", settings);
            setting.put("current", retrievedCurrentSettings.getSettings().getVideoPhotoInterval());
            setting.put("command", 7);
            json.put("photoInterval", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh two-choice array with on as value 1 listed first and off as value 0. It is
     * shared by the low-light, spot-meter and Protune entries. JSONException is thrown to the
     * caller, which then omits its entry.
     */
    private JSONArray getOnOff() throws JSONException {
        JSONArray settings = new JSONArray();
        // The localized label is concatenated without quotes, so org.json reads it as an unquoted
        // string token.
        settings.put(new JSONObject("{'value':1, 'name':" + res.getString(R.string.on) + "}"));
        settings.put(new JSONObject("{'value':0, 'name':" + res.getString(R.string.off) + "}"));
        return settings;
    }

    protected void addLowLight(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            setting.put("settings", getOnOff());
            // The boolean reading is mapped to 1 or 0 so that "current" matches one of the on/off
            // values.
            setting.put("current", retrievedCurrentSettings.getSettings().getLowLight() ? 1 : 0);
            setting.put("command", 8);
            json.put("lowLight", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Video and photo spot meter both write the key "spotMeter" and differ only in command, 9
     * versus 20. Each build path calls just one of them, so they never collide in one object.
     */
    protected void addSpotMeterVideo(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            setting.put("settings", getOnOff());
            setting.put("current", retrievedCurrentSettings.getSettings().getVideoSpotMeter() ? 1 : 0);
            setting.put("command", 9);
            json.put("spotMeter", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Photo variant of spot meter; command 20 marks it as the photo setting while the key stays
     * "spotMeter".
     */
    protected void addSpotMeterPhoto(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            setting.put("settings", getOnOff());
            setting.put("current", retrievedCurrentSettings.getSettings().getPhotoSpotMeter() ? 1 : 0);
            setting.put("command", 20);
            json.put("spotMeter", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Video Protune, command 10. It shares the "protune" key with the photo variant, command 21,
     * which no builder in this class calls.
     */
    protected void addProtuneVideo(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            setting.put("settings", getOnOff());
            setting.put("current", retrievedCurrentSettings.getSettings().getVideoProtune() ? 1 : 0);
            setting.put("command", 10);
            json.put("protune", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void addProtunePhoto(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            setting.put("settings", getOnOff());
            setting.put("current", retrievedCurrentSettings.getSettings().getPhotoProtune() ? 1 : 0);
            setting.put("command", 21);
            json.put("protune", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared white-balance choice list. Choices are ordered by colour temperature, but their codes
     * are not: auto 0, then 3000K 1, 4000K 5, 4800K 6, 5500K 2, 6000K 7, 6500K 3, and native 4.
     * Keep each code paired with its label when reordering.
     */
    protected JSONArray _addWhiteBalance() throws JSONException {
        JSONArray settings = new JSONArray();
        settings.put(new JSONObject("{'value':0, 'name':" + res.getString(R.string.auto) + "}"));
        settings.put(new JSONObject("{'value':1, 'name':" + res.getString(R.string.s3000K) + "}"));
        settings.put(new JSONObject("{'value':5, 'name':" + res.getString(R.string.s4000K) + "}"));
        settings.put(new JSONObject("{'value':6, 'name':" + res.getString(R.string.s4800K) + "}"));
        settings.put(new JSONObject("{'value':2, 'name':" + res.getString(R.string.s5500K) + "}"));
        settings.put(new JSONObject("{'value':7, 'name':" + res.getString(R.string.s6000K) + "}"));
        settings.put(new JSONObject("{'value':3, 'name':" + res.getString(R.string.s6500K) + "}"));
        settings.put(new JSONObject("{'value':4, 'name':" + res.getString(R.string.sNative) + "}"));
        return settings;
    }

    /**
     * Video white balance, command 11, key "whiteBalance"; the photo variant below uses the same
     * key with command 22.
     */
    protected void addWhiteBalanceVideo(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            setting.put("settings", _addWhiteBalance());
            setting.put("current", retrievedCurrentSettings.getSettings().getVideoWhiteBalance());
            setting.put("command", 11);
            json.put("whiteBalance", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void addWhiteBalancePhoto(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            setting.put("settings", _addWhiteBalance());
            setting.put("current", retrievedCurrentSettings.getSettings().getPhotoWhiteBalance());
            setting.put("command", 22);
            json.put("whiteBalance", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * _addColor returns null when building fails, so in that case no "color" entry is added at
     * all.
     */
    protected void addColorVideo(JSONObject json) {
        JSONObject setting = _addColor(12);
        if (setting != null) {
            try {
                setting.put("current", retrievedCurrentSettings.getSettings().getVideoColor());
                json.put("color", setting);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void addColorPhoto(JSONObject json) {
        JSONObject setting = _addColor(23);
        if (setting != null) {
            try {
                setting.put("current", retrievedCurrentSettings.getSettings().getPhotoColor());
                json.put("color", setting);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the colour menu with two choices, code 0 for the camera colour profile and 1 for
     * flat, plus the given command: 12 for video or 23 for photo. It leaves "current" for the
     * caller and returns null if JSON parsing fails.
     */
    protected JSONObject _addColor(int entryId) {
        try {
            JSONObject setting = new JSONObject();
            JSONArray settings = new JSONArray();
            settings.put(new JSONObject("{'value':0, 'name':'" + res.getString(R.string.goproColor) + "'}"));
            settings.put(new JSONObject("{'value':1, 'name':'" + res.getString(R.string.flat) + "'}"));
            setting.put("settings", settings);
            setting.put("command", entryId);
            return setting;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * _addEVComp throws instead of returning null, so a failure there is caught here and the
     * "evcomp" entry is skipped. Video uses command 15.
     */
    protected void addEVCompVideo(JSONObject json) {
        try {
            JSONObject setting = _addEVComp(15);
            setting.put("current", retrievedCurrentSettings.getSettings().getVideoEVComp());
            json.put("evcomp", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Photo EV compensation, command 26, same "evcomp" key as video.
     */
    protected void addEVCompPhoto(JSONObject json) {
        try {
            JSONObject setting = _addEVComp(26);
            setting.put("current", retrievedCurrentSettings.getSettings().getPhotoEVComp());
            json.put("evcomp", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes run opposite to the exposure they set. Code 8 is -2.0, code 4 is 0.0 and code 0 is
     * +2.0, each step being 0.5 EV; for example, code 6 means -1.0. The list is ordered from -2.0
     * to +2.0, so codes appear descending.
     */
    protected JSONObject _addEVComp(int entryId) throws JSONException {
        JSONObject setting = new JSONObject();
        JSONArray settings = new JSONArray();
        settings.put(new JSONObject("{'value':8, 'name': '-2.0'}"));
        settings.put(new JSONObject("{'value':7, 'name': '-1.5'}"));
        settings.put(new JSONObject("{'value':6, 'name': '-1.0'}"));
        settings.put(new JSONObject("{'value':5, 'name': '-0.5'}"));
        settings.put(new JSONObject("{'value':4, 'name': '0.0'}"));
        settings.put(new JSONObject("{'value':3, 'name': '0.5'}"));
        settings.put(new JSONObject("{'value':2, 'name': '1.0'}"));
        settings.put(new JSONObject("{'value':1, 'name': '1.5'}"));
        settings.put(new JSONObject("{'value':0, 'name': '2.0'}"));
        setting.put("settings", settings);
        setting.put("command", entryId);
        return setting;
    }

    /**
     * Minimum ISO, command 75, key "isoMin". Codes rise as ISO falls: 0 is 800 and 3 is 100.
     */
    protected void addIsoMin(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            JSONArray settings = new JSONArray();
            settings.put(new JSONObject("{'value':0, 'name': '800'}"));
            settings.put(new JSONObject("{'value':1, 'name': '400'}"));
            settings.put(new JSONObject("{'value':2, 'name': '200'}"));
            settings.put(new JSONObject("{'value':3, 'name': '100'}"));
            setting.put("settings", settings);
            setting.put("current", retrievedCurrentSettings.getSettings().getPhotoIsoMin());
            setting.put("command", 75);
            json.put("isoMin", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same four ISO choices and codes as addIsoMin, but as "isoLimitMax" with command 24, reading
     * the photo ISO limit.
     */
    protected void addIsoLimit(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            JSONArray settings = new JSONArray();
            settings.put(new JSONObject("{'value':0, 'name': '800'}"));
            settings.put(new JSONObject("{'value':1, 'name': '400'}"));
            settings.put(new JSONObject("{'value':2, 'name': '200'}"));
            settings.put(new JSONObject("{'value':3, 'name': '100'}"));
            setting.put("settings", settings);
            setting.put("current", retrievedCurrentSettings.getSettings().getPhotoIsoLimit());
            setting.put("command", 24);
            json.put("isoLimitMax", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Continuous shooting rate, command 18. Codes 0, 1 and 2 fill the localized frames-per-second
     * template with the strings 3, 5 and 10. It is added only for photo and multishot submode 1.
     */
    protected void addContinuousRate(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            JSONArray settings = new JSONArray();
            settings.put(new JSONObject("{'value':0, 'name':'" + String.format(res.getString(R.string.framesPerSec), "3") + "'}"));
            settings.put(new JSONObject("{'value':1, 'name':'" + String.format(res.getString(R.string.framesPerSec), "5") + "'}"));
            settings.put(new JSONObject("{'value':2, 'name':'" + String.format(res.getString(R.string.framesPerSec), "10") + "'}"));
            setting.put("settings", settings);
            setting.put("current", retrievedCurrentSettings.getSettings().getContinuousRate());
            setting.put("command", 18);
            json.put("continuousRate", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Photo resolution, command 17, with codes 0 to 3 for the four size and lens combinations. It
     * is the first entry in both the photo and multishot menus.
     */
    protected void addPhotoResolution(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            JSONArray settings = new JSONArray();
            settings.put(new JSONObject("{'value':0, 'name':'" + res.getString(R.string.s12MPWide) + "'}"));
            settings.put(new JSONObject("{'value':1, 'name':'" + res.getString(R.string.s7MPWide) + "'}"));
            settings.put(new JSONObject("{'value':2, 'name':'" + res.getString(R.string.s7MPMed) + "'}"));
            settings.put(new JSONObject("{'value':3, 'name':'" + res.getString(R.string.s5MPMed) + "'}"));
            setting.put("settings", settings);
            setting.put("current", retrievedCurrentSettings.getSettings().getPhotoResolution());
            setting.put("command", 17);
            json.put("photoResolution", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode picker, command 43, with codes 0 video, 1 photo and 2 multishot; these are the codes
     * buildCompleteSettings and addSubMode switch on. When no settings have been retrieved,
     * "current" is simply left out.
     */
    protected void addMode(JSONObject json) {
        try {
            JSONObject setting = new JSONObject();
            JSONArray settings = new JSONArray();
            settings.put(new JSONObject("{'value':0, 'name':'" + res.getString(R.string.modeVideo) + "'}"));
            settings.put(new JSONObject("{'value':1, 'name':'" + res.getString(R.string.modePhoto) + "'}"));
            settings.put(new JSONObject("{'value':2, 'name':'" + res.getString(R.string.modeMultishot) + "'}"));
            setting.put("settings", settings);
            if (retrievedCurrentSettings != null)
                setting.put("current", retrievedCurrentSettings.getStatus().getCurrentModeRaw());
            setting.put("command", 43);
            json.put("mode", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Submode picker, command 44. Its choices depend on currentMode: four for video, three for
     * photo and three for multishot. Any other mode still emits the entry, but with an empty
     * "settings" array.
     */
    protected void addSubMode(JSONObject json, int currentMode) {
        try {
            JSONObject setting = new JSONObject();
            JSONArray settings = new JSONArray();
            switch (currentMode) {
                case 0:
                    settings.put(new JSONObject("{'value':0, 'name':'" + res.getString(R.string.normalVideo) + "'}"));
                    settings.put(new JSONObject("{'value':1, 'name':'" + res.getString(R.string.timelapseVideo) + "'}"));
                    settings.put(new JSONObject("{'value':2, 'name':'" + res.getString(R.string.videoPlusPhoto) + "'}"));
                    settings.put(new JSONObject("{'value':3, 'name':'" + res.getString(R.string.looping) + "'}"));
                    break;
                case 1:
                    settings.put(new JSONObject("{'value':0, 'name':'" + res.getString(R.string.singlePic) + "'}"));
                    settings.put(new JSONObject("{'value':1, 'name':'" + res.getString(R.string.continuous) + "'}"));
                    settings.put(new JSONObject("{'value':2, 'name':'" + res.getString(R.string.nightphoto) + "'}"));
                    break;
                case 2:
                    settings.put(new JSONObject("{'value':0, 'name':'" + res.getString(R.string.burst) + "'}"));
                    settings.put(new JSONObject("{'value':1, 'name':'" + res.getString(R.string.timelapse) + "'}"));
                    settings.put(new JSONObject("{'value':2, 'name':'" + res.getString(R.string.nightlapse) + "'}"));
                    break;
            }
            setting.put("settings", settings);
            // Only this entry and the mode entry tolerate a null retrievedCurrentSettings by
            // leaving "current" unset.
            if (retrievedCurrentSettings != null)
                setting.put("current", retrievedCurrentSettings.getStatus().getCurrentSubmodeRaw());
            setting.put("command", 44);
            json.put("submode", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The base menu holds only the video-resolution entry, so it needs retrievedCurrentSettings to
     * be non-null.
     */
    @Override
    protected synchronized JSONObject buildSettingsBase() {
        JSONObject json = new JSONObject();
        addVideoResolution(json);

        return json;
    }

    /**
     * Synchronized on this instance, like the other build methods, so concurrent menu builds do
     * not interleave their reads of the shared inherited state.
     */
    protected synchronized JSONObject buildModeSelection() {
        JSONObject json = new JSONObject();
        addMode(json);
        return json;
    }

    /**
     * mode is passed straight to addSubMode; an unknown code yields a submode entry with no
     * choices.
     */
    protected synchronized JSONObject buildSubmodeSelection(int mode) {
        JSONObject json = new JSONObject();

        addSubMode(json, mode);

        return json;
    }

    /**
     * Fills json in a fixed order: resolution and frame rate first, then at most one
     * submode-specific interval (1 timelapse, 2 video plus photo, 3 looping, anything else none),
     * then the common video entries. Keys are unique within this path, so the order only matters
     * to consumers that keep insertion order.
     */
    private JSONObject buildVideoSettings(JSONObject json, final int submode) {
        addVideoResolution(json);
        addFrameRate(json);
        // Submode 0, normal video, matches no case and adds no interval entry.
        switch (submode) {
            case 1:
                addTimelapseInterval(json);
                break;
            case 2:
                addPhotoVideoInterval(json);
                break;
            case 3:
                addLoopingInterval(json);
                break;
        }
        addWhiteBalanceVideo(json);
        addFieldOfView(json);
        addColorVideo(json);
        addLowLight(json);
        addEVCompVideo(json);
        addSpotMeterVideo(json);

        return json;
    }

    /**
     * Photo menu: resolution, the continuous rate only when submode is 1, then the photo-side
     * white balance, colour, EV and spot meter entries.
     */
    private JSONObject buildPhotoSettings(JSONObject json, final int submode) {
        addPhotoResolution(json);

        switch (submode) {
            case 1:
                addContinuousRate(json);
                break;
            default:
                break;
        }

        addWhiteBalancePhoto(json);
        addColorPhoto(json);
        addEVCompPhoto(json);
        addSpotMeterPhoto(json);

        return json;
    }

    /**
     * Multishot currently adds exactly the same entries as photo mode, including the continuous
     * rate for submode 1.
     */
    private JSONObject buildMultishotSettings(JSONObject json, final int submode) {
        addPhotoResolution(json);

        switch (submode) {
            case 1:
                addContinuousRate(json);
                break;
            default:
                break;
        }

        addWhiteBalancePhoto(json);
        addColorPhoto(json);
        addEVCompPhoto(json);
        addSpotMeterPhoto(json);

        return json;
    }

    /**
     * Dispatches on mode code 0, 1 or 2 to the matching builder. Any other mode returns an empty
     * object rather than failing.
     */
    protected synchronized JSONObject buildCompleteSettings(int mode, int submode) {
        JSONObject json = new JSONObject();
        switch (mode) {
            case 0:
                buildVideoSettings(json, submode);
                break;
            case 1:
                buildPhotoSettings(json, submode);
                break;
            case 2:
                buildMultishotSettings(json, submode);
                break;
        }
        return json;
    }

    /**
     * Fixed list of selectable models with their numeric values; these values are what
     * selectedModel is compared with in addFrameRate and addFieldOfView. Value 262145 is listed
     * twice and matches no case there, so it gets the default frame-rate and field-of-view lists.
     * A parse failure is turned into an IllegalStateException.
     */
    @Override
    public final JSONObject getModelOptions() {
        try {
            return new JSONObject(
                    "{ 'settings' : [ "
                            + " { 'name' : 'Hero4 Black', 'value': 262147}, "
                            + " { 'name' : 'Hero4 Silver', 'value': 262146}, "
                            + " { 'name' : 'Hero4 Session', 'value': 262145}, "
                            + " { 'name' : 'Hero5 Black', 'value': 327682}, "
                            + " { 'name' : 'Hero5 Session', 'value': 262145} "
                            + " ] } ");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalStateException ("Invalid model json");
        }
    }

    @Override
    public final JSONObject getModeOptions() {
        return buildModeSelection();
    }

    /**
     * modeSetting must carry an integer "value", otherwise getInt throws JSONException to the
     * caller.
     */
    @Override
    public final JSONObject getSubmodeOptions(JSONObject modeSetting) throws JSONException{
        return buildSubmodeSelection(
                modeSetting.getInt("value"));
    }

    /**
     * Both arguments must carry an integer "value"; the mode code selects the builder and the
     * submode code selects its optional entries.
     */
    @Override
    public final JSONObject getConfigurableOptions(JSONObject modeSetting, JSONObject submodeSetting) throws JSONException{
        return buildCompleteSettings(
                modeSetting.getInt("value"),
                submodeSetting.getInt("value"));
    }

    /**
     * Only delegates to the superclass; the retrieved settings that the add* methods read come
     * from whatever the superclass stores here.
     */
    @Override
    public void setCurrentSettings(JSONObject currentSettings) {
        super.setCurrentSettings(currentSettings);
    }
}
