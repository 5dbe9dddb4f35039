package vn.meldetor.oxprobox;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int hotspot_accessibility_service_config = 2131689472;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_MeldeTorBox = 2131558408;
        public static int Theme_MeldeTorBox_Transparent = 2131558409;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131492865;
        public static int auto_start_label = 2131492866;
        public static int gcm_defaultSenderId = 2131492898;
        public static int google_api_key = 2131492899;
        public static int google_app_id = 2131492900;
        public static int google_crash_reporting_api_key = 2131492901;
        public static int google_storage_bucket = 2131492902;
        public static int hotspot_accessibility_service_description = 2131492903;
        public static int project_id = 2131492966;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int bg_home = 2131099648;
        public static int ic_info_calendar_check = 2131099676;
        public static int ic_info_calendar_clock = 2131099677;
        public static int ic_info_package = 2131099678;
        public static int ic_info_warranty = 2131099679;
        public static int ic_menu_access = 2131099680;
        public static int ic_menu_connect = 2131099681;
        public static int ic_menu_greeting = 2131099682;
        public static int ic_menu_info = 2131099683;
        public static int ic_menu_password = 2131099684;
        public static int ic_menu_traffic_fine = 2131099685;
        public static int ic_perm_background = 2131099686;
        public static int ic_perm_gps = 2131099687;
        public static int ic_perm_location = 2131099688;
        public static int ic_perm_notification = 2131099689;
        public static int ic_perm_overlay = 2131099690;
        public static int ic_perm_shield = 2131099691;
        public static int logo_meldetor = 2131099692;

        private drawable() {
        }
    }
}
