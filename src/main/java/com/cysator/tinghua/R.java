package com.cysator.tinghua;

public final class R {
    private R() {}

    public static final class drawable {
        public static int login_background;

        private drawable() {}

        static {
            login_background = 0x7f010000;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;

        private mipmap() {}

        static {
            ic_launcher = 0x7f020000;
        }
    }

    public static final class raw {
        public static int login_background;

        private raw() {}

        static {
            login_background = 0x7f030000;
        }
    }

    public static final class style {
        public static int AppTheme;
        public static int AppThemeBase;

        private style() {}

        static {
            AppTheme = 0x7f050000;
            AppThemeBase = 0x7f050001;
        }
    }
}
