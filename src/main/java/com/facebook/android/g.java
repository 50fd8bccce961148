/*
 * Lists integer resource ids as public constants, with nothing that runs or changes at runtime.
 * Each value is unique in the table and larger than the one listed before it. The steps between
 * neighbours vary, so an id cannot be worked out from its position or from another id.
 */
package com.facebook.android;

/**
 * Resource ids for views.
 */
@SuppressWarnings("unused")
public final class g {
    /**
     * Being constant expressions, these values are copied into referencing classes at compile time
     * and can label switch cases; changing one here requires rebuilding every user.
     */
    public static final int action0 = 2131296310;
    public static final int action_container = 2131296318;
    public static final int action_divider = 2131296320;
    public static final int action_image = 2131296321;
    public static final int action_text = 2131296328;
    public static final int actions = 2131296329;
    public static final int async = 2131296357;
    public static final int blocking = 2131296366;
    public static final int bottom = 2131296376;
    public static final int cancel_action = 2131296409;
    public static final int chronometer = 2131296442;
    /**
     * The com_facebook_ entries form one run of consecutive values, 2131296477 through 2131296496.
     */
    public static final int com_facebook_login_activity_progress_bar = 2131296477;
    public static final int com_facebook_picker_activity_circle = 2131296478;
    public static final int com_facebook_picker_checkbox = 2131296479;
    public static final int com_facebook_picker_checkbox_stub = 2131296480;
    public static final int com_facebook_picker_divider = 2131296481;
    public static final int com_facebook_picker_done_button = 2131296482;
    public static final int com_facebook_picker_image = 2131296483;
    public static final int com_facebook_picker_list_section_header = 2131296484;
    public static final int com_facebook_picker_list_view = 2131296485;
    public static final int com_facebook_picker_profile_pic_stub = 2131296486;
    public static final int com_facebook_picker_row_activity_circle = 2131296487;
    public static final int com_facebook_picker_search_text = 2131296488;
    public static final int com_facebook_picker_title = 2131296489;
    public static final int com_facebook_picker_title_bar = 2131296490;
    public static final int com_facebook_picker_title_bar_stub = 2131296491;
    public static final int com_facebook_picker_top_bar = 2131296492;
    public static final int com_facebook_search_bar_view = 2131296493;
    public static final int com_facebook_usersettingsfragment_login_button = 2131296494;
    public static final int com_facebook_usersettingsfragment_logo_image = 2131296495;
    public static final int com_facebook_usersettingsfragment_profile_name = 2131296496;
    /**
     * Values skip ahead here, from 2131296496 to 2131296591, as they do at several other points,
     * so neighbouring names need not have neighbouring ids.
     */
    public static final int end = 2131296591;
    public static final int end_padder = 2131296592;
    public static final int forever = 2131296625;
    public static final int icon = 2131296653;
    public static final int icon_group = 2131296654;
    public static final int info = 2131296667;
    public static final int italic = 2131296685;
    public static final int large = 2131296688;
    public static final int left = 2131296692;
    public static final int line1 = 2131296699;
    public static final int line3 = 2131296701;
    public static final int media_actions = 2131296745;
    public static final int none = 2131296797;
    public static final int normal = 2131296798;
    public static final int notification_background = 2131296800;
    public static final int notification_main_column = 2131296801;
    public static final int notification_main_column_container = 2131296802;
    public static final int picker_subtitle = 2131296864;
    public static final int right = 2131296933;
    public static final int right_icon = 2131296936;
    public static final int right_side = 2131296937;
    public static final int small = 2131297024;
    public static final int start = 2131297039;
    public static final int status_bar_latest_event_content = 2131297040;
    public static final int tag_transition_group = 2131297057;
    public static final int tag_unhandled_key_event_manager = 2131297058;
    public static final int tag_unhandled_key_listeners = 2131297059;
    public static final int text = 2131297066;
    public static final int text2 = 2131297067;
    public static final int time = 2131297083;
    public static final int title = 2131297095;
    /**
     * Names run in alphabetical order and the values ascend with them. An entry inserted by name
     * keeps the table sorted only if its value also falls between those of its neighbours.
     */
    public static final int top = 2131297104;

}
