package com.jalririo.snapsync;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f0500be;
        public static final int purple_500 = 0x7f0500bf;
        public static final int purple_700 = 0x7f0500c0;
        public static final int teal_200 = 0x7f0500ce;
        public static final int teal_700 = 0x7f0500cf;
        public static final int white = 0x7f0500d4;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_alaram = 0x7f070064;
        public static final int ic_upload = 0x7f07006b;

        private drawable() {}
    }

    public static final class id {
        public static final int autoSyncFloatingRoot = 0x7f080051;
        public static final int autoSyncFloatingTrackerWebView = 0x7f080052;
        public static final int autoSyncLoadingProgressBar = 0x7f080053;
        public static final int autoSyncStartServiceButton = 0x7f080054;
        public static final int autoSyncSyncNowButton = 0x7f080055;
        public static final int autoSyncWebView = 0x7f080056;
        public static final int button_login = 0x7f08005f;
        public static final int button_manual = 0x7f080060;
        public static final int button_start = 0x7f080061;
        public static final int button_stop = 0x7f080062;
        public static final int floatingButton = 0x7f0800b2;
        public static final int floatingViewCloseButton = 0x7f0800b3;
        public static final int swapToAutoSyncButton = 0x7f080175;
        public static final int swapToGame = 0x7f080176;
        public static final int textTracker = 0x7f080190;
        public static final int textView = 0x7f080191;
        public static final int textView2 = 0x7f080192;
        public static final int text_login_label = 0x7f080196;
        public static final int text_manual_label = 0x7f080197;
        public static final int text_service_label = 0x7f080198;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 0x7f0b001c;
        public static final int auto_sync_floating = 0x7f0b001d;
        public static final int auto_sync_setup = 0x7f0b001e;
        public static final int auto_sync_sync = 0x7f0b001f;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0f001c;
        public static final int preference_name = 0x7f0f0068;
        public static final int preference_token_key = 0x7f0f0069;

        private string() {}
    }

    public static final class style {
        public static final int Theme_SnapUpload = 0x7f1001d2;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f120000;
        public static final int data_extraction_rules = 0x7f120001;

        private xml() {}
    }
}
