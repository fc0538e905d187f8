package de.dratevio.anna;

public final class R {
    public static final class color {
        public static final int ic_launcher_background = 2130771968;
    }

    public static final class drawable {
        public static final int anna_icon = 2130837504;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
    }

    public static final class mipmap {
        public static final int appicon = 2130968576;
        public static final int appicon_background = 2130968577;
        public static final int appicon_foreground = 2130968578;
        public static final int appicon_round = 2130968579;
    }

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int app_text = 2131034113;
    }
}
