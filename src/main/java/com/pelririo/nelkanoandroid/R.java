package com.pelririo.nelkanoandroid;

/** Aapt constant lookup table. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int white = 0x7f0503bc;
    }

    public static final class drawable {
        private drawable() {}

        public static int button_a = 0x7f070082;
        public static int button_b = 0x7f070083;
        public static int button_down = 0x7f070084;
        public static int button_fullscreen = 0x7f070085;
        public static int button_l = 0x7f070086;
        public static int button_left = 0x7f070087;
        public static int button_pause = 0x7f070088;
        public static int button_r = 0x7f070089;
        public static int button_right = 0x7f07008a;
        public static int button_select = 0x7f07008b;
        public static int button_start = 0x7f07008c;
        public static int button_up = 0x7f07008d;
        public static int button_x = 0x7f07008e;
        public static int button_y = 0x7f07008f;
        public static int emu_action_auto = 0x7f0700a8;
        public static int emu_action_fullscreen = 0x7f0700a9;
        public static int emu_action_load = 0x7f0700aa;
        public static int emu_action_pause = 0x7f0700ab;
        public static int emu_action_record = 0x7f0700ac;
        public static int emu_action_replay = 0x7f0700ad;
        public static int emu_action_save = 0x7f0700ae;
        public static int emu_action_stretch = 0x7f0700af;
        public static int emu_button_1 = 0x7f0700b0;
        public static int emu_button_2 = 0x7f0700b1;
        public static int emu_button_c = 0x7f0700b2;
        public static int emu_button_circle = 0x7f0700b3;
        public static int emu_button_cross = 0x7f0700b4;
        public static int emu_button_l1 = 0x7f0700b5;
        public static int emu_button_l2 = 0x7f0700b6;
        public static int emu_button_mode = 0x7f0700b7;
        public static int emu_button_option = 0x7f0700b8;
        public static int emu_button_pause = 0x7f0700b9;
        public static int emu_button_r1 = 0x7f0700ba;
        public static int emu_button_r2 = 0x7f0700bb;
        public static int emu_button_square = 0x7f0700bc;
        public static int emu_button_triangle = 0x7f0700bd;
        public static int emu_button_z = 0x7f0700be;
        public static int emu_button_zl = 0x7f0700bf;
        public static int emu_button_zr = 0x7f0700c0;
        public static int emu_grid_icon = 0x7f0700c1;
        public static int emu_joystick_background = 0x7f0700c2;
        public static int emu_joystick_input = 0x7f0700c3;
        public static int emu_runtime_auto = 0x7f0700c4;
        public static int emu_runtime_fullscreen = 0x7f0700c5;
        public static int emu_runtime_load = 0x7f0700c6;
        public static int emu_runtime_pause = 0x7f0700c7;
        public static int emu_runtime_record = 0x7f0700c8;
        public static int emu_runtime_replay = 0x7f0700c9;
        public static int emu_runtime_save = 0x7f0700ca;
        public static int emu_runtime_stretch = 0x7f0700cb;
        public static int ic_add = 0x7f0700ce;
        public static int ic_add_collection = 0x7f0700cf;
        public static int ic_audio = 0x7f0700d1;
        public static int ic_cable_link = 0x7f0700d2;
        public static int ic_calendar = 0x7f0700d3;
        public static int ic_chevron_right = 0x7f0700da;
        public static int ic_close = 0x7f0700dd;
        public static int ic_collection = 0x7f0700de;
        public static int ic_control = 0x7f0700df;
        public static int ic_delete = 0x7f0700e0;
        public static int ic_download = 0x7f0700e1;
        public static int ic_download_button = 0x7f0700e2;
        public static int ic_drive = 0x7f0700e3;
        public static int ic_favorite_filled = 0x7f0700e6;
        public static int ic_favorite_outline = 0x7f0700e7;
        public static int ic_friends = 0x7f0700e8;
        public static int ic_friends_library = 0x7f0700e9;
        public static int ic_fullscreen = 0x7f0700ea;
        public static int ic_gba_link_cable = 0x7f0700eb;
        public static int ic_info = 0x7f0700ec;
        public static int ic_lang_button = 0x7f0700ee;
        public static int ic_launcher_background = 0x7f0700ef;
        public static int ic_launcher_foreground = 0x7f0700f0;
        public static int ic_link_cable = 0x7f0700f1;
        public static int ic_load = 0x7f0700f2;
        public static int ic_nav_home = 0x7f0700fb;
        public static int ic_nav_library = 0x7f0700fc;
        public static int ic_nav_saves = 0x7f0700fd;
        public static int ic_nav_settings = 0x7f0700fe;
        public static int ic_pause = 0x7f0700ff;
        public static int ic_player_back = 0x7f070100;
        public static int ic_player_settings = 0x7f070101;
        public static int ic_refresh = 0x7f070102;
        public static int ic_reset = 0x7f070103;
        public static int ic_save = 0x7f070104;
        public static int ic_saves_hover = 0x7f070105;
        public static int ic_search = 0x7f070106;
        public static int ic_sort_down = 0x7f070109;
        public static int ic_sort_up = 0x7f07010a;
        public static int ic_streaming_button = 0x7f07010b;
        public static int ic_theme = 0x7f07010d;
        public static int ic_time = 0x7f07010e;
        public static int ic_trash_button = 0x7f07010f;
        public static int ic_upload = 0x7f070110;
        public static int ic_upload_button = 0x7f070111;
        public static int load_game_icon = 0x7f070112;
        public static int nelkano_launcher_background = 0x7f07014f;
        public static int time_icon = 0x7f07015e;
        public static int translation_google_attribution = 0x7f070161;
    }

    public static final class id {
        private id() {}

        public static int main = 0x7f080102;
        public static int tag_row_key = 0x7f100100;
        public static int tag_setting_key = 0x7f080104;
        public static int tag_setting_subtitle_key = 0x7f080105;
        public static int tag_setting_title_key = 0x7f080106;
        public static int tag_setting_value_key = 0x7f080107;
        public static int tag_subtitle_key = 0x7f100103;
        public static int tag_title_key = 0x7f100102;
        public static int tag_value_key = 0x7f100104;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        public static int nelkano_launcher = 0x7f0d0002;
        public static int nelkano_launcher_foreground = 0x7f0d0003;
        public static int nelkano_launcher_round = 0x7f0d0004;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_NelkanoAndroid = 0x7f110077;
        public static int Theme_NelkanoAndroid = 0x7f1102bb;
        public static int Theme_NelkanoAndroid_RpgMaker = 0x7f1102bc;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
