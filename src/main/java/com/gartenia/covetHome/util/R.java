package com.gartenia.covetHome.util;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int designhome = 2131230934;
        public static int designhome_android5plus = 2131230935;
        public static int designhome_large = 2131230936;
        public static int pn_icon = 2131231278;
    }

    public static final class string {
        private string() { }
        public static int app_id = 2131886144;
    }

    public static final class xml {
        private xml() { }
        public static int dh_file_paths = 2132082689;

    }

}
