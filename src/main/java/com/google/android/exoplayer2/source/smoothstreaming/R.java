package com.google.android.exoplayer2.source.smoothstreaming;

/** Application resources. */
public final class R {
  private R() {}

  /** Application attributes. */
  public static final class attr {
    public static final int alpha = 2130968626;
    public static final int font = 2130969297;
    public static final int fontProviderAuthority = 2130969299;
    public static final int fontProviderCerts = 2130969300;
    public static final int fontProviderFetchStrategy = 2130969302;
    public static final int fontProviderFetchTimeout = 2130969303;
    public static final int fontProviderPackage = 2130969304;
    public static final int fontProviderQuery = 2130969305;
    public static final int fontProviderSystemFontFamily = 2130969306;
    public static final int fontStyle = 2130969307;
    public static final int fontVariationSettings = 2130969308;
    public static final int fontWeight = 2130969309;
    public static final int lStar = 2130969433;
    public static final int nestedScrollViewStyle = 2130969724;
    public static final int queryPatterns = 2130969800;
    public static final int shortcutMatchRequired = 2130969930;
    public static final int ttcIndex = 2130970320;

    private attr() {}
  }

  /** Application colors. */
  public static final class color {
    public static final int androidx_core_ripple_material_light = 2131099678;
    public static final int androidx_core_secondary_text_default_material_light = 2131099679;
    public static final int notification_action_color_filter = 2131100612;
    public static final int notification_icon_bg_color = 2131100613;

    private color() {}
  }

  /** Application dimensions. */
  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131165272;
    public static final int compat_button_inset_vertical_material = 2131165273;
    public static final int compat_button_padding_horizontal_material = 2131165274;
    public static final int compat_button_padding_vertical_material = 2131165275;
    public static final int compat_control_corner_material = 2131165276;
    public static final int compat_notification_large_icon_max_height = 2131165277;
    public static final int compat_notification_large_icon_max_width = 2131165278;
    public static final int notification_action_icon_size = 2131166232;
    public static final int notification_action_text_size = 2131166233;
    public static final int notification_big_circle_margin = 2131166234;
    public static final int notification_content_margin_start = 2131166235;
    public static final int notification_large_icon_height = 2131166236;
    public static final int notification_large_icon_width = 2131166237;
    public static final int notification_main_column_padding_top = 2131166238;
    public static final int notification_media_narrow_margin = 2131166239;
    public static final int notification_right_icon_size = 2131166240;
    public static final int notification_right_side_padding_top = 2131166241;
    public static final int notification_small_icon_background_padding = 2131166242;
    public static final int notification_small_icon_size_as_large = 2131166243;
    public static final int notification_subtext_size = 2131166244;
    public static final int notification_top_pad = 2131166245;
    public static final int notification_top_pad_large_text = 2131166246;

