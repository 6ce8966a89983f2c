package com.zalmenex.party;

public final class R {

    private R() { }

    public static final class color {
        private color() { }

        public static int background = 2131099677;
        public static int surface = 2131100426;
        public static int brand = 2131099682;
        public static int on_brand = 2131100411;
        public static int text = 2131100433;
        public static int muted = 2131100407;
        public static int nav_text = 2131100408;
        public static int button_text = 2131099691;
    }

    public static final class drawable {
        private drawable() { }

        public static int bg_button = 2131230841;
        public static int bg_button_light = 2131230843;
        public static int bg_button_ghost = 2131230842;
        public static int bg_chip = 2131230844;
        public static int bg_circle = 2131230845;
        public static int bg_focus = 2131230847;
        public static int bg_nav = 2131230849;
        public static int bg_poster = 2131230850;
        public static int bg_field = 2131230846;
        public static int bg_hero_shade = 2131230848;
        public static int rivu_wordmark = 2131231059;
        public static int rivu_logo = 2131231058;
        public static int tv_banner = 2131231063;
        public static int ic_stat = 2131230978;
        public static int ic_watch_video = 2131230983;
        public static int ic_watch_voice = 2131230984;
        public static int ic_watch_chat = 2131230980;
        public static int ic_watch_share = 2131230981;
        public static int ic_watch_back = 2131230979;
        public static int ic_watch_subtitles = 2131230982;
        public static int ic_nav_home = 2131230967;
        public static int ic_nav_browse = 2131230964;
        public static int ic_nav_friends = 2131230966;
        public static int ic_nav_downloads = 2131230965;
        public static int ic_nav_shared = 2131230968;
        public static int ic_nav_account = 2131230962;
        public static int ic_nav_admin = 2131230963;
        public static int ic_provider_dstv = 2131230971;
        public static int ic_provider_netflix = 2131230974;
        public static int ic_provider_disneyplus = 2131230970;
        public static int ic_provider_hulu = 2131230972;
        public static int ic_provider_prime = 2131230975;
        public static int ic_provider_appletv = 2131230969;
        public static int ic_provider_max = 2131230973;
        public static int ic_provider_youtube = 2131230976;
    }

    public static final class id {
        private id() { }

        public static int sidebar = 2131362214;
        public static int stage = 2131362233;

        public static int navHome = 2131362123;
        public static int navBrowse = 2131362120;
        public static int navFriends = 2131362122;
        public static int navDownloads = 2131362121;
        public static int navAccount = 2131362118;

        public static int navAdmin = 2131362119;

        public static int navShared = 2131362124;
    }

    public static final class layout {
        private layout() { }

        public static int activity_tv = 2131558428;
    }

    public static final class style {
        private style() { }

        public static int Theme_RivuTv = 2131821204;
        public static int TvNav = 2131821319;
    }

    public static final class xml {
        private xml() { }

        public static int network_security_config = 2131951616;
    }
}
