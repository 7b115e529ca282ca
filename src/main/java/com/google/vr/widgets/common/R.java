package com.google.vr.widgets.common;

public final class R
{

    public static final class color
    {

        public static final int alignment_marker_color = 2131689501;
        public static final int white_transparent = 2131689897;
    }


    public static final class dimen
    {

        public static final int alignment_marker_height = 2131361932;
        public static final int alignment_marker_thickness = 2131361933;
        public static final int button_padding = 2131361940;
        public static final int transition_bottom_bar_height = 2131361848;
    }


    public static final class drawable
    {

        public static final int quantum_ic_cardboard_white_24 = 2130838208;
        public static final int quantum_ic_close_white_24 = 2130838209;
        public static final int quantum_ic_fullscreen_white_24 = 2130838210;
        public static final int quantum_ic_info_white_24 = 2130838211;
        public static final int quantum_ic_settings_white_24 = 2130838212;
        public static final int rippleable = 2130838214;
        public static final int transition = 2130838251;
    }


    public static final class id
    {

        public static final int back_button = 2131821905;
        public static final int control_layout = 2131821918;
        public static final int divider = 2131821911;
        public static final int fullscreen_back_button = 2131821916;
        public static final int fullscreen_button = 2131821920;
        public static final int info_button = 2131821917;
        public static final int transition_bottom_frame = 2131821909;
        public static final int transition_frame = 2131821904;
        public static final int transition_icon = 2131821907;
        public static final int transition_question_text = 2131821910;
        public static final int transition_switch_action = 2131821912;
        public static final int transition_text = 2131821908;
        public static final int transition_top_frame = 2131821906;
        public static final int ui_alignment_marker = 2131821914;
        public static final int ui_back_button = 2131821913;
        public static final int ui_settings_button = 2131821915;
        public static final int vr_mode_button = 2131821919;
        public static final int vrwidget_inner_view = 2131820568;
    }


    public static final class layout
    {

        public static final int back_button = 2130968655;
        public static final int settings_button = 2130969038;
        public static final int transition_view = 2130969061;
        public static final int ui_layer = 2130969062;
        public static final int ui_layer_with_portrait_support = 2130969063;
        public static final int ui_view_embed = 2130969064;
    }


    public static final class string
    {

        public static final int back_button_content_description = 2131296317;
        public static final int cancel_button = 2131296318;
        public static final int dialog_button_got_it = 2131296319;
        public static final int dialog_button_open_help_center = 2131296320;
        public static final int dialog_message_incompatible_phone = 2131296321;
        public static final int dialog_message_no_cardboard = 2131296322;
        public static final int dialog_title = 2131296323;
        public static final int dialog_title_incompatible_phone = 2131296324;
        public static final int dialog_title_vr_core_not_enabled = 2131296325;
        public static final int dialog_title_vr_core_not_installed = 2131296326;
        public static final int dialog_title_warning = 2131296327;
        public static final int dialog_vr_core_not_enabled = 2131296328;
        public static final int dialog_vr_core_not_installed = 2131296329;
        public static final int go_to_playstore_button = 2131296330;
        public static final int go_to_vr_listeners_settings_button = 2131296331;
        public static final int gvr_vr_mode_component = 2131297927;
        public static final int no_browser_text = 2131296406;
        public static final int place_your_phone_into_cardboard = 2131296407;
        public static final int place_your_viewer_into_viewer_format = 2131296408;
        public static final int settings_button_content_description = 2131296409;
        public static final int setup_button = 2131296410;
        public static final int switch_viewer_action = 2131296411;
        public static final int switch_viewer_prompt = 2131296412;
    }


    public static final class style
    {

        public static final int ControlButton = 2131427599;
        public static final int GvrDialogTheme = 2131427474;
        public static final int NoSystemUI = 2131427667;
        public static final int UiButton = 2131427794;
        public static final int VrActivityTheme = 2131427795;
    }


    public R()
    {
    }
}
