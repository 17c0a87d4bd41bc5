package com.dormetia.beefly;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bee_arrow = 0x7f010000;
        public static int bee_body = 0x7f010001;
        public static int bee_body_stroke = 0x7f010002;
        public static int bee_head = 0x7f010003;
        public static int bee_stripe = 0x7f010004;
        public static int black = 0x7f010005;
        public static int canvas_bg = 0x7f010006;
        public static int hex_bee = 0x7f010007;
        public static int hex_empty = 0x7f010008;
        public static int hex_stroke = 0x7f010009;
        public static int highlight_green = 0x7f01000a;
        public static int purple_dark = 0x7f01000b;
        public static int purple_primary = 0x7f01000c;
        public static int white = 0x7f01000d;
    }

    public static final class drawable {
        private drawable() {}

        public static int badge_honey = 0x7f020000;
        public static int badge_honey_cost = 0x7f020001;
        public static int bee_fly = 0x7f020002;
        public static int bee_idle = 0x7f020003;
        public static int bee_skin_katong_1 = 0x7f020004;
        public static int bee_skin_katong_2 = 0x7f020005;
        public static int bee_skin_katong_3 = 0x7f020006;
        public static int bee_skin_katong_4 = 0x7f020007;
        public static int bee_skin_katong_5 = 0x7f020008;
        public static int bee_skin_katong_6 = 0x7f020009;
        public static int bee_skin_katong_7 = 0x7f02000a;
        public static int bee_skin_katong_8 = 0x7f02000b;
        public static int bee_skin_real_1 = 0x7f02000c;
        public static int bee_skin_real_2 = 0x7f02000d;
        public static int bee_skin_real_3 = 0x7f02000e;
        public static int bg_canvas = 0x7f02000f;
        public static int bg_gradient = 0x7f020010;
        public static int bg_level_item_current = 0x7f020011;
        public static int bg_level_item_locked = 0x7f020012;
        public static int bg_level_item_normal = 0x7f020013;
        public static int bg_skin_selected = 0x7f020014;
        public static int bg_splash = 0x7f020015;
        public static int btn_home_icon = 0x7f020016;
        public static int btn_rounded = 0x7f020017;
        public static int btn_settings_home = 0x7f020018;
        public static int btn_start_game = 0x7f020019;
        public static int splash_bee = 0x7f02001a;
    }

    public static final class id {
        private id() {}

        public static int badge_honey = 0x7f030000;
        public static int badge_skin_new = 0x7f030001;
        public static int bottom_my_score = 0x7f030002;
        public static int btn_back = 0x7f030003;
        public static int btn_bee_skin = 0x7f030004;
        public static int btn_edit_name = 0x7f030005;
        public static int btn_leaderboard = 0x7f030006;
        public static int btn_level_select = 0x7f030007;
        public static int btn_next_level = 0x7f030008;
        public static int btn_prev_level = 0x7f030009;
        public static int btn_settings = 0x7f03000a;
        public static int btn_skin = 0x7f03000b;
        public static int btn_start = 0x7f03000c;
        public static int center_area = 0x7f03000d;
        public static int game_view = 0x7f03000e;
        public static int gv_levels = 0x7f03000f;
        public static int gv_skins = 0x7f030010;
        public static int header_level = 0x7f030011;
        public static int header_time = 0x7f030012;
        public static int level_bg = 0x7f030013;
        public static int level_row = 0x7f030014;
        public static int lv_rank = 0x7f030015;
        public static int spinner_row = 0x7f030016;
        public static int splash_icon = 0x7f030017;
        public static int tab_level = 0x7f030018;
        public static int tab_time = 0x7f030019;
        public static int top_bar = 0x7f03001a;
        public static int tv_current_level = 0x7f03001b;
        public static int tv_honey = 0x7f03001c;
        public static int tv_honey_total = 0x7f03001d;
        public static int tv_level = 0x7f03001e;
        public static int tv_level_name = 0x7f03001f;
        public static int tv_level_number = 0x7f030020;
        public static int tv_level_stars = 0x7f030021;
        public static int tv_my_score = 0x7f030022;
        public static int tv_name = 0x7f030023;
        public static int tv_rank = 0x7f030024;
        public static int tv_stars = 0x7f030025;
        public static int tv_time = 0x7f030026;
        public static int tv_title = 0x7f030027;
    }

    public static final class layout {
        private layout() {}

        public static int activity_bee_skin = 0x7f040000;
        public static int activity_home = 0x7f040001;
        public static int activity_leaderboard = 0x7f040002;
        public static int activity_level_select = 0x7f040003;
        public static int activity_main = 0x7f040004;
        public static int activity_splash = 0x7f040005;
        public static int item_leaderboard = 0x7f040006;
        public static int item_level = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;
    }

    public static final class raw {
        private raw() {}

        public static int bgm = 0x7f060000;
        public static int fly = 0x7f060001;
        public static int pass = 0x7f060002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f070000;
    }

    public static final class style {
        private style() {}

        public static int Theme_BeeFly = 0x7f080000;
        public static int Theme_BeeFly_Splash = 0x7f080001;
    }
}
