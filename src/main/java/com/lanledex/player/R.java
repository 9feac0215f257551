package com.lanledex.player;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static int fab_margin = 2131099792;

        private dimen() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int drp_background = 2131034202;
        public static int drp_field = 2131034203;
        public static int drp_lilac = 2131034204;
        public static int drp_muted = 2131034205;
        public static int drp_purple = 2131034206;
        public static int drp_surface = 2131034207;
        public static int drp_text = 2131034208;
        public static int drp_violet = 2131034209;
        public static int white = 2131034864;

        private color() {
        }
    }

    public static final class drawable {
        public static int drp_background = 2131165319;
        public static int drp_button = 2131165320;
        public static int drp_card = 2131165321;
        public static int drp_input = 2131165322;
        public static int drp_logo_panel = 2131165323;
        public static int lanledex_launcher_foreground = 2131165324;
        public static int ic_launcher_background = 2131165335;
        public static int ic_launcher_foreground = 2131165336;
        public static int jsds_launcher_foreground = 2131165345;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {
        }
    }

    public static final class string {
        public static int action_settings = 2131820571;
        public static int app_name = 2131820573;
        public static int first_fragment_label = 2131820598;
        public static int lorem_ipsum = 2131820602;
        public static int next = 2131820705;
        public static int previous = 2131820711;
        public static int second_fragment_label = 2131820716;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_LanleDexPlayer = 2131886169;
        public static int Theme_LanleDexPlayer = 2131886626;

        private style() {
        }
    }

    public static final class id {
        public static int FirstFragment = 2131230725;
        public static int SecondFragment = 2131230733;
        public static int action_FirstFragment_to_SecondFragment = 2131230773;
        public static int action_SecondFragment_to_FirstFragment = 2131230774;
        public static int action_settings = 2131230791;
        public static int btnLogin = 2131230824;
        public static int btnRegister = 2131230825;
        public static int button_first = 2131230827;
        public static int button_second = 2131230828;
        public static int etPassword = 2131230909;
        public static int etUsername = 2131230910;
        public static int fab = 2131230914;
        public static int main = 2131230976;
        public static int nav_graph = 2131231037;
        public static int nav_host_fragment_content_main = 2131231039;
        public static int playerImage = 2131231090;
        public static int playerStatus = 2131231091;
        public static int playerVideo = 2131231092;
        public static int playerWeb = 2131231093;
        public static int textview_first = 2131231204;
        public static int textview_second = 2131231205;
        public static int toolbar = 2131231211;
        public static int tvDeviceCode = 2131231223;
        public static int tvStatus = 2131231224;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_player = 2131427358;
        public static int content_main = 2131427359;
        public static int fragment_first = 2131427376;
        public static int fragment_second = 2131427377;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 2131558400;

        private menu() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
