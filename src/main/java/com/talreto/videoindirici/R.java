package com.talreto.videoindirici;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f090001;
        public static int app_title = 0x7f090002;
        public static int subtitle = 0x7f090054;
        public static int license_tag = 0x7f090011;
    }

    public static final class color {

        private color() {
        }

        public static int primary_green = 0x7f02000c;
        public static int primary_green_dark = 0x7f02000d;
        public static int primary_green_light = 0x7f02000e;
        public static int accent_blue = 0x7f020001;
        public static int accent_amber = 0x7f020000;
        public static int accent_red = 0x7f020002;
        public static int bg_light = 0x7f020005;
        public static int card_white = 0x7f020009;
        public static int text_primary = 0x7f02000f;
        public static int text_secondary = 0x7f020010;
        public static int border_gray = 0x7f020006;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 0x7f0c0000;
    }
}
