package af.hamkar.hamkar_ai;

public final class R {
    private R() {
    }

    public static final class color {
        public static int hamkar_green = 2130968580;

        private color() {
        }
    }

    public static final class drawable {
        public static int launch_background = 2131099654;
        public static int splash_logo = 2131099668;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_background = 2131361793;
        public static int ic_launcher_foreground = 2131361794;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131492864;
        public static int NormalTheme = 2131492865;

        private style() {
        }
    }
}
