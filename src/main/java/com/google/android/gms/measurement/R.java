package com.google.android.gms.measurement;

public final class R {
    public static final class attr {
        public static final int ambientEnabled = 2130772084;
        public static final int buttonSize = 2130772125;
        public static final int cameraBearing = 2130772069;
        public static final int cameraTargetLat = 2130772070;
        public static final int cameraTargetLng = 2130772071;
        public static final int cameraTilt = 2130772072;
        public static final int cameraZoom = 2130772073;
        public static final int circleCrop = 2130772067;
        public static final int colorScheme = 2130772126;
        public static final int imageAspectRatio = 2130772066;
        public static final int imageAspectRatioAdjust = 2130772065;
        public static final int liteMode = 2130772074;
        public static final int mapType = 2130772068;
        public static final int scopeUris = 2130772127;
        public static final int uiCompass = 2130772075;
        public static final int uiMapToolbar = 2130772083;
        public static final int uiRotateGestures = 2130772076;
        public static final int uiScrollGestures = 2130772077;
        public static final int uiTiltGestures = 2130772078;
        public static final int uiZoomControls = 2130772079;
        public static final int uiZoomGestures = 2130772080;
        public static final int useViewLifecycle = 2130772081;
        public static final int zOrderOnTop = 2130772082;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131558447;
        public static final int common_google_signin_btn_text_dark = 2131558549;
        public static final int common_google_signin_btn_text_dark_default = 2131558448;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558449;
        public static final int common_google_signin_btn_text_dark_focused = 2131558450;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558451;
        public static final int common_google_signin_btn_text_light = 2131558550;
        public static final int common_google_signin_btn_text_light_default = 2131558452;
        public static final int common_google_signin_btn_text_light_disabled = 2131558453;
        public static final int common_google_signin_btn_text_light_focused = 2131558454;
        public static final int common_google_signin_btn_text_light_pressed = 2131558455;
        public static final int common_plus_signin_btn_text_dark = 2131558551;
        public static final int common_plus_signin_btn_text_dark_default = 2131558456;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131558457;
        public static final int common_plus_signin_btn_text_dark_focused = 2131558458;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131558459;
        public static final int common_plus_signin_btn_text_light = 2131558552;
        public static final int common_plus_signin_btn_text_light_default = 2131558460;
        public static final int common_plus_signin_btn_text_light_disabled = 2131558461;
        public static final int common_plus_signin_btn_text_light_focused = 2131558462;
        public static final int common_plus_signin_btn_text_light_pressed = 2131558463;
        public static final int place_autocomplete_prediction_primary_text = 2131558493;
        public static final int place_autocomplete_prediction_primary_text_highlight = 2131558494;
        public static final int place_autocomplete_prediction_secondary_text = 2131558495;
        public static final int place_autocomplete_search_hint = 2131558496;
        public static final int place_autocomplete_search_text = 2131558497;
        public static final int place_autocomplete_separator = 2131558498;
    }

    public static final class dimen {
        public static final int place_autocomplete_button_padding = 2131230839;
        public static final int place_autocomplete_powered_by_google_height = 2131230840;
        public static final int place_autocomplete_powered_by_google_start = 2131230841;
        public static final int place_autocomplete_prediction_height = 2131230842;
        public static final int place_autocomplete_prediction_horizontal_margin = 2131230843;
        public static final int place_autocomplete_prediction_primary_text = 2131230844;
        public static final int place_autocomplete_prediction_secondary_text = 2131230845;
        public static final int place_autocomplete_progress_horizontal_margin = 2131230846;
        public static final int place_autocomplete_progress_size = 2131230847;
        public static final int place_autocomplete_separator_start = 2131230848;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837670;
        public static final int common_google_signin_btn_icon_dark = 2130837671;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837672;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837673;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837674;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837675;
        public static final int common_google_signin_btn_icon_light = 2130837676;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837677;
        public static final int common_google_signin_btn_icon_light_focused = 2130837678;
        public static final int common_google_signin_btn_icon_light_normal = 2130837679;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837680;
        public static final int common_google_signin_btn_text_dark = 2130837681;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837682;
        public static final int common_google_signin_btn_text_dark_focused = 2130837683;
        public static final int common_google_signin_btn_text_dark_normal = 2130837684;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837685;
        public static final int common_google_signin_btn_text_light = 2130837686;
        public static final int common_google_signin_btn_text_light_disabled = 2130837687;
        public static final int common_google_signin_btn_text_light_focused = 2130837688;
        public static final int common_google_signin_btn_text_light_normal = 2130837689;
        public static final int common_google_signin_btn_text_light_pressed = 2130837690;
        public static final int common_ic_googleplayservices = 2130837691;
        public static final int common_plus_signin_btn_icon_dark = 2130837692;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837693;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837694;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837695;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837696;
        public static final int common_plus_signin_btn_icon_light = 2130837697;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837698;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837699;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837700;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837701;
        public static final int common_plus_signin_btn_text_dark = 2130837702;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837703;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837704;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837705;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837706;
        public static final int common_plus_signin_btn_text_light = 2130837707;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837708;
        public static final int common_plus_signin_btn_text_light_focused = 2130837709;
        public static final int common_plus_signin_btn_text_light_normal = 2130837710;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837711;
        public static final int places_ic_clear = 2130837763;
        public static final int places_ic_search = 2130837764;
        public static final int powered_by_google_dark = 2130837766;
        public static final int powered_by_google_light = 2130837767;
    }

    public static final class id {
        public static final int adjust_height = 2131623980;
        public static final int adjust_width = 2131623981;
        public static final int auto = 2131623993;
        public static final int dark = 2131623994;
        public static final int hybrid = 2131623982;
        public static final int icon_only = 2131623990;
        public static final int light = 2131623995;
        public static final int none = 2131623952;
        public static final int normal = 2131623948;
        public static final int place_autocomplete_clear_button = 2131624369;
        public static final int place_autocomplete_powered_by_google = 2131624371;
        public static final int place_autocomplete_prediction_primary_text = 2131624373;
        public static final int place_autocomplete_prediction_secondary_text = 2131624374;
        public static final int place_autocomplete_progress = 2131624372;
        public static final int place_autocomplete_search_button = 2131624367;
        public static final int place_autocomplete_search_input = 2131624368;
        public static final int place_autocomplete_separator = 2131624370;
        public static final int satellite = 2131623983;
        public static final int standard = 2131623991;
        public static final int terrain = 2131623984;
        public static final int wide = 2131623992;
        public static final int wrap_content = 2131624000;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427334;
    }

    public static final class layout {
        public static final int place_autocomplete_fragment = 2130968680;
        public static final int place_autocomplete_item_powered_by_google = 2130968681;
        public static final int place_autocomplete_item_prediction = 2130968682;
        public static final int place_autocomplete_progress = 2130968683;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class string {
        public static final int accept = 2131165229;
        public static final int auth_google_play_services_client_facebook_display_name = 2131165403;
        public static final int auth_google_play_services_client_google_display_name = 2131165404;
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
        public static final int place_autocomplete_clear_button = 2131165226;
        public static final int place_autocomplete_search_hint = 2131165227;
    }

    public static final class style {
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130772065, 2130772066, 2130772067};
        public static final int[] MapAttrs = {2130772068, 2130772069, 2130772070, 2130772071, 2130772072, 2130772073, 2130772074, 2130772075, 2130772076, 2130772077, 2130772078, 2130772079, 2130772080, 2130772081, 2130772082, 2130772083, 2130772084};
        public static final int[] SignInButton = {2130772125, 2130772126, 2130772127};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
