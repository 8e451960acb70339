package com.calbelio.b;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int almostTransparent = 2131099675;
        public static final int black = 2131099682;
        public static final int colorAccent = 2131099691;
        public static final int colorPrimary = 2131099692;
        public static final int colorPrimaryDark = 2131099693;
        public static final int gray = 2131099702;
        public static final int gray_d9 = 2131099703;
        public static final int gray_f2 = 2131099704;
        public static final int red = 2131099731;
        public static final int text_color_20 = 2131099744;
        public static final int text_color_40 = 2131099745;
        public static final int text_color_40_white = 2131099746;
        public static final int text_color_60 = 2131099747;
        public static final int text_color_60_white = 2131099748;
        public static final int text_color_80 = 2131099749;
        public static final int text_color_80_white = 2131099750;
        public static final int white = 2131099753;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher_background = 2131230820;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165266;
        public static final int dp_066 = 2131165276;
        public static final int dp_1 = 2131165277;
        public static final int dp_10 = 2131165278;
        public static final int dp_100 = 2131165279;
        public static final int dp_12 = 2131165280;
        public static final int dp_120 = 2131165281;
        public static final int dp_14 = 2131165282;
        public static final int dp_140 = 2131165283;
        public static final int dp_16 = 2131165284;
        public static final int dp_160 = 2131165285;
        public static final int dp_2 = 2131165286;
        public static final int dp_20 = 2131165287;
        public static final int dp_200 = 2131165288;
        public static final int dp_22 = 2131165289;
        public static final int dp_24 = 2131165290;
        public static final int dp_28 = 2131165291;
        public static final int dp_300 = 2131165292;
        public static final int dp_32 = 2131165293;
        public static final int dp_36 = 2131165294;
        public static final int dp_4 = 2131165295;
        public static final int dp_40 = 2131165296;
        public static final int dp_44 = 2131165297;
        public static final int dp_48 = 2131165298;
        public static final int dp_52 = 2131165299;
        public static final int dp_56 = 2131165300;
        public static final int dp_6 = 2131165301;
        public static final int dp_60 = 2131165302;
        public static final int dp_72 = 2131165303;
        public static final int dp_8 = 2131165304;
        public static final int dp_80 = 2131165305;
        public static final int dp_86 = 2131165306;
        public static final int dp_90 = 2131165307;
        public static final int dp_94 = 2131165308;
        public static final int sp_10 = 2131165342;
        public static final int sp_12 = 2131165343;
        public static final int sp_14 = 2131165344;
        public static final int sp_16 = 2131165345;
        public static final int sp_18 = 2131165346;
        public static final int sp_20 = 2131165347;
        public static final int sp_24 = 2131165348;
        public static final int sp_28 = 2131165349;
        public static final int sp_32 = 2131165350;
        public static final int sp_40 = 2131165351;
    }

    public static final class string {
        private string() {
        }

        public static final int connectBoxFailed = 2131689540;
        public static final int notsupport = 2131689596;
    }
}
