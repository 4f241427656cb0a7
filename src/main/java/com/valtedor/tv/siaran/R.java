package com.valtedor.tv.siaran;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f070000;
        public static int item_match_card = 0x7f070008;
        public static int dialog_league_standings = 0x7f070003;
        public static int item_multi_score_card = 0x7f070009;
        public static int dialog_channel_schedule = 0x7f070002;
        public static int item_channel_schedule = 0x7f070007;
        public static int dialog_multi_score = 0x7f070004;

        private layout() {}
    }

    public static final class id {
        public static int cardRoot = 0x7f05003a;
        public static int btnOpenOtt = 0x7f050035;
        public static int tvBadge = 0x7f050091;
        public static int tvTitle = 0x7f0500a6;
        public static int tvSubtitle = 0x7f0500a4;
        public static int tvTime = 0x7f0500a5;
        public static int btnStandings = 0x7f050039;
        public static int btnRefresh = 0x7f050037;
        public static int btnCheckUpdate = 0x7f05002b;
        public static int btnClose = 0x7f05002d;
        public static int clockTime = 0x7f05003d;
        public static int clockDate = 0x7f05003c;
        public static int etSearch = 0x7f050040;
        public static int btnClearSearch = 0x7f05002c;
        public static int searchContainer = 0x7f050057;
        public static int llChannelTabs = 0x7f05004b;
        public static int btnDateAll = 0x7f05002e;
        public static int btnDateToday = 0x7f05002f;
        public static int btnDateTomorrow = 0x7f050030;
        public static int btnDateWeekend = 0x7f050031;
        public static int tabLiveTv = 0x7f050071;
        public static int tabChanArena = 0x7f05005c;
        public static int tabChanArenaBola = 0x7f05005d;
        public static int tabChanBein1 = 0x7f05005f;
        public static int tabChanBein2 = 0x7f050060;
        public static int tabChanBein3 = 0x7f050061;
        public static int tabChanTvOkey = 0x7f050065;
        public static int tabChanSukanPlus = 0x7f050064;
        public static int tabChanSpotv = 0x7f050062;
        public static int tabChanSpotv2 = 0x7f050063;
        public static int tabChanTvs = 0x7f050066;
        public static int tabChanBadminton = 0x7f05005e;
        public static int tabAll = 0x7f050058;
        public static int tabFootball = 0x7f050069;
        public static int tabBasketball = 0x7f05005b;
        public static int tabEsports = 0x7f050067;
        public static int tabTennis = 0x7f05007d;
        public static int tabBadminton = 0x7f050059;
        public static int tabTakraw = 0x7f05007b;
        public static int tabRugby = 0x7f05007a;
        public static int tabMotorsport = 0x7f050074;
        public static int tabIslamic = 0x7f05006c;
        public static int tabMalaysia = 0x7f050073;
        public static int tabBaseball = 0x7f05005a;
        public static int tabHockey = 0x7f05006b;
        public static int tabMMA = 0x7f050072;
        public static int tabGolf = 0x7f05006a;
        public static int tabWaterSports = 0x7f05007f;
        public static int tabWSport = 0x7f05007e;
        public static int tabTalkShow = 0x7f05007c;
        public static int tabNews = 0x7f050079;
        public static int rvMatches = 0x7f050056;
        public static int actionButtonsContainer = 0x7f050021;
        public static int tvLiveScore = 0x7f050095;
        public static int tvFavIndicator = 0x7f050094;
        public static int tabFavorites = 0x7f050068;
        public static int tvReminderIndicator = 0x7f0500a2;
        public static int tabLeagueLaLiga = 0x7f05006e;
        public static int tabLeagueEpl = 0x7f05006d;
        public static int tabLeagueUcl = 0x7f050070;
        public static int tabLeagueMsl = 0x7f05006f;
        public static int llStandingsContainer = 0x7f05004e;
        public static int actionButtonsContainerRow2 = 0x7f050022;
        public static int btnChannelSchedule = 0x7f05002a;
        public static int btnScheduleClose = 0x7f050038;
        public static int tvScheduleChannelTitle = 0x7f0500a3;
        public static int llScheduleContainer = 0x7f05004d;
        public static int tvProgTime = 0x7f0500a0;
        public static int tvProgTitle = 0x7f0500a1;
        public static int btnProgWatch = 0x7f050036;
        public static int tvProgBadge = 0x7f05009f;
        public static int btnMultiScore = 0x7f050033;
        public static int btnMultiClose = 0x7f050032;
        public static int tvMultiScoreSubtitle = 0x7f05009b;
        public static int tabMultiLive = 0x7f050077;
        public static int tabMultiAll = 0x7f050075;
        public static int tabMultiMalaysia = 0x7f050078;
        public static int tabMultiFav = 0x7f050076;
        public static int llMultiScoreContainer = 0x7f05004c;
        public static int tvMultiCategory = 0x7f050097;
        public static int tvMultiStatusBadge = 0x7f05009d;
        public static int tvMultiHomeName = 0x7f050099;
        public static int tvMultiAwayName = 0x7f050096;
        public static int tvMultiScoreText = 0x7f05009c;
        public static int tvMultiTimeDetail = 0x7f05009e;
        public static int tvMultiChannels = 0x7f050098;
        public static int btnMultiWatch = 0x7f050034;
        public static int tvDate = 0x7f050093;
        public static int tvChannels = 0x7f050092;
        public static int tvMultiRefreshPill = 0x7f05009a;

        private id() {}
    }

    public static final class drawable {
        public static int banner = 0x7f040001;
        public static int card_bg = 0x7f040008;
        public static int btn_ott_bg = 0x7f040004;
        public static int btn_action_bg = 0x7f040002;
        public static int search_bar_bg = 0x7f04001c;
        public static int badge_bg = 0x7f040000;
        public static int btn_ott_text_color = 0x7f040007;
        public static int btn_ott_primary_bg = 0x7f040005;
        public static int btn_action_text_color = 0x7f040003;
        public static int btn_ott_primary_text_color = 0x7f040006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int banner = 0x7f080000;
        public static int ic_launcher = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {}
    }
}
