/*
 * Keeps integer ids for dimension resources as public constants; the class has no state or logic,
 * and callers read the fields directly. The values rise in the order listed and none repeats. They
 * are not consecutive throughout, so code must not reach one id by adding to another.
 */
package com.facebook.android;

/**
 * Resource ids for dimensions.
 */
@SuppressWarnings("unused")
public final class e_2 {
    /**
     * Each field is a constant expression, so its value is inlined wherever it is referenced;
     * editing a number here leaves already-compiled users holding the old one.
     */
    public static final int com_facebook_loginview_compound_drawable_padding = 2131165274;
    public static final int com_facebook_loginview_padding_bottom = 2131165275;
    public static final int com_facebook_loginview_padding_left = 2131165276;
    public static final int com_facebook_loginview_padding_right = 2131165277;
    public static final int com_facebook_loginview_padding_top = 2131165278;
    public static final int com_facebook_loginview_text_size = 2131165279;
    public static final int com_facebook_picker_divider_width = 2131165280;
    public static final int com_facebook_picker_place_image_size = 2131165281;
    public static final int com_facebook_profilepictureview_preset_size_large = 2131165282;
    public static final int com_facebook_profilepictureview_preset_size_normal = 2131165283;
    public static final int com_facebook_profilepictureview_preset_size_small = 2131165284;
    public static final int com_facebook_usersettingsfragment_profile_picture_height = 2131165285;
    public static final int com_facebook_usersettingsfragment_profile_picture_width = 2131165286;
    /**
     * These ids continue one past the previous block, 2131165286 to 2131165287, so the run started
     * at the top goes on through this group.
     */
    public static final int compat_button_inset_horizontal_material = 2131165287;
    public static final int compat_button_inset_vertical_material = 2131165288;
    public static final int compat_button_padding_horizontal_material = 2131165289;
    public static final int compat_button_padding_vertical_material = 2131165290;
    public static final int compat_control_corner_material = 2131165291;
    public static final int compat_notification_large_icon_max_height = 2131165292;
    public static final int compat_notification_large_icon_max_width = 2131165293;
    /**
     * The value here jumps well past the one above it, 2131165293 to 2131165478, so the table is
     * not one unbroken run of ids.
     */
    public static final int notification_action_icon_size = 2131165478;
    public static final int notification_action_text_size = 2131165479;
    public static final int notification_big_circle_margin = 2131165480;
    public static final int notification_content_margin_start = 2131165481;
    public static final int notification_large_icon_height = 2131165482;
    public static final int notification_large_icon_width = 2131165483;
    public static final int notification_main_column_padding_top = 2131165484;
    public static final int notification_media_narrow_margin = 2131165485;
    public static final int notification_right_icon_size = 2131165486;
    public static final int notification_right_side_padding_top = 2131165487;
    public static final int notification_small_icon_background_padding = 2131165488;
    public static final int notification_small_icon_size_as_large = 2131165489;
    public static final int notification_subtext_size = 2131165490;
    public static final int notification_top_pad = 2131165491;
    public static final int notification_top_pad_large_text = 2131165492;
    /**
     * Another gap opens here, from 2131165492 to 2131165508; only neighbours inside a run differ
     * by exactly one.
     */
    public static final int subtitle_corner_radius = 2131165508;
    public static final int subtitle_outline_width = 2131165509;
    public static final int subtitle_shadow_offset = 2131165510;
    public static final int subtitle_shadow_radius = 2131165511;

}
