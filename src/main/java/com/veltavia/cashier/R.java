package com.veltavia.cashier;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int category     = 2131230825;
        public static int clearNotifs   = 2131230838;
        public static int clockDate     = 2131230842;
        public static int clockTime     = 2131230843;
        public static int connDot       = 2131230849;
        public static int customer      = 2131230863;
        public static int done          = 2131230886;
        public static int error         = 2131230909;
        public static int forgot        = 2131230928;
        public static int message       = 2131231002;
        public static int notifEmpty    = 2131231051;
        public static int notifList     = 2131231052;
        public static int password      = 2131231082;
        public static int pendingCount  = 2131231087;
        public static int pendingList   = 2131231088;
        public static int phone         = 2131231090;
        public static int placeName     = 2131231092;
        public static int preparingCount= 2131231096;
        public static int preparingList = 2131231097;
        public static int signOut       = 2131231141;
        public static int stripe        = 2131231171;
        public static int submit        = 2131231173;
        public static int summary       = 2131231175;
        public static int table         = 2131231178;
        public static int time          = 2131231208;
        public static int timer         = 2131231209;
        public static int todayCount    = 2131231213;
        public static int todayRevenue  = 2131231214;
        public static int total         = 2131231218;
        public static int userName      = 2131231236;
        public static int view          = 2131231238;
        public static int viewAll       = 2131231239;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 2131427356;
        public static int activity_main  = 2131427357;
        public static int item_notification = 2131427376;
        public static int item_order        = 2131427377;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_badge       = 2131165305;
        public static int bg_btn_clear   = 2131165306;
        public static int bg_btn_green   = 2131165307;
        public static int bg_card        = 2131165308;
        public static int bg_card_unread = 2131165309;
        public static int bg_col_amber   = 2131165310;
        public static int bg_col_body    = 2131165311;
        public static int bg_col_green   = 2131165312;
        public static int bg_dialog      = 2131165313;
        public static int bg_notif_card  = 2131165314;
        public static int brand_logo     = 2131165315;
        public static int field_bg       = 2131165348;
    }

    public static final class color {
        private color() {}
        public static int bad            = 2131034145;
        public static int bg             = 2131034146;
        public static int bill           = 2131034147;
        public static int brand_orange   = 2131034148;
        public static int header_black   = 2131034220;
        public static int ok             = 2131034879;
        public static int order          = 2131034880;
        public static int stroke         = 2131034895;
        public static int surface        = 2131034896;
        public static int surface_alt    = 2131034897;
        public static int text           = 2131034904;
        public static int text_dim       = 2131034905;
        public static int text_faint     = 2131034906;
        public static int waiter         = 2131034909;
        public static int white          = 2131034910;
    }

    public static final class string {
        private string() {}
        public static int app_name        = 2131755036;
        public static int forgot_password = 2131755079;
        public static int gcm_defaultSenderId = 2131755080;
        public static int google_api_key  = 2131755081;
        public static int google_app_id   = 2131755082;
        public static int google_crash_reporting_api_key = 2131755083;
        public static int google_storage_bucket = 2131755084;
        public static int project_id      = 2131755193;
        public static int sign_in         = 2131755200;
    }

    public static final class style {
        private style() {}
        public static int Theme_Veltavia       = 2131821096;
        public static int Theme_Veltavia_Dialog = 2131821097;
        public static int Animation_Veltavia_Dialog = 2131820550;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
    }

    public static final class raw {
        private raw() {}
        public static int ring_order  = 2131689473;
        public static int ring_waiter = 2131689474;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round  = 2131558402;
    }
}
