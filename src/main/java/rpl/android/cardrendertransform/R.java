package rpl.android.cardrendertransform;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f0d000b;
        public static final int AppTheme=0x7f0d000c;
    }
    public static final class string {
        public static final int app_name=0x7f0c0014;
    }
}
