package com.elrevik.app;

/** All the resource IDs used across the app code. */
public final class R {

    private R() {
    }

    /** App color resources. */
    public static final class color {
        public static int black = 2131034146;
        public static int background_gray = 2131034143;
        public static int button_white = 2131034155;
        public static int primary_cyan = 2131034863;
        public static int purple_200 = 2131034872;
        public static int purple_500 = 2131034873;
        public static int purple_700 = 2131034874;
        public static int teal_200 = 2131034887;
        public static int teal_700 = 2131034888;
        public static int white = 2131034893;

        private color() {
        }
    }

    /** App drawable resources. */
    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int logo_monitor = 2131165337;
        public static int logo_monitor_bw = 2131165338;

        private drawable() {
        }
    }

    /** App mipmap resources. */
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    /** App raw resources. */
    public static final class raw {
        public static int alarm1 = 2131689472;
        public static int alarm2 = 2131689473;
        public static int alarm3 = 2131689474;
        public static int alarm4 = 2131689475;

        private raw() {
        }
    }

    /** App string resources. */
    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    /** App style resources. */
    public static final class style {
        public static int Theme_ElreVik = 2131821098;

        private style() {
        }
    }

    /** App XML resources. */
    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int device_admin_policies = 2131951618;

        private xml() {
        }
    }
}
