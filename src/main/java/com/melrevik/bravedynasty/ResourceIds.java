/*
 * Holds 96 named int constants in a final class with nothing else to call. Together they take
 * every value from 2131165184 to 2131165279 exactly once, with no gaps and no duplicates. They are
 * listed in name order, ignoring case, not in value order. A new constant therefore goes in by
 * name, and its number must be checked against the whole range.
 */
package com.melrevik.bravedynasty;

public final class ResourceIds {
    /**
     * As static final ints set from literals, these are compile-time constants that Java copies
     * into each class reading them, so a changed value here reaches those classes only when they
     * are recompiled.
     */
    public static final int accept = 2131165186;

    /**
     * Sorting ignores case: APP_CHANNEL_BUGLY_USE sits between accept and app_id because "app_c"
     * sorts before "app_i", even though its value, 2131165269, is larger than both of theirs.
     */
    public static final int APP_CHANNEL_BUGLY_USE = 2131165269;

    public static final int app_id = 2131165262;

    public static final int app_name = 2131165271;

    public static final int APP_VERSION_BUGLY_USE = 2131165268;

    public static final int Bugly_APP_ID = 2131165266;

    public static final int Bugly_APP_Key = 2131165267;

    public static final int chartboost_app_id = 2131165278;

    public static final int chartboost_app_signature = 2131165279;

    /**
     * This field and the sixteen after it hold 2131165222 through 2131165238 consecutively, a run
     * where name order and value order agree.
     */
    public static final int com_facebook_device_auth_instructions = 2131165222;

    public static final int com_facebook_image_download_unknown_error = 2131165223;

    public static final int com_facebook_internet_permission_error_message = 2131165224;

    public static final int com_facebook_internet_permission_error_title = 2131165225;

    public static final int com_facebook_like_button_liked = 2131165226;

    public static final int com_facebook_like_button_not_liked = 2131165227;

    public static final int com_facebook_loading = 2131165228;

    public static final int com_facebook_loginview_cancel_action = 2131165229;

    public static final int com_facebook_loginview_log_in_button = 2131165230;

    public static final int com_facebook_loginview_log_in_button_long = 2131165231;

    public static final int com_facebook_loginview_log_out_action = 2131165232;

    public static final int com_facebook_loginview_log_out_button = 2131165233;

    public static final int com_facebook_loginview_logged_in_as = 2131165234;

    public static final int com_facebook_loginview_logged_in_using_facebook = 2131165235;

    public static final int com_facebook_send_button_text = 2131165236;

    public static final int com_facebook_share_button_text = 2131165237;

    public static final int com_facebook_tooltip_default = 2131165238;

    public static final int common_android_wear_notification_needs_update_text = 2131165193;

    public static final int common_android_wear_update_text = 2131165206;

    public static final int common_android_wear_update_title = 2131165204;

    /**
     * The enable group holds 2131165200, 2131165201 and 2131165202 in title, text, button order,
     * while name order lists them button, text, title.
     */
    public static final int common_google_play_services_enable_button = 2131165202;

    public static final int common_google_play_services_enable_text = 2131165201;

    public static final int common_google_play_services_enable_title = 2131165200;

    public static final int common_google_play_services_error_notification_requested_by_msg = 2131165195;

    /**
     * The install group runs title 2131165196, phone text 2131165197, tablet text 2131165198,
     * button 2131165199, so its values follow a different order than its names.
     */
    public static final int common_google_play_services_install_button = 2131165199;

    public static final int common_google_play_services_install_text_phone = 2131165197;

    public static final int common_google_play_services_install_text_tablet = 2131165198;

    public static final int common_google_play_services_install_title = 2131165196;

    public static final int common_google_play_services_invalid_account_text = 2131165210;

    public static final int common_google_play_services_invalid_account_title = 2131165209;

    public static final int common_google_play_services_needs_enabling_title = 2131165194;

    public static final int common_google_play_services_network_error_text = 2131165208;

    public static final int common_google_play_services_network_error_title = 2131165207;

    public static final int common_google_play_services_notification_needs_installation_title = 2131165191;

