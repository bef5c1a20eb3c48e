package com.zalvovan.enngb;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int noaction = 0x7F010019;

        private anim() {
        }
    }

    public static final class drawable {
        public static int downloadimageh = 0x7F070082;
        public static int icon = 0x7F070092;
        public static int notify_panel_notification_icon_bg = 0x7F0700F4;
        public static int push_icon = 0x7F0700F6;
        public static int splashscreen_l = 0x7F0700F7;
        public static int splashscreen_landscape = 0x7F0700F8;

        private drawable() {
        }
    }

    public  static  final  class mipmap{
        public static int ic_launcher_background = 0x7F0C0000;
        public static int ic_launcher_foreground = 0x7F0C0001;
        public static int icon = 0x7F0C0002;
        private mipmap() {
        }

    }

    public static final class id {
        public static int appIcon = 0x7F08004A;
        public static int approveCellular = 0x7F08004B;
        public static int buttonRow = 0x7F080062;
        public static int cancelButton = 0x7F080064;
        public static int description = 0x7F080089;
        public static int downloaderDashboard = 0x7F080094;
        public static int notificationLayout = 0x7F080134;
        public static int pauseButton = 0x7F080143;
        public static int progressAsFraction = 0x7F08014A;
        public static int progressAsPercentage = 0x7F08014B;
        public static int progressAverageSpeed = 0x7F08014C;
        public static int progressBar = 0x7F08014D;
        public static int progressTimeRemaining = 0x7F08014E;
        public static int progress_bar = 0x7F08014F;
        public static int progress_bar_frame = 0x7F080150;
        public static int progress_text = 0x7F080153;
        public static int resumeOverCellular = 0x7F080159;
        public static int statusText = 0x7F08018A;
        public static int textPausedParagraph1 = 0x7F0801A0;
        public static int textPausedParagraph2 = 0x7F0801A1;
        public static int time_remaining = 0x7F0801A5;
        public static int title = 0x7F0801A6;
        public static int wifiSettingsButton = 0x7F0801C0;

        private id() {
        }
    }

    public static final class layout {
        public static int downloader_progress = 0x7F0B0025;
        public static int status_bar_ongoing_event_progress_bar = 0x7F0B005C;

        private layout() {
        }
    }

    public static final class string {
        public static int GOOGLE_CLIENT_ID = 0x7F0E0000;
        public static int GOOGLE_CLIENT_SECRET = 0x7F0E0001;
        public static int PERM_Caption_PermRequired = 0x7F0E0002;
        public static int PERM_Info_ApproveSettings = 0x7F0E0003;
        public static int PERM_Info_android_permission_GET_ACCOUNTS = 0x7F0E0004;
        public static int PERM_Info_android_permission_READ_EXTERNAL_STORAGE = 0x7F0E0005;
        public static int PERM_Info_android_permission_WRITE_EXTERNAL_STORAGE = 0x7F0E0006;
        public static int PERM_OK = 0x7F0E0007;
        public static int PERM_Quit = 0x7F0E0008;
        public static int PERM_Settings = 0x7F0E0009;
        public static int PERM_SettingsName_android_permission_GET_ACCOUNTS = 0x7F0E000A;
        public static int PERM_SettingsName_android_permission_READ_EXTERNAL_STORAGE = 0x7F0E000B;
        public static int PERM_SettingsName_android_permission_WRITE_EXTERNAL_STORAGE = 0x7F0E000C;
        public static int app_id = 0x7F0E0029;
        public static int app_name = 0x7F0E002A;
        public static int default_web_client_id = 0x7F0E0068;
        public static int emailauth_client_id = 0x7F0E0069;
        public static int facebook_app_id = 0x7F0E006B;
        public static int facebook_client_token = 0x7F0E006C;
        public static int fb_login_protocol_scheme = 0x7F0E006D;
        public static int gcm_defaultSenderId = 0x7F0E0071;
        public static int gms_app_id = 0x7F0E0072;
        public static int google_api_key = 0x7F0E0073;
        public static int google_app_id = 0x7F0E0074;
        public static int google_crash_reporting_api_key = 0x7F0E0075;
        public static int google_storage_bucket = 0x7F0E0076;
        public static int kilobytes_per_second = 0x7F0E0077;
        public static int notification_download_complete = 0x7F0E00BB;
        public static int notification_download_failed = 0x7F0E00BC;
        public static int project_id = 0x7F0E00BE;
        public static int state_completed = 0x7F0E00C3;
        public static int state_connecting = 0x7F0E00C4;
        public static int state_downloading = 0x7F0E00C5;
        public static int state_failed = 0x7F0E00C6;
        public static int state_failed_cancelled = 0x7F0E00C7;
        public static int state_failed_fetching_url = 0x7F0E00C8;
        public static int state_failed_sdcard_full = 0x7F0E00C9;
        public static int state_failed_unlicensed = 0x7F0E00CA;
        public static int state_fetching_url = 0x7F0E00CB;
        public static int state_idle = 0x7F0E00CC;
        public static int state_paused_by_request = 0x7F0E00CD;
        public static int state_paused_network_setup_failure = 0x7F0E00CE;
        public static int state_paused_network_unavailable = 0x7F0E00CF;
        public static int state_paused_roaming = 0x7F0E00D0;
        public static int state_paused_sdcard_unavailable = 0x7F0E00D1;
        public static int state_paused_wifi_disabled = 0x7F0E00D2;
        public static int state_paused_wifi_unavailable = 0x7F0E00D3;
        public static int state_unknown = 0x7F0E00D4;
        public static int text_button_cancel = 0x7F0E00D7;
        public static int text_button_cancel_verify = 0x7F0E00D8;
        public static int text_button_pause = 0x7F0E00D9;
        public static int text_button_resume = 0x7F0E00DA;
        public static int text_button_resume_cellular = 0x7F0E00DB;
        public static int text_button_wifi_settings = 0x7F0E00DC;
        public static int text_paused_cellular = 0x7F0E00DD;
        public static int text_paused_cellular_2 = 0x7F0E00DE;
        public static int text_validation_complete = 0x7F0E00DF;
        public static int text_validation_failed = 0x7F0E00E0;
        public static int text_verifying_download = 0x7F0E00E1;
        public static int time_remaining = 0x7F0E00E2;
        public static int time_remaining_notification = 0x7F0E00E3;
        public static int twitter_consumer_key = 0x7F0E00E4;
        public static int twitter_consumer_secret = 0x7F0E00E5;

        private string() {
        }
    }

    public static final class style {
        public static int ButtonBackground = 0x7F0F00A3;
        public static int NotificationText = 0x7F0F00A7;
        public static int NotificationTextSecondary = 0x7F0F00A8;
        public static int NotificationTextShadow = 0x7F0F00A9;
        public static int NotificationTitle = 0x7F0F00AA;
        public static int UE4BaseTheme = 0x7F0F0144;
        public static int UE4SplashTheme = 0x7F0F0145;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7F110002;
        public static int network_security_config = 0x7F110003;
        public static int nmconfiguration = 0x7F110004;
        public static int nmplugin = 0x7F110005;

        private xml() {
        }
    }
}
