package ir.alvedor.app;

public final class R {

    public static final class drawable {
        public static final int bg_app_liquid = 0x7f030001;
        public static final int bg_btn_retry = 0x7f030002;
        public static final int bg_glass_bar = 0x7f030003;
        public static final int bg_glass_btn = 0x7f030004;
        public static final int ic_back = 0x7f030005;
        public static final int ic_check = 0x7f030006;
        public static final int ic_home = 0x7f030007;
        public static final int ic_launcher_background = 0x7f030008;
        public static final int ic_launcher_foreground = 0x7f030009;
        public static final int ic_theme = 0x7f03000a;
    }

    public static final class anim {
        public static final int sheet_in = 0x7f010000;
        public static final int sheet_out = 0x7f010001;
    }

    public static final class id {
        public static final int btn_back = 0x7f040000;
        public static final int btn_home = 0x7f040001;
        public static final int btn_play = 0x7f040002;
        public static final int btn_retry = 0x7f040003;
        public static final int btn_theme = 0x7f040004;
        public static final int error_message = 0x7f040005;
        public static final int error_title = 0x7f040006;
        public static final int error_view = 0x7f040007;
        public static final int glass_bar = 0x7f040008;
        public static final int progress = 0x7f040009;
        public static final int root = 0x7f04000a;
        public static final int theme_list = 0x7f04000b;
        public static final int theme_sheet = 0x7f04000c;
        public static final int theme_subtitle = 0x7f04000d;
        public static final int theme_title = 0x7f04000e;
        public static final int webview = 0x7f04000f;
    }

    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int back = 0x7f070001;
        public static final int error_message = 0x7f070002;
        public static final int error_title = 0x7f070003;
        public static final int home = 0x7f070004;
        public static final int no_app = 0x7f070005;
        public static final int play = 0x7f070006;
        public static final int retry = 0x7f070007;
        public static final int theme = 0x7f070008;
        public static final int theme_dark = 0x7f070009;
        public static final int theme_dark_desc = 0x7f07000a;
        public static final int theme_main = 0x7f07000b;
        public static final int theme_main_desc = 0x7f07000c;
        public static final int theme_pink = 0x7f07000d;
        public static final int theme_pink_desc = 0x7f07000e;
        public static final int theme_subtitle = 0x7f07000f;
        public static final int theme_title = 0x7f070010;
    }

    public static final class layout {
        public static final int activity_main = 0x7f050000;
        public static final int dialog_theme = 0x7f050001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f060000;
        public static final int ic_launcher_round = 0x7f060001;
    }

    public static final class color {
        public static final int brand = 0x7f020000;
        public static final int brand_dark = 0x7f020001;
        public static final int brand_soft = 0x7f020002;
        public static final int glass_divider = 0x7f020003;
        public static final int night = 0x7f020004;
        public static final int night_soft = 0x7f020005;
        public static final int text_primary = 0x7f020006;
        public static final int text_secondary = 0x7f020007;
        public static final int white = 0x7f020008;
    }

    public static final class style {
        public static final int AppTheme = 0x7f080000;
        public static final int ThemeSheetAnimation = 0x7f080001;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f090000;
    }
}
