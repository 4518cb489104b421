package com.lanvelio.staffcompanion;

public final class R {

    public static final class id {
        public static int staffWebView = 0x7f08017d;
        public static int startTrackingButton = 0x7f080182;
        public static int statusText = 0x7f080186;
        public static int stopTrackingButton = 0x7f080188;
        public static int titleText = 0x7f0801ad;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int notification_channel_desc = 0x7f0e00ad;
        public static int notification_channel_name = 0x7f0e00ae;
        public static int notification_text = 0x7f0e00af;
        public static int notification_title = 0x7f0e00b0;
        public static int start_tracking = 0x7f0e00bc;
        public static int status_idle = 0x7f0e00be;
        public static int status_tracking = 0x7f0e00bf;
        public static int stop_tracking = 0x7f0e00c0;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_LanveLioStaffCompanion = 0x7f0f0274;

        private style() {
        }
    }

    private R() {
    }
}
