package com.eltavo.player;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099751;
        public static int ic_launcher_foreground = 2131099752;
    }

    public static final class drawable {
        private drawable() {}
        public static int badge_circle = 2131230841;
        public static int button_primary = 2131230850;
        public static int card_bg = 2131230851;
        public static int ic_dots_vertical = 2131230945;
        public static int ic_remote_view = 2131230954;
        public static int input_background = 2131230956;
        public static int pill_bg = 2131231029;
    }

    public static final class id {
        private id() {}
        public static int a11yStatusPill = 2131361806;
        public static int accessibilityStatus = 2131361808;
        public static int batteryRow = 2131361884;
        public static int batteryStatus = 2131361885;
        public static int connectBtn = 2131361921;
        public static int continueBtn = 2131361927;
        public static int enableAccessibilityBtn = 2131361975;
        public static int enableBatteryBtn = 2131361976;
        public static int enableFullscreenBtn = 2131361977;
        public static int enableInstallBtn = 2131361978;
        public static int enableLauncherBtn = 2131361979;
        public static int enableLocationBtn = 2131361980;
        public static int enableNotificationBtn = 2131361981;
        public static int enableOverlayBtn = 2131361982;
        public static int enableWriteSettingsBtn = 2131361983;
        public static int fullscreenRow = 2131362060;
        public static int fullscreenStatus = 2131362061;
        public static int imageView = 2131362084;
        public static int installStatus = 2131362089;
        public static int launcherRow = 2131362098;
        public static int launcherStatus = 2131362099;
        public static int locationRow = 2131362109;
        public static int locationStatus = 2131362110;
        public static int nativePlayerView = 2131362173;
        public static int notificationRow = 2131362189;
        public static int notificationStatus = 2131362190;
        public static int openA11yBtn = 2131362198;
        public static int openAppInfoBtn = 2131362199;
        public static int overlayRow = 2131362216;
        public static int overlayStatus = 2131362217;
        public static int pairingCodeText = 2131362220;
        public static int pairingQr = 2131362221;
        public static int pairingQrHint = 2131362222;
        public static int pairingSection = 2131362223;
        public static int pipLayout = 2131362235;
        public static int playerView = 2131362236;
        public static int progressBar = 2131362241;
        public static int rootLayout = 2131362253;
        public static int serverSection = 2131362279;
        public static int serverUrlInput = 2131362280;
        public static int skipText = 2131362289;
        public static int statusOverlay = 2131362316;
        public static int statusText = 2131362317;
        public static int writeSettingsRow = 2131362395;
        public static int writeSettingsStatus = 2131362396;
        public static int youtubeWebView = 2131362399;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558428;
        public static int activity_owner_accessibility = 2131558429;
        public static int activity_provisioning = 2131558430;
        public static int activity_setup = 2131558431;
        public static int zone_player = 2131558530;
    }

    public static final class string {
        private string() {}
        public static int accessibility_description = 2131755035;
        public static int app_name = 2131755037;
        public static int device_admin_description = 2131755056;
        public static int device_blocked_status = 2131755057;
        public static int device_unpaired_status = 2131755058;
        public static int hw_enroll_constraints = 2131755118;
        public static int hw_enroll_intro = 2131755119;
        public static int hw_managed_note = 2131755120;
        public static int hw_owner_note = 2131755121;
        public static int hw_recheck = 2131755122;
        public static int hw_tier_admin = 2131755123;
        public static int hw_tier_managed = 2131755124;
        public static int hw_tier_none = 2131755125;
        public static int hw_tier_owner = 2131755126;
        public static int nothing_scheduled = 2131755229;
        public static int screen_share_code_hint = 2131755235;
        public static int screen_share_code_title = 2131755236;
        public static int screen_share_connecting = 2131755237;
        public static int screen_share_guest = 2131755238;
        public static int screen_share_shared_by = 2131755239;
        public static int settings_change_server = 2131755244;
        public static int settings_connection_failed = 2131755245;
        public static int settings_connection_hint = 2131755246;
        public static int settings_device_info = 2131755247;
        public static int settings_exit = 2131755248;
        public static int settings_exit_confirm = 2131755249;
        public static int settings_exit_kiosk = 2131755250;
        public static int settings_exit_kiosk_done = 2131755251;
        public static int settings_exit_title = 2131755252;
        public static int settings_exit_yes = 2131755253;
        public static int settings_hardware_control = 2131755254;
        public static int settings_info_device = 2131755255;
        public static int settings_perm_accessibility = 2131755256;
        public static int settings_perm_done = 2131755257;
        public static int settings_perm_hint = 2131755258;
        public static int settings_perm_manage = 2131755259;
        public static int settings_perm_notifications = 2131755260;
        public static int settings_perm_open = 2131755261;
        public static int settings_permissions = 2131755262;
        public static int settings_pin_hint = 2131755263;
        public static int settings_pin_title = 2131755264;
        public static int settings_pin_wrong = 2131755265;
        public static int settings_reconfigure = 2131755266;
        public static int settings_save = 2131755267;
        public static int settings_title = 2131755268;
        public static int setup_screen_unavailable = 2131755269;
        public static int setup_screen_unavailable_plain = 2131755270;
        public static int setup_screen_unavailable_title = 2131755271;
        public static int waiting_for_content = 2131755275;
    }

    public static final class style {
        private style() {}
        public static int Theme_RemoteDisplay = 2131821206;
        /** Fullscreen theme for the player activity */
        public static int Theme_RemoteDisplay_Fullscreen = 2131821207;
    }

    public static final class xml {
        private xml() {}
        /** Accessibility service configuration */
        public static int accessibility_service_config = 2131951616;
        /** Device admin policies */
        public static int device_admin = 2131951617;
        /** File paths for FileProvider */
        public static int file_paths = 2131951618;
    }
}
