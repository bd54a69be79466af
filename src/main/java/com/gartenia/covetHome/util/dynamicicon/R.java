package com.gartenia.covetHome.util.dynamicicon;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher_s_1 = 2131689476;
        public static int ic_launcher_s_2 = 2131689477;
        public static int ic_launcher_s_3 = 2131689478;
        public static int ic_launcher_s_4 = 2131689479;
        public static int ic_launcher_s_5 = 2131689480;
        public static int ic_launcher_s_6 = 2131689481;
        public static int ic_launcher_s_7 = 2131689482;
        public static int ic_s_1 = 2131689483;
        public static int ic_s_2 = 2131689484;
        public static int ic_s_3 = 2131689485;
        public static int ic_s_4 = 2131689486;
        public static int ic_s_5 = 2131689487;
        public static int ic_s_6 = 2131689488;
        public static int ic_s_7 = 2131689489;
        public static int ic_s_foreground = 2131689490;

        private mipmap() {}
    }
}
