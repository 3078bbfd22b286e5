package com.ixdalix.remote;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int remote_icon_background = 2131034190;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_remote_foreground = 2131165278;
        public static int ic_remote_notification = 2131165279;
        public static int d24_logo = 2131165271;
        public static int remote_tv_banner = 2131165293;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
    }

    public static final class id {
        private id() {}
        public static int home_actions = 2131230818;
        public static int home_card = 2131230819;
        public static int home_countdown = 2131230820;
        public static int home_hint = 2131230821;
        public static int home_logo = 2131230822;
        public static int home_maintenance = 2131230823;
        public static int home_screen = 2131230824;
        public static int home_title = 2131230825;
        public static int home_version = 2131230826;
    }

    public static final class xml {
        private xml() {}
        public static int remote_accessibility = 2131755008;
    }
}
