package se.jalnelia.bolltest;

public final class R {
    private R() {}

    public static final class drawable {
        public static int logo = 2131099769;
        public static int logo_horizontal = 2131099770;
        public static int logo_vertical = 2131099771;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_foreground = 2131427329;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131492892;

        private string() {}
    }
}
