package com.google.android.gms.ads;

public final class R {

	public static final class attr {
		public static final int adSize = 0x7f030022;
		public static final int adSizes = 0x7f030023;
		public static final int adUnitId = 0x7f030024;
		public static final int ambientEnabled = 0x7f03002c;
		public static final int buttonSize = 0x7f030044;
		public static final int cameraBearing = 0x7f030049;
		public static final int cameraTargetLat = 0x7f03004a;
		public static final int cameraTargetLng = 0x7f03004b;
		public static final int cameraTilt = 0x7f03004c;
		public static final int cameraZoom = 0x7f03004d;
		public static final int circleCrop = 0x7f030050;
		public static final int colorScheme = 0x7f03005f;
		public static final int imageAspectRatio = 0x7f030091;
		public static final int imageAspectRatioAdjust = 0x7f030092;
		public static final int liteMode = 0x7f0300a4;
		public static final int mapType = 0x7f0300a7;
		public static final int scopeUris = 0x7f0300c3;
		public static final int uiCompass = 0x7f03010a;
		public static final int uiMapToolbar = 0x7f03010b;
		public static final int uiRotateGestures = 0x7f03010c;
		public static final int uiScrollGestures = 0x7f03010d;
		public static final int uiTiltGestures = 0x7f03010e;
		public static final int uiZoomControls = 0x7f03010f;
		public static final int uiZoomGestures = 0x7f030110;
		public static final int useViewLifecycle = 0x7f030111;
		public static final int zOrderOnTop = 0x7f03011d;
	}

	public static final class color {
		public static final int common_action_bar_splitter = 0x7f05002b;
		public static final int common_google_signin_btn_text_dark = 0x7f05002c;
		public static final int common_google_signin_btn_text_dark_default = 0x7f05002d;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f05002e;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f05002f;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f050030;
		public static final int common_google_signin_btn_text_light = 0x7f050031;
		public static final int common_google_signin_btn_text_light_default = 0x7f050032;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f050033;
		public static final int common_google_signin_btn_text_light_focused = 0x7f050034;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f050035;
		public static final int common_plus_signin_btn_text_dark = 0x7f050036;
		public static final int common_plus_signin_btn_text_dark_default = 0x7f050037;
		public static final int common_plus_signin_btn_text_dark_disabled = 0x7f050038;
		public static final int common_plus_signin_btn_text_dark_focused = 0x7f050039;
		public static final int common_plus_signin_btn_text_dark_pressed = 0x7f05003a;
		public static final int common_plus_signin_btn_text_light = 0x7f05003b;
		public static final int common_plus_signin_btn_text_light_default = 0x7f05003c;
		public static final int common_plus_signin_btn_text_light_disabled = 0x7f05003d;
		public static final int common_plus_signin_btn_text_light_focused = 0x7f05003e;
		public static final int common_plus_signin_btn_text_light_pressed = 0x7f05003f;
	}

	public static final class drawable {
		public static final int common_full_open_on_phone = 0x7f070067;
		public static final int common_google_signin_btn_icon_dark = 0x7f070068;
		public static final int common_google_signin_btn_icon_dark_disabled = 0x7f070069;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f07006a;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f07006b;
		public static final int common_google_signin_btn_icon_dark_pressed = 0x7f07006c;
		public static final int common_google_signin_btn_icon_light = 0x7f07006d;
		public static final int common_google_signin_btn_icon_light_disabled = 0x7f07006e;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f07006f;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f070070;
		public static final int common_google_signin_btn_icon_light_pressed = 0x7f070071;
		public static final int common_google_signin_btn_text_dark = 0x7f070072;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f070073;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f070074;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f070075;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f070076;
		public static final int common_google_signin_btn_text_light = 0x7f070077;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f070078;
		public static final int common_google_signin_btn_text_light_focused = 0x7f070079;
		public static final int common_google_signin_btn_text_light_normal = 0x7f07007a;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f07007b;
		public static final int common_ic_googleplayservices = 0x7f07007c;
		public static final int common_plus_signin_btn_icon_dark = 0x7f07007d;
		public static final int common_plus_signin_btn_icon_dark_disabled = 0x7f07007e;
		public static final int common_plus_signin_btn_icon_dark_focused = 0x7f07007f;
		public static final int common_plus_signin_btn_icon_dark_normal = 0x7f070080;
		public static final int common_plus_signin_btn_icon_dark_pressed = 0x7f070081;
		public static final int common_plus_signin_btn_icon_light = 0x7f070082;
		public static final int common_plus_signin_btn_icon_light_disabled = 0x7f070083;
		public static final int common_plus_signin_btn_icon_light_focused = 0x7f070084;
		public static final int common_plus_signin_btn_icon_light_normal = 0x7f070085;
		public static final int common_plus_signin_btn_icon_light_pressed = 0x7f070086;
		public static final int common_plus_signin_btn_text_dark = 0x7f070087;
		public static final int common_plus_signin_btn_text_dark_disabled = 0x7f070088;
		public static final int common_plus_signin_btn_text_dark_focused = 0x7f070089;
		public static final int common_plus_signin_btn_text_dark_normal = 0x7f07008a;
		public static final int common_plus_signin_btn_text_dark_pressed = 0x7f07008b;
		public static final int common_plus_signin_btn_text_light = 0x7f07008c;
		public static final int common_plus_signin_btn_text_light_disabled = 0x7f07008d;
		public static final int common_plus_signin_btn_text_light_focused = 0x7f07008e;
		public static final int common_plus_signin_btn_text_light_normal = 0x7f07008f;
		public static final int common_plus_signin_btn_text_light_pressed = 0x7f070090;
		public static final int powered_by_google_dark = 0x7f0700ca;
		public static final int powered_by_google_light = 0x7f0700cb;
	}