    public static final int common_google_play_services_notification_needs_update_title = 2131165192;

    public static final int common_google_play_services_notification_ticker = 2131165190;

    public static final int common_google_play_services_sign_in_failed_text = 2131165220;

    public static final int common_google_play_services_sign_in_failed_title = 2131165219;

    public static final int common_google_play_services_unknown_issue = 2131165211;

    public static final int common_google_play_services_unsupported_text = 2131165213;

    public static final int common_google_play_services_unsupported_title = 2131165212;

    public static final int common_google_play_services_update_button = 2131165214;

    public static final int common_google_play_services_update_text = 2131165205;

    public static final int common_google_play_services_update_title = 2131165203;

    public static final int common_open_on_phone = 2131165217;

    public static final int common_signin_button_text = 2131165215;

    public static final int common_signin_button_text_long = 2131165216;

    /**
     * This identifier is used exactly as it stands; it comes after every common_ name because '_'
     * sorts before 'o'.
     */
    public static final int commono_google_play_services_api_unavailable_text = 2131165218;

    public static final int create_calendar_message = 2131165189;

    public static final int create_calendar_title = 2131165188;

    public static final int CRITTERCISM_APP_ID = 2131165263;

    public static final int decline = 2131165187;

    public static final int dialog_msg_billing_not_supported = 2131165255;

    public static final int dialog_msg_cannot_connect = 2131165257;

    public static final int dialog_msg_exit_game = 2131165240;

    public static final int dialog_msg_gcm_error_account_missing = 2131165260;

    public static final int dialog_msg_gcm_error_authentication_failed = 2131165261;

    public static final int dialog_msg_need_mount_sd = 2131165248;

    public static final int dialog_msg_payment_purchased = 2131165258;

    public static final int dialog_msg_sd_space_not_enough = 2131165249;

    public static final int dialog_msg_unzip_failed = 2131165250;

    public static final int dialog_msg_unzipping_file = 2131165251;

    public static final int dialog_promission_cancel = 2131165252;

    /**
     * Here a dialog title sits one below its message: billing_not_supported is 2131165254 for the
     * title and 2131165255 for the message, and cannot_connect is 2131165256 and 2131165257.
     */
    public static final int dialog_title_billing_not_supported = 2131165254;

    public static final int dialog_title_cannot_connect = 2131165256;

    /**
     * dialog_title_gcm_error and the two dialog_msg_gcm_error constants hold three consecutive
     * values, 2131165259 to 2131165261.
     */
    public static final int dialog_title_gcm_error = 2131165259;

    /**
     * Not every pair is adjacent: dialog_title_unzipping_file is 2131165247 but
     * dialog_msg_unzipping_file is 2131165251, so one id cannot be derived from another by this
     * pattern.
     */
    public static final int dialog_title_unzipping_file = 2131165247;

    public static final int facebook_app_id = 2131165277;

    public static final int gms_app_id = 2131165276;

    public static final int google_billing_help_url = 2131165253;

    public static final int GrowMobile_APP_key = 2131165264;

    public static final int GrowMobile_APP_Secret_key = 2131165265;

    public static final int language = 2131165270;

    public static final int learn_more = 2131165245;

    public static final int local_notification_title = 2131165274;

    public static final int messenger_send_button_text = 2131165239;

    public static final int no = 2131165244;

    public static final int ok = 2131165242;

    public static final int open_url_tip = 2131165273;

    public static final int remind_me_later = 2131165246;

    public static final int send_mail_tip = 2131165272;

    public static final int senderId = 2131165275;

    public static final int sorry = 2131165241;

    public static final int store_picture_message = 2131165185;

    /**
     * store_picture_title and store_picture_message hold the two lowest values, 2131165184 and
     * 2131165185, though they appear near the end of the name order.
     */
    public static final int store_picture_title = 2131165184;

    public static final int wallet_buy_button_place_holder = 2131165221;

    /**
     * yes is the last field by name, but its value, 2131165243, is far below the top of the range,
     * so the final field does not mark the largest value.
     */
    public static final int yes = 2131165243;
}
