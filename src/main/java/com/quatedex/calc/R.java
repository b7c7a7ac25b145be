package com.quatedex.calc;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int ic_launcher_background = 0x7F060036;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_foreground = 0x7F080066;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7F0D0000;

        public static int ic_launcher_round = 0x7F0D0001;
    }

    public static final class string {

        private string() {}

        public static int app_name = 0x7F0E001C;

        public static int home_activity_label = 0x7F0E0035;
    }

    public static final class style {

        private style() {}

        public static int Theme_QuateDex = 0x7F0F010F;

        public static int Theme_QuateDex_Gate = 0x7F0F0110;
    }
}
