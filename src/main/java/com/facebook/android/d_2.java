/*
 * Holds integer ids for color resources as compile-time constants, with no state or behavior.
 * Because each is a static final int set to a literal, the compiler copies the value into any
 * class that uses it. A changed value therefore reaches callers only after they are recompiled,
 * and the constants can also serve as switch case labels.
 */
package com.facebook.android;

/**
 * Resource ids for colors.
 */
@SuppressWarnings("unused")
public final class d_2 {
    public static final int com_facebook_blue = 2131099702;
    public static final int com_facebook_loginview_text_color = 2131099703;
    public static final int com_facebook_picker_search_bar_background = 2131099704;
    public static final int com_facebook_picker_search_bar_text = 2131099705;
    public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131099706;
    public static final int com_facebook_usersettingsfragment_connected_text_color = 2131099707;
    public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131099708;
    public static final int notification_action_color_filter = 2131099834;
    public static final int notification_icon_bg_color = 2131099835;
    public static final int notification_material_background_media_default_color = 2131099836;
    public static final int primary_text_default_material_dark = 2131099851;
    public static final int ripple_material_light = 2131099858;
    public static final int secondary_text_default_material_dark = 2131099859;
    public static final int secondary_text_default_material_light = 2131099860;

}
