package com.belnetor.app;

public final class R {
    public static final class string {
        public static final int app_name = 2131099648;
        public static final int fast_monday = 2131099649;
        public static final int fast_thursday = 2131099650;
        public static final int fast_title = 2131099651;
    }
    public static final class drawable {
        public static final int crescent_lit = 2130837504;
        public static final int crescent_tile = 2130837505;
        public static final int dev_portrait = 2130837506;
        public static final int ic_back = 2130837507;
        public static final int ic_beads = 2130837508;
        public static final int ic_bell = 2130837509;
        public static final int ic_bell_off = 2130837510;
        public static final int ic_book = 2130837511;
        public static final int ic_bookmark = 2130837512;
        public static final int ic_chat = 2130837513;
        public static final int ic_check = 2130837514;
        public static final int ic_chevron = 2130837515;
        public static final int ic_close = 2130837516;
        public static final int ic_delete = 2130837517;
        public static final int ic_download = 2130837518;
        public static final int ic_dua = 2130837519;
        public static final int ic_headphones = 2130837520;
        public static final int ic_heart = 2130837521;
        public static final int ic_heart_on = 2130837522;
        public static final int ic_home = 2130837523;
        public static final int ic_kaaba = 2130837524;
        public static final int ic_launcher = 2130837525;
        public static final int ic_launcher_bg = 2130837526;
        public static final int ic_layers = 2130837527;
        public static final int ic_location = 2130837528;
        public static final int ic_moon = 2130837529;
        public static final int ic_mosque = 2130837530;
        public static final int ic_note = 2130837531;
        public static final int ic_nurse = 2130837532;
        public static final int ic_ornament = 2130837533;
        public static final int ic_pause = 2130837534;
        public static final int ic_play = 2130837535;
        public static final int ic_plus = 2130837536;
        public static final int ic_search = 2130837537;
        public static final int ic_settings = 2130837538;
        public static final int ic_share = 2130837539;
        public static final int ic_skip_next = 2130837540;
        public static final int ic_skip_prev = 2130837541;
        public static final int ic_stat_belnetor = 2130837542;
        public static final int ic_stop = 2130837543;
        public static final int ic_sun = 2130837544;
        public static final int ic_swap = 2130837545;
        public static final int ic_timer = 2130837546;
        public static final int ic_trash = 2130837547;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130968576;
        public static final int ic_launcher_foreground = 2130968577;
        public static final int ic_launcher_round = 2130968578;
    }
    public static final class color {
        public static final int icon_bg = 2130771968;
    }
    public static final class id {
        public static final int more_row = 2130903040;
        public static final int more_top = 2130903041;
    }
    public static final class xml {
        public static final int network_security_config = 2131165184;
    }
    public static final class raw {
        public static final int notice_sound = 2131034112;
    }
}
