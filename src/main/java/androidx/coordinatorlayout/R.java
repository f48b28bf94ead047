package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {

        public static final int alpha = 2130968642;
        public static final int coordinatorLayoutStyle;
        public static final int font = 2130969167;
        public static final int fontProviderAuthority = 2130969169;
        public static final int fontProviderCerts = 2130969170;
        public static final int fontProviderFetchStrategy = 2130969172;
        public static final int fontProviderFetchTimeout = 2130969173;
        public static final int fontProviderPackage = 2130969174;
        public static final int fontProviderQuery = 2130969175;
        public static final int fontStyle = 2130969177;
        public static final int fontVariationSettings = 2130969178;
        public static final int fontWeight = 2130969179;
        public static final int keylines = 2130969303;
        public static final int layout_anchor = 2130969320;
        public static final int layout_anchorGravity = 2130969321;
        public static final int layout_behavior = 2130969322;
        public static final int layout_dodgeInsetEdges = 2130969371;
        public static final int layout_insetEdge = 2130969381;
        public static final int layout_keyline = 2130969382;
        public static final int statusBarBackground = 2130969824;
        public static final int ttcIndex = 2130970174;

        static {
            coordinatorLayoutStyle = 2130968958;
        }

        private attr() {
        }
    }

    public static final class color {

        public static final int notification_action_color_filter = 2131100678;
        public static final int notification_icon_bg_color = 2131100679;
        public static final int ripple_material_light = 2131100697;
        public static final int secondary_text_default_material_light = 2131100701;

        private color() {
        }
    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 2131165291;
        public static final int compat_button_inset_vertical_material = 2131165292;
        public static final int compat_button_padding_horizontal_material = 2131165293;
        public static final int compat_button_padding_vertical_material = 2131165294;
        public static final int compat_control_corner_material = 2131165295;
        public static final int compat_notification_large_icon_max_height = 2131165296;
        public static final int compat_notification_large_icon_max_width = 2131165297;
        public static final int notification_action_icon_size = 2131166033;
        public static final int notification_action_text_size = 2131166034;
        public static final int notification_big_circle_margin = 2131166035;
        public static final int notification_content_margin_start = 2131166036;
        public static final int notification_large_icon_height = 2131166037;
        public static final int notification_large_icon_width = 2131166038;
        public static final int notification_main_column_padding_top = 2131166039;
        public static final int notification_media_narrow_margin = 2131166040;
        public static final int notification_right_icon_size = 2131166041;
        public static final int notification_right_side_padding_top = 2131166042;
        public static final int notification_small_icon_background_padding = 2131166043;
        public static final int notification_small_icon_size_as_large = 2131166044;
        public static final int notification_subtext_size = 2131166045;
        public static final int notification_top_pad = 2131166046;
        public static final int notification_top_pad_large_text = 2131166047;

        private dimen() {
        }
    }

    public static final class drawable {

        public static final int notification_action_background = 2131231259;
        public static final int notification_bg = 2131231260;
        public static final int notification_bg_low = 2131231261;
        public static final int notification_bg_low_normal = 2131231262;
        public static final int notification_bg_low_pressed = 2131231263;
        public static final int notification_bg_normal = 2131231264;
        public static final int notification_bg_normal_pressed = 2131231265;
        public static final int notification_icon_background = 2131231267;
        public static final int notification_template_icon_bg = 2131231269;
        public static final int notification_template_icon_low_bg = 2131231270;
        public static final int notification_tile_bg = 2131231271;
        public static final int notify_panel_notification_icon_bg = 2131231272;

        private drawable() {
        }
    }

    public static final class id {

        public static final int accessibility_action_clickable_span = 2131361808;
        public static final int accessibility_custom_action_0 = 2131361809;
        public static final int accessibility_custom_action_1 = 2131361810;
        public static final int accessibility_custom_action_10 = 2131361811;
        public static final int accessibility_custom_action_11 = 2131361812;
        public static final int accessibility_custom_action_12 = 2131361813;
        public static final int accessibility_custom_action_13 = 2131361814;
        public static final int accessibility_custom_action_14 = 2131361815;
        public static final int accessibility_custom_action_15 = 2131361816;
        public static final int accessibility_custom_action_16 = 2131361817;
        public static final int accessibility_custom_action_17 = 2131361818;
        public static final int accessibility_custom_action_18 = 2131361819;
        public static final int accessibility_custom_action_19 = 2131361820;
        public static final int accessibility_custom_action_2 = 2131361821;
        public static final int accessibility_custom_action_20 = 2131361822;
        public static final int accessibility_custom_action_21 = 2131361823;
        public static final int accessibility_custom_action_22 = 2131361824;
        public static final int accessibility_custom_action_23 = 2131361825;
        public static final int accessibility_custom_action_24 = 2131361826;
        public static final int accessibility_custom_action_25 = 2131361827;
        public static final int accessibility_custom_action_26 = 2131361828;
        public static final int accessibility_custom_action_27 = 2131361829;
        public static final int accessibility_custom_action_28 = 2131361830;
        public static final int accessibility_custom_action_29 = 2131361831;
        public static final int accessibility_custom_action_3 = 2131361832;
        public static final int accessibility_custom_action_30 = 2131361833;
        public static final int accessibility_custom_action_31 = 2131361834;
        public static final int accessibility_custom_action_4 = 2131361835;
        public static final int accessibility_custom_action_5 = 2131361836;
        public static final int accessibility_custom_action_6 = 2131361837;
        public static final int accessibility_custom_action_7 = 2131361838;
        public static final int accessibility_custom_action_8 = 2131361839;
        public static final int accessibility_custom_action_9 = 2131361840;
        public static final int action_container = 2131361857;
        public static final int action_divider = 2131361859;
        public static final int action_image = 2131361895;
        public static final int action_text = 2131361901;
        public static final int actions = 2131361902;
        public static final int async = 2131361925;
        public static final int blocking = 2131361939;
        public static final int bottom = 2131361941;
        public static final int chronometer = 2131361974;
        public static final int dialog_button = 2131362031;
        public static final int end = 2131362062;
        public static final int forever = 2131362141;
        public static final int icon = 2131362194;
        public static final int icon_group = 2131362196;
        public static final int info = 2131362205;
        public static final int italic = 2131362211;
        public static final int left = 2131362218;
        public static final int line1 = 2131362222;
        public static final int line3 = 2131362223;
        public static final int none = 2131362312;
        public static final int normal = 2131362313;
        public static final int notification_background = 2131362315;
        public static final int notification_main_column = 2131362317;
        public static final int notification_main_column_container = 2131362318;
        public static final int right = 2131362374;
        public static final int right_icon = 2131362376;
        public static final int right_side = 2131362377;
        public static final int start = 2131362441;
        public static final int tag_accessibility_actions = 2131362458;
        public static final int tag_accessibility_clickable_spans = 2131362459;
        public static final int tag_accessibility_heading = 2131362460;
        public static final int tag_accessibility_pane_title = 2131362461;
        public static final int tag_screen_reader_focusable = 2131362466;
        public static final int tag_transition_group = 2131362469;
        public static final int tag_unhandled_key_event_manager = 2131362470;
        public static final int tag_unhandled_key_listeners = 2131362471;
        public static final int text = 2131362474;
        public static final int text2 = 2131362475;
        public static final int time = 2131362491;
        public static final int title = 2131362492;
        public static final int top = 2131362496;

        private id() {
        }
    }

    public static final class integer {

        public static final int status_bar_notification_info_maxnum = 2131427408;

        private integer() {
        }
    }

    public static final class layout {

        public static final int custom_dialog = 2131558441;
        public static final int notification_action = 2131558540;
        public static final int notification_action_tombstone = 2131558541;
        public static final int notification_template_custom_big = 2131558548;
        public static final int notification_template_icon_group = 2131558549;
        public static final int notification_template_part_chronometer = 2131558553;
        public static final int notification_template_part_time = 2131558554;

        private layout() {
        }
    }

    public static final class string {

        public static final int status_bar_notification_info_overflow = 2132018402;

        private string() {
        }
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 2132083258;
        public static final int TextAppearance_Compat_Notification_Info = 2132083259;
        public static final int TextAppearance_Compat_Notification_Line2 = 2132083261;
        public static final int TextAppearance_Compat_Notification_Time = 2132083264;
        public static final int TextAppearance_Compat_Notification_Title = 2132083266;
        public static final int Widget_Compat_NotificationActionContainer = 2132083633;
        public static final int Widget_Compat_NotificationActionText = 2132083634;
        public static final int Widget_Support_CoordinatorLayout;

        static {
            Widget_Support_CoordinatorLayout = 2132083943;
        }

        private style() {
        }
    }

    public static final class styleable {

        public static final int[] ColorStateListItem;
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int[] CoordinatorLayout;
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] CoordinatorLayout_Layout;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;

        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] GradientColor;

        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] GradientColorItem;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;

        static {
            ColorStateListItem = new int[]{android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar,
                    R.attr.alpha, 2130969304};
            CoordinatorLayout = new int[]{R.attr.keylines, R.attr.statusBarBackground};
            CoordinatorLayout_Layout = new int[]{android.R.attr.layout_gravity,
                    R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior,
                    R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline};
            FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, 2130969171,
                    R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout,
                    R.attr.fontProviderPackage, R.attr.fontProviderQuery, 2130969176};
            FontFamilyFont = new int[]{android.R.attr.font, android.R.attr.fontWeight,
                    android.R.attr.fontStyle, android.R.attr.ttcIndex,
                    android.R.attr.fontVariationSettings, R.attr.font, R.attr.fontStyle,
                    R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
            GradientColor = new int[]{android.R.attr.startColor, android.R.attr.endColor,
                    android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY,
                    android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor,
                    android.R.attr.startX, android.R.attr.startY, android.R.attr.endX,
                    android.R.attr.endY};
            GradientColorItem = new int[]{android.R.attr.color, android.R.attr.offset};
        }

        private styleable() {
        }
    }
}
