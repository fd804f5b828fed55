package com.google.android.gms.appindexing;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130772137;
        public static final int circleCrop = 2130772082;
        public static final int colorScheme = 2130772138;
        public static final int imageAspectRatio = 2130772081;
        public static final int imageAspectRatioAdjust = 2130772080;
        public static final int scopeUris = 2130772139;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131558519;
        public static final int common_google_signin_btn_text_dark = 2131558650;
        public static final int common_google_signin_btn_text_dark_default = 2131558524;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558525;
        public static final int common_google_signin_btn_text_dark_focused = 2131558526;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558527;
        public static final int common_google_signin_btn_text_light = 2131558651;
        public static final int common_google_signin_btn_text_light_default = 2131558528;
        public static final int common_google_signin_btn_text_light_disabled = 2131558529;
        public static final int common_google_signin_btn_text_light_focused = 2131558530;
        public static final int common_google_signin_btn_text_light_pressed = 2131558531;
        public static final int common_plus_signin_btn_text_dark = 2131558652;
        public static final int common_plus_signin_btn_text_dark_default = 2131558532;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131558533;
        public static final int common_plus_signin_btn_text_dark_focused = 2131558534;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131558535;
        public static final int common_plus_signin_btn_text_light = 2131558653;
        public static final int common_plus_signin_btn_text_light_default = 2131558536;
        public static final int common_plus_signin_btn_text_light_disabled = 2131558537;
        public static final int common_plus_signin_btn_text_light_focused = 2131558538;
        public static final int common_plus_signin_btn_text_light_pressed = 2131558539;
    }

    public static final class dimen {
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837726;
        public static final int common_google_signin_btn_icon_dark = 2130837727;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837728;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837729;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837730;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837731;
        public static final int common_google_signin_btn_icon_light = 2130837732;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837733;
        public static final int common_google_signin_btn_icon_light_focused = 2130837734;
        public static final int common_google_signin_btn_icon_light_normal = 2130837735;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837736;
        public static final int common_google_signin_btn_text_dark = 2130837737;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837738;
        public static final int common_google_signin_btn_text_dark_focused = 2130837739;
        public static final int common_google_signin_btn_text_dark_normal = 2130837740;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837741;
        public static final int common_google_signin_btn_text_light = 2130837742;
        public static final int common_google_signin_btn_text_light_disabled = 2130837743;
        public static final int common_google_signin_btn_text_light_focused = 2130837744;
        public static final int common_google_signin_btn_text_light_normal = 2130837745;
        public static final int common_google_signin_btn_text_light_pressed = 2130837746;
        public static final int common_ic_googleplayservices = 2130837747;
        public static final int common_plus_signin_btn_icon_dark = 2130837748;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837749;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837750;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837751;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837752;
        public static final int common_plus_signin_btn_icon_light = 2130837753;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837754;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837755;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837756;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837757;
        public static final int common_plus_signin_btn_text_dark = 2130837758;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837759;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837760;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837761;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837762;
        public static final int common_plus_signin_btn_text_light = 2130837763;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837764;
        public static final int common_plus_signin_btn_text_light_focused = 2130837765;
        public static final int common_plus_signin_btn_text_light_normal = 2130837766;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837767;
    }

    public static final class id {
        public static final int adjust_height = 2131624010;
        public static final int adjust_width = 2131624011;
        public static final int auto = 2131624029;
        public static final int dark = 2131624030;
        public static final int icon_only = 2131624026;
        public static final int light = 2131624031;
        public static final int none = 2131623968;
        public static final int normal = 2131623964;
        public static final int standard = 2131624027;
        public static final int wide = 2131624028;
        public static final int wrap_content = 2131624036;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427339;
    }

    public static final class layout {
    }

    public static final class raw {
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 2131165274;
        public static final int auth_google_play_services_client_google_display_name = 2131165275;
        public static final int common_google_play_services_api_unavailable_text = 2131165197;
        public static final int common_google_play_services_enable_button = 2131165198;
        public static final int common_google_play_services_enable_text = 2131165199;
        public static final int common_google_play_services_enable_title = 2131165200;
        public static final int common_google_play_services_install_button = 2131165201;
        public static final int common_google_play_services_install_text_phone = 2131165202;
        public static final int common_google_play_services_install_text_tablet = 2131165203;
        public static final int common_google_play_services_install_title = 2131165204;
        public static final int common_google_play_services_invalid_account_text = 2131165205;
        public static final int common_google_play_services_invalid_account_title = 2131165206;
        public static final int common_google_play_services_network_error_text = 2131165207;
        public static final int common_google_play_services_network_error_title = 2131165208;
        public static final int common_google_play_services_notification_ticker = 2131165209;
        public static final int common_google_play_services_restricted_profile_text = 2131165210;
        public static final int common_google_play_services_restricted_profile_title = 2131165211;
        public static final int common_google_play_services_sign_in_failed_text = 2131165212;
        public static final int common_google_play_services_sign_in_failed_title = 2131165213;
        public static final int common_google_play_services_unknown_issue = 2131165214;
        public static final int common_google_play_services_unsupported_text = 2131165215;
        public static final int common_google_play_services_unsupported_title = 2131165216;
        public static final int common_google_play_services_update_button = 2131165217;
        public static final int common_google_play_services_update_text = 2131165218;
        public static final int common_google_play_services_update_title = 2131165219;
        public static final int common_google_play_services_updating_text = 2131165220;
        public static final int common_google_play_services_updating_title = 2131165221;
        public static final int common_google_play_services_wear_update_text = 2131165222;
        public static final int common_open_on_phone = 2131165223;
        public static final int common_signin_button_text = 2131165224;
        public static final int common_signin_button_text_long = 2131165225;
    }

    public static final class style {
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {attr.imageAspectRatioAdjust, attr.imageAspectRatio, attr.circleCrop};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {attr.buttonSize, attr.colorScheme, attr.scopeUris};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