	public static final class id {
		public static final int adjust_height = 0x7f080020;
		public static final int adjust_width = 0x7f080021;
		public static final int auto = 0x7f08002b;
		public static final int dark = 0x7f08004b;
		public static final int hybrid = 0x7f08007c;
		public static final int icon_only = 0x7f080082;
		public static final int light = 0x7f080089;
		public static final int none = 0x7f08009c;
		public static final int normal = 0x7f08009d;
		public static final int satellite = 0x7f0800d2;
		public static final int standard = 0x7f0800ed;
		public static final int terrain = 0x7f0800f2;
		public static final int wide = 0x7f08010e;
		public static final int wrap_content = 0x7f080110;
	}

	public static final class integer {
		public static final int google_play_services_version = 0x7f090004;
	}

	public static final class string {
		public static final int accept = 0x7f0d0020;
		public static final int auth_google_play_services_client_facebook_display_name = 0x7f0d0027;
		public static final int auth_google_play_services_client_google_display_name = 0x7f0d0028;
		public static final int common_android_wear_notification_needs_update_text = 0x7f0d002c;
		public static final int common_android_wear_update_text = 0x7f0d002d;
		public static final int common_android_wear_update_title = 0x7f0d002e;
		public static final int common_google_play_services_api_unavailable_text = 0x7f0d002f;
		public static final int common_google_play_services_enable_button = 0x7f0d0030;
		public static final int common_google_play_services_enable_text = 0x7f0d0031;
		public static final int common_google_play_services_enable_title = 0x7f0d0032;
		public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f0d0033;
		public static final int common_google_play_services_install_button = 0x7f0d0034;
		public static final int common_google_play_services_install_text_phone = 0x7f0d0035;
		public static final int common_google_play_services_install_text_tablet = 0x7f0d0036;
		public static final int common_google_play_services_install_title = 0x7f0d0037;
		public static final int common_google_play_services_invalid_account_text = 0x7f0d0038;
		public static final int common_google_play_services_invalid_account_title = 0x7f0d0039;
		public static final int common_google_play_services_needs_enabling_title = 0x7f0d003a;
		public static final int common_google_play_services_network_error_text = 0x7f0d003b;
		public static final int common_google_play_services_network_error_title = 0x7f0d003c;
		public static final int common_google_play_services_notification_needs_update_title = 0x7f0d003d;
		public static final int common_google_play_services_notification_ticker = 0x7f0d003e;
		public static final int common_google_play_services_sign_in_failed_text = 0x7f0d003f;
		public static final int common_google_play_services_sign_in_failed_title = 0x7f0d0040;
		public static final int common_google_play_services_unknown_issue = 0x7f0d0041;
		public static final int common_google_play_services_unsupported_text = 0x7f0d0042;
		public static final int common_google_play_services_unsupported_title = 0x7f0d0043;
		public static final int common_google_play_services_update_button = 0x7f0d0044;
		public static final int common_google_play_services_update_text = 0x7f0d0045;
		public static final int common_google_play_services_update_title = 0x7f0d0046;
		public static final int common_google_play_services_updating_text = 0x7f0d0047;
		public static final int common_google_play_services_updating_title = 0x7f0d0048;
		public static final int common_open_on_phone = 0x7f0d0049;
		public static final int common_signin_button_text = 0x7f0d004a;
		public static final int common_signin_button_text_long = 0x7f0d004b;
		public static final int create_calendar_message = 0x7f0d004e;
		public static final int create_calendar_title = 0x7f0d004f;
		public static final int decline = 0x7f0d0051;
		public static final int store_picture_message = 0x7f0d0084;
		public static final int store_picture_title = 0x7f0d0085;
	}

	public static final class style {
		public static final int Theme_IAPTheme = 0x7f0e0121;
	}

	public static final class styleable {

		public static final int[] AdsAttrs = { 0x7f030022, 0x7f030023,
				0x7f030024 };
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;

		public static final int[] LoadingImageView = { 0x7f030050, 0x7f030091,
				0x7f030092 };
		public static final int LoadingImageView_circleCrop = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;

		public static final int[] MapAttrs = { 0x7f03002c, 0x7f030049,
				0x7f03004a, 0x7f03004b, 0x7f03004c, 0x7f03004d, 0x7f0300a4,
				0x7f0300a7, 0x7f03010a, 0x7f03010b, 0x7f03010c, 0x7f03010d,
				0x7f03010e, 0x7f03010f, 0x7f030110, 0x7f030111, 0x7f03011d };
		public static final int MapAttrs_ambientEnabled = 0;
		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraTargetLat = 2;
		public static final int MapAttrs_cameraTargetLng = 3;
		public static final int MapAttrs_cameraTilt = 4;
		public static final int MapAttrs_cameraZoom = 5;
		public static final int MapAttrs_liteMode = 6;
		public static final int MapAttrs_mapType = 7;
		public static final int MapAttrs_uiCompass = 8;
		public static final int MapAttrs_uiMapToolbar = 9;
		public static final int MapAttrs_uiRotateGestures = 10;
		public static final int MapAttrs_uiScrollGestures = 11;
		public static final int MapAttrs_uiTiltGestures = 12;
		public static final int MapAttrs_uiZoomControls = 13;
		public static final int MapAttrs_uiZoomGestures = 14;
		public static final int MapAttrs_useViewLifecycle = 15;
		public static final int MapAttrs_zOrderOnTop = 16;

		public static final int[] SignInButton = { 0x7f030044, 0x7f03005f,
				0x7f0300c3 };
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
	}
}
