package ru.belnotra.cardsdk.android;

public final class R {
    public static final class anim {
        public static final int alfa_enable = 2130968586;
    }

    public static final class attr {
        public static final int adSize = 2130772001;
        public static final int adSizes = 2130772002;
        public static final int adUnitId = 2130772003;
        public static final int buttonSize = 2130772192;
        public static final int circleCrop = 2130772162;
        public static final int colorScheme = 2130772193;
        public static final int imageAspectRatio = 2130772161;
        public static final int imageAspectRatioAdjust = 2130772160;
        public static final int scopeUris = 2130772194;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131558528;
        public static final int common_google_signin_btn_text_dark_default = 2131558428;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558429;
        public static final int common_google_signin_btn_text_dark_focused = 2131558430;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558431;
        public static final int common_google_signin_btn_text_light = 2131558529;
        public static final int common_google_signin_btn_text_light_default = 2131558432;
        public static final int common_google_signin_btn_text_light_disabled = 2131558433;
        public static final int common_google_signin_btn_text_light_focused = 2131558434;
        public static final int common_google_signin_btn_text_light_pressed = 2131558435;
        public static final int common_google_signin_btn_tint = 2131558530;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837622;
        public static final int common_google_signin_btn_icon_dark = 2130837623;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837624;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837625;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837626;
        public static final int common_google_signin_btn_icon_disabled = 2130837627;
        public static final int common_google_signin_btn_icon_light = 2130837628;
        public static final int common_google_signin_btn_icon_light_focused = 2130837629;
        public static final int common_google_signin_btn_icon_light_normal = 2130837630;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837631;
        public static final int common_google_signin_btn_text_dark = 2130837632;
        public static final int common_google_signin_btn_text_dark_focused = 2130837633;
        public static final int common_google_signin_btn_text_dark_normal = 2130837634;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837635;
        public static final int common_google_signin_btn_text_disabled = 2130837636;
        public static final int common_google_signin_btn_text_light = 2130837637;
        public static final int common_google_signin_btn_text_light_focused = 2130837638;
        public static final int common_google_signin_btn_text_light_normal = 2130837639;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837640;
        public static final int fg_card = 2130837648;
        public static final int googleg_disabled_color_18 = 2130837650;
        public static final int googleg_standard_color_18 = 2130837651;
        public static final int ic_plusone_medium_off_client = 2130837805;
        public static final int ic_plusone_small_off_client = 2130837806;
        public static final int ic_plusone_standard_off_client = 2130837807;
        public static final int ic_plusone_tall_off_client = 2130837808;
    }

    public static final class id {
        public static final int adjust_height = 2131623966;
        public static final int adjust_width = 2131623967;
        public static final int auto = 2131623976;
        public static final int dark = 2131623977;
        public static final int icon_only = 2131623973;
        public static final int light = 2131623978;
        public static final int none = 2131623951;
        public static final int standard = 2131623974;
        public static final int wide = 2131623975;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131689488;
    }

    public static final class string {
        public static final int accept = 2131165203;
        public static final int common_atlas_market_enable_button = 2131165589;
        public static final int common_atlas_market_enable_text = 2131165590;
        public static final int common_atlas_market_enable_title = 2131165591;
        public static final int common_atlas_market_install_button = 2131165592;
        public static final int common_atlas_market_install_text_phone = 2131165593;
        public static final int common_atlas_market_install_text_tablet = 2131165594;
        public static final int common_atlas_market_install_title = 2131165595;
        public static final int common_atlas_market_update_button = 2131165596;
        public static final int common_atlas_market_update_text = 2131165597;
        public static final int common_atlas_market_update_title = 2131165598;
        public static final int common_google_play_services_enable_button = 2131165204;
        public static final int common_google_play_services_enable_text = 2131165205;
        public static final int common_google_play_services_enable_title = 2131165206;
        public static final int common_google_play_services_install_button = 2131165207;
        public static final int common_google_play_services_install_text = 2131165208;
        public static final int common_google_play_services_install_title = 2131165209;
        public static final int common_google_play_services_notification_ticker = 2131165210;
        public static final int common_google_play_services_unknown_issue = 2131165211;
        public static final int common_google_play_services_unsupported_text = 2131165212;
        public static final int common_google_play_services_update_button = 2131165213;
        public static final int common_google_play_services_update_text = 2131165214;
        public static final int common_google_play_services_update_title = 2131165215;
        public static final int common_google_play_services_updating_text = 2131165216;
        public static final int common_google_play_services_wear_update_text = 2131165217;
        public static final int common_open_on_phone = 2131165218;
        public static final int common_signin_button_text = 2131165219;
        public static final int common_signin_button_text_long = 2131165220;
        public static final int create_calendar_message = 2131165221;
        public static final int create_calendar_title = 2131165222;
        public static final int debug_menu_ad_information = 2131165223;
        public static final int debug_menu_creative_preview = 2131165224;
        public static final int debug_menu_title = 2131165225;
        public static final int debug_menu_troubleshooting = 2131165226;
        public static final int decline = 2131165227;
        public static final int gamehelper_app_misconfigured = 2131165613;
        public static final int gamehelper_license_failed = 2131165614;
        public static final int gamehelper_sign_in_failed = 2131165615;
        public static final int gamehelper_unknown_error = 2131165616;
        public static final int gms_game_helper_developer_error = 2131165617;
        public static final int gms_game_helper_license_check_failed = 2131165618;
        public static final int gms_game_helper_network_error = 2131165619;
        public static final int gms_game_helper_service_invalid = 2131165620;
        public static final int gms_game_helper_sign_in_required_error = 2131165621;
        public static final int gms_game_helper_signing_in = 2131165622;
        public static final int gms_game_helper_signing_out = 2131165623;
        public static final int gms_game_helper_unknown_error = 2131165624;
        public static final int gms_game_rmi_and_wait_response = 2131165625;
        public static final int gms_game_rmi_and_wait_responses = 2131165626;
        public static final int statistics_stopwatch_stamp = 2131165699;
        public static final int store_picture_message = 2131165230;
        public static final int store_picture_title = 2131165231;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = {2130772001, 2130772002, 2130772003};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {2130772160, 2130772161, 2130772162};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {2130772192, 2130772193, 2130772194};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131427670;
    }
}
