package com.fenlarex.android.db;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int icon = 2131165402;
    }

    public static final class id {
        private id() {}

        public static final int doReverse = 2131230888;

        public static final int message = 2131231009;

        public static final int page = 2131231076;

        public static final int reversedMessage = 2131231112;
    }

    public static final class layout {
        private layout() {}

        public static final int main = 2131427388;

        public static final int reverse = 2131427457;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131820580;

        public static final int hello_message = 2131820679;
    }
}
