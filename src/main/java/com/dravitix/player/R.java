package com.dravitix.player;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 0x7f050000;
        public static int banner_radio = 0x7f050001;
        public static int banner_tv = 0x7f050002;
        public static int banner_web = 0x7f050003;
        private drawable() {}
    }

    public static final class layout {
        public static int player_view = 0x7f09001a;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0000;
        public static int web_error = 0x7f0c0036;
        public static int web_mode_cursor = 0x7f0c0037;
        public static int web_mode_focus = 0x7f0c0038;
        private string() {}
    }

    public static final class style {
        public static int Theme_DraviTix = 0x7f0d002a;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;
        private xml() {}
    }
}
