package fr.velsaria.rpg;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_elyndrastride_logo = 2131099675;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() { }
    }

    public static final class color {
        public static int elyndra_icon_background = 2130968591;

        private color() { }
    }

    public static final class style {
        public static int AppTheme = 2131492864;

        private style() { }
    }
}
