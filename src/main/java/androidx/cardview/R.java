package androidx.cardview;

public final class R {
    private R() {}

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 0x7f060052;
        public static final int cardview_default_elevation = 0x7f060053;
        public static final int cardview_default_radius = 0x7f060054;

        private dimen() {}
    }

    public static final class color {
        public static final int cardview_dark_background = 0x7f05003a;
        public static final int cardview_light_background = 0x7f05003b;
        public static final int cardview_shadow_end_color = 0x7f05003c;
        public static final int cardview_shadow_start_color = 0x7f05003d;

        private color() {}
    }

    public static final class attr {
        public static final int cardBackgroundColor = 0x7f030076;
        public static final int cardCornerRadius = 0x7f030077;
        public static final int cardElevation = 0x7f030078;
        public static final int cardMaxElevation = 0x7f03007a;
        public static final int cardPreventCornerOverlap = 0x7f03007b;
        public static final int cardUseCompatPadding = 0x7f03007c;
        public static final int cardViewStyle = 0x7f03007d;
        public static final int contentPadding = 0x7f0300d6;
        public static final int contentPaddingBottom = 0x7f0300d7;
        public static final int contentPaddingLeft = 0x7f0300d9;
        public static final int contentPaddingRight = 0x7f0300da;
        public static final int contentPaddingTop = 0x7f0300dc;

        private attr() {}
    }

    public static final class style {
        public static final int Base_CardView = 0x7f110011;
        public static final int CardView = 0x7f1100e7;
        public static final int CardView_Dark = 0x7f1100e8;
        public static final int CardView_Light = 0x7f1100e9;

        private style() {}
    }

    public static final class styleable {
        public static final int CardView_android_minHeight = 0x00000001;
        public static final int CardView_android_minWidth = 0x00000000;
        public static final int CardView_cardBackgroundColor = 0x00000002;
        public static final int CardView_cardCornerRadius = 0x00000003;
        public static final int CardView_cardElevation = 0x00000004;
        public static final int CardView_cardMaxElevation = 0x00000005;
        public static final int CardView_cardPreventCornerOverlap = 0x00000006;
        public static final int CardView_cardUseCompatPadding = 0x00000007;
        public static final int CardView_contentPadding = 0x00000008;
        public static final int CardView_contentPaddingBottom = 0x00000009;
        public static final int CardView_contentPaddingLeft = 0x0000000a;
        public static final int CardView_contentPaddingRight = 0x0000000b;
        public static final int CardView_contentPaddingTop = 0x0000000c;
        public static final int[] CardView = {
            16843071, 16843072, 2130903158, 2130903159, 2130903160, 2130903162, 2130903163, 2130903164, 2130903254, 2130903255, 2130903257, 2130903258, 2130903260
        };

        private styleable() {}
    }
}
