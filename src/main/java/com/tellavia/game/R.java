package com.tellavia.game;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name;

        static {
            app_name = 0x7f030000;
        }

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher;

        static {
            ic_launcher = 0x7f020000;
        }

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher;

        static {
            ic_launcher = 0x7f010000;
        }

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme;

        static {
            AppTheme = 0x7f040000;
        }

        private style() {
        }
    }
}
