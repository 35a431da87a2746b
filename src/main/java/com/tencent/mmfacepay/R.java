package com.tencent.mmfacepay;

public final class R {
    public static final class drawable {
        public static final int loading_bg = 2131230892;
        public static final int wechatpay = 2131230961;
        public static final int loading_round_dot = 2131230893;

        private drawable() {
        }
    }

    public static final class id {

        public static final int loading_brand = 2131296671;
        public static final int loading_dot1 = 2131296672;
        public static final int loading_dot2 = 2131296673;
        public static final int loading_dot3 = 2131296674; 
        public static final int loading_icon = 2131296675;
        public static final int loading_wrap = 2131296678;

        private id() {
        }
    }

    public static final class layout {
        public static final int vs_main_loading = 2131493025;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755053;

        private string() {
        }
    }

    public static final class style {

        public static final int Loading = 2131820781;

        private style() {
        }
    }

    private R() {
    }

}