    private dimen() {}
  }

  /** Application drawables. */
  public static final class drawable {
    public static final int notification_action_background = 2131231052;
    public static final int notification_bg = 2131231053;
    public static final int notification_bg_low = 2131231054;
    public static final int notification_bg_low_normal = 2131231055;
    public static final int notification_bg_low_pressed = 2131231056;
    public static final int notification_bg_normal = 2131231057;
    public static final int notification_bg_normal_pressed = 2131231058;
    public static final int notification_icon_background = 2131231059;
    public static final int notification_template_icon_bg = 2131231061;
    public static final int notification_template_icon_low_bg = 2131231062;
    public static final int notification_tile_bg = 2131231063;
    public static final int notify_panel_notification_icon_bg = 2131231064;

    private drawable() {}
  }

  /** Application identifiers. */
  public static final class id {
    public static final int accessibility_action_clickable_span = 2131361807;
    public static final int accessibility_custom_action_0 = 2131361808;
    public static final int accessibility_custom_action_1 = 2131361809;
    public static final int accessibility_custom_action_10 = 2131361810;
    public static final int accessibility_custom_action_11 = 2131361811;
    public static final int accessibility_custom_action_12 = 2131361812;
    public static final int accessibility_custom_action_13 = 2131361813;
    public static final int accessibility_custom_action_14 = 2131361814;
    public static final int accessibility_custom_action_15 = 2131361815;
    public static final int accessibility_custom_action_16 = 2131361816;
    public static final int accessibility_custom_action_17 = 2131361817;
    public static final int accessibility_custom_action_18 = 2131361818;
    public static final int accessibility_custom_action_19 = 2131361819;
    public static final int accessibility_custom_action_2 = 2131361820;
    public static final int accessibility_custom_action_20 = 2131361821;
    public static final int accessibility_custom_action_21 = 2131361822;
    public static final int accessibility_custom_action_22 = 2131361823;
    public static final int accessibility_custom_action_23 = 2131361824;
    public static final int accessibility_custom_action_24 = 2131361825;
    public static final int accessibility_custom_action_25 = 2131361826;
    public static final int accessibility_custom_action_26 = 2131361827;
    public static final int accessibility_custom_action_27 = 2131361828;
    public static final int accessibility_custom_action_28 = 2131361829;
    public static final int accessibility_custom_action_29 = 2131361830;
    public static final int accessibility_custom_action_3 = 2131361831;
    public static final int accessibility_custom_action_30 = 2131361832;
    public static final int accessibility_custom_action_31 = 2131361833;
    public static final int accessibility_custom_action_4 = 2131361834;
    public static final int accessibility_custom_action_5 = 2131361835;
    public static final int accessibility_custom_action_6 = 2131361836;
    public static final int accessibility_custom_action_7 = 2131361837;
    public static final int accessibility_custom_action_8 = 2131361838;
    public static final int accessibility_custom_action_9 = 2131361839;
    public static final int action_container = 2131361851;
    public static final int action_divider = 2131361853;
    public static final int action_image = 2131361854;
    public static final int action_text = 2131361860;
    public static final int actions = 2131361861;
    public static final int async = 2131361885;
    public static final int blocking = 2131361902;
    public static final int chronometer = 2131361935;
    public static final int dialog_button = 2131361978;
    public static final int forever = 2131362085;
    public static final int icon = 2131362111;
    public static final int icon_group = 2131362112;
    public static final int info = 2131362122;
    public static final int italic = 2131362126;
    public static final int line1 = 2131362139;
    public static final int line3 = 2131362140;
    public static final int normal = 2131362235;
    public static final int notification_background = 2131362237;
    public static final int notification_main_column = 2131362238;
    public static final int notification_main_column_container = 2131362239;
    public static final int right_icon = 2131362309;
    public static final int right_side = 2131362310;
    public static final int tag_accessibility_actions = 2131362391;
    public static final int tag_accessibility_clickable_spans = 2131362392;
    public static final int tag_accessibility_heading = 2131362393;
    public static final int tag_accessibility_pane_title = 2131362394;
    public static final int tag_on_apply_window_listener = 2131362396;
    public static final int tag_on_receive_content_listener = 2131362397;
    public static final int tag_on_receive_content_mime_types = 2131362398;
    public static final int tag_screen_reader_focusable = 2131362399;
    public static final int tag_state_description = 2131362400;
    public static final int tag_transition_group = 2131362402;
    public static final int tag_unhandled_key_event_manager = 2131362403;
    public static final int tag_unhandled_key_listeners = 2131362404;
    public static final int tag_window_insets_animation_callback = 2131362405;
    public static final int text = 2131362406;
    public static final int text2 = 2131362407;
    public static final int time = 2131362426;
    public static final int title = 2131362428;
    public static final int view_tree_lifecycle_owner = 2131362481;

    private id() {}
  }

  /** Application integers. */
  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131427401;

    private integer() {}
  }

  /** Application layouts. */
  public static final class layout {
    public static final int custom_dialog = 2131558434;
    public static final int notification_action = 2131558521;
    public static final int notification_action_tombstone = 2131558522;
    public static final int notification_template_custom_big = 2131558529;
    public static final int notification_template_icon_group = 2131558530;
    public static final int notification_template_part_chronometer = 2131558534;
    public static final int notification_template_part_time = 2131558535;

    private layout() {}
  }

  /** Application string resources. */
  public static final class string {
    public static final int exo_download_completed = 2131951772;
    public static final int exo_download_description = 2131951773;
    public static final int exo_download_downloading = 2131951774;
    public static final int exo_download_failed = 2131951775;
    public static final int exo_download_notification_channel_name = 2131951776;
    public static final int exo_download_paused = 2131951777;
    public static final int exo_download_paused_for_network = 2131951778;
    public static final int exo_download_paused_for_wifi = 2131951779;
    public static final int exo_download_removing = 2131951780;
    public static final int status_bar_notification_info_overflow = 2131952030;

    private string() {}
  }

  /** Application styles. */
  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2132017749;
    public static final int TextAppearance_Compat_Notification_Info = 2132017750;
    public static final int TextAppearance_Compat_Notification_Line2 = 2132017752;
    public static final int TextAppearance_Compat_Notification_Time = 2132017755;
    public static final int TextAppearance_Compat_Notification_Title = 2132017757;
    public static final int Widget_Compat_NotificationActionContainer = 2132018154;
    public static final int Widget_Compat_NotificationActionText = 2132018155;

    private style() {}
  }

  /** Application Styleable resources. */
  public static final class styleable {
    public static final int Capability_queryPatterns = 0;
    public static final int Capability_shortcutMatchRequired = 1;
    public static final int ColorStateListItem_alpha = 3;
    public static final int ColorStateListItem_android_alpha = 1;
    public static final int ColorStateListItem_android_color = 0;
    public static final int ColorStateListItem_android_lStar = 2;
    public static final int ColorStateListItem_lStar = 4;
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
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFallbackQuery = 2;
    public static final int FontFamily_fontProviderFetchStrategy = 3;
    public static final int FontFamily_fontProviderFetchTimeout = 4;
    public static final int FontFamily_fontProviderPackage = 5;
    public static final int FontFamily_fontProviderQuery = 6;
    public static final int FontFamily_fontProviderSystemFontFamily = 7;
    public static final int GradientColorItem_android_color = 0;
    public static final int GradientColorItem_android_offset = 1;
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
    public static final int[] Capability = {
      2130969800, 2130969930
    };
    public static final int[] ColorStateListItem = {
      16843173, 16843551, 16844359, 2130968626, 2130969433
    };
    public static final int[] FontFamily = {
      2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306
    };
    public static final int[] FontFamilyFont = {
      16844082,
      16844083,
      16844095,
      16844143,
      16844144,
      2130969297,
      2130969307,
      2130969308,
      2130969309,
      2130970320
    };
    public static final int[] GradientColor = {
      16843165,
      16843166,
      16843169,
      16843170,
      16843171,
      16843172,
      16843265,
      16843275,
      16844048,
      16844049,
      16844050,
      16844051
    };
    public static final int[] GradientColorItem = {
      16843173, 16844052
    };

    private styleable() {}
  }
}
