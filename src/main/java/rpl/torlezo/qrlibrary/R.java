package rpl.torlezo.qrlibrary;

public final class R {

    public static final class attr {
        public static final int shouldScaleToFill = 2130837661;
    }

    public static final class color {
        public static final int viewfinder_border = 2130968665;
        public static final int viewfinder_laser = 2130968666;
        public static final int viewfinder_mask = 2130968667;
    }

    public static final class drawable {
        public static final int ic_launcher = 2131099777;
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131230726;
        public static final int viewfinder_border_width = 2131230727;
    }

    public static final class string {
        public static final int app_name = 2131492884;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558411;
        public static final int AppTheme = 2131558412;
    }

    public static final class styleable {
        public static final int BarcodeScannerView_shouldScaleToFill = 0;
        public static final int[] BarcodeScannerView = {2130837661};
    }
}
