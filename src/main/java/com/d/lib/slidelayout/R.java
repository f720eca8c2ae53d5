package com.d.lib.slidelayout;

public final class R {
    private R() {
    }

    public static final class styleable {
        private styleable() {
        }

        public static int SlideLayout_sl_duration = 0;

        public static int SlideLayout_sl_enable = 1;

        public static int SlideLayout_sl_slideSlop = 2;

        public static int[] SlideLayout = {
                R.attr.sl_duration, R.attr.sl_enable, R.attr.sl_slideSlop
        };
    }

    public static final class attr {
        private attr() {
        }

        public static int sl_duration = 2130969427;

        public static int sl_enable = 2130969428;

        public static int sl_slideSlop = 2130969429;
    }
}
