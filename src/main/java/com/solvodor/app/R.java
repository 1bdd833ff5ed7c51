package com.solvodor.app;

/** @noinspection all */
public final class R {
    private R() {}
    public static final class color {
        public static int alert_danger = 0x7f020000;
        public static int background = 0x7f020003;
        public static int ic_launcher_background = 0x7f020006;
        public static int primary = 0x7f020009;
        public static int secondary = 0x7f02000a;
        public static int surface = 0x7f02000b;
        public static int white = 0x7f02000e;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040009;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f090003;
        public static int device_detected = 0x7f09001e;
        public static int scan_stopped = 0x7f090078;
        public static int scanning_active = 0x7f090079;
        public static int start_scan = 0x7f090080;
        public static int stop_scan = 0x7f090083;
        public static int threat_detected = 0x7f090087;
        private string() {}
    }
    public static final class style {
        public static int Theme_Vigil = 0x7f0a0008;
        private style() {}
    }
}
