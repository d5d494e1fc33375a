package com.google.firebase;

public final class R {
  private R() {}

  /** Resources for included libraries. */
  public static final class attr {
    public static final int font = 2130968922;
    public static final int fontProviderAuthority = 2130968924;
    public static final int fontProviderCerts = 2130968925;
    public static final int fontProviderFetchStrategy = 2130968926;
    public static final int fontProviderFetchTimeout = 2130968927;
    public static final int fontProviderPackage = 2130968928;
    public static final int fontProviderQuery = 2130968929;
    public static final int fontStyle = 2130968930;
    public static final int fontWeight = 2130968932;

    private attr() {}
  }

  public static final class bool {
    public static final int abc_action_bar_embed_tabs = 2131034112;

    private bool() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131099901;
    public static final int notification_icon_bg_color = 2131099902;
    public static final int notification_material_background_media_default_color = 2131099903;
    public static final int primary_text_default_material_dark = 2131099910;
    public static final int ripple_material_light = 2131099917;
    public static final int secondary_text_default_material_dark = 2131099918;
    public static final int secondary_text_default_material_light = 2131099919;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131165279;
    public static final int compat_button_inset_vertical_material = 2131165280;
    public static final int compat_button_padding_horizontal_material = 2131165281;
    public static final int compat_button_padding_vertical_material = 2131165282;
    public static final int compat_control_corner_material = 2131165283;
    public static final int notification_action_icon_size = 2131165580;
    public static final int notification_action_text_size = 2131165581;
    public static final int notification_big_circle_margin = 2131165582;
    public static final int notification_content_margin_start = 2131165583;
    public static final int notification_large_icon_height = 2131165584;
    public static final int notification_large_icon_width = 2131165585;
    public static final int notification_main_column_padding_top = 2131165586;
    public static final int notification_media_narrow_margin = 2131165587;
    public static final int notification_right_icon_size = 2131165588;
    public static final int notification_right_side_padding_top = 2131165589;
    public static final int notification_small_icon_background_padding = 2131165590;
    public static final int notification_small_icon_size_as_large = 2131165591;
    public static final int notification_subtext_size = 2131165592;
    public static final int notification_top_pad = 2131165593;
    public static final int notification_top_pad_large_text = 2131165594;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131231454;
    public static final int notification_bg = 2131231455;
    public static final int notification_bg_low = 2131231456;
    public static final int notification_bg_low_normal = 2131231457;
    public static final int notification_bg_low_pressed = 2131231458;
    public static final int notification_bg_normal = 2131231459;
    public static final int notification_bg_normal_pressed = 2131231460;
    public static final int notification_icon_background = 2131231461;
    public static final int notification_template_icon_bg = 2131231462;
    public static final int notification_template_icon_low_bg = 2131231463;
    public static final int notification_tile_bg = 2131231464;
    public static final int notify_panel_notification_icon_bg = 2131231466;

    private drawable() {}
  }

  public static final class id {
    public static final int action0 = 2131296302;
    public static final int action_container = 2131296315;
    public static final int action_divider = 2131296318;
    public static final int action_image = 2131296321;
    public static final int action_text = 2131296344;
    public static final int actions = 2131296348;
    public static final int async = 2131296387;
    public static final int blocking = 2131296416;
    public static final int cancel_action = 2131296441;
    public static final int chronometer = 2131296469;
    public static final int end_padder = 2131296590;
    public static final int forever = 2131296633;
    public static final int icon = 2131296660;
    public static final int icon_group = 2131296661;
    public static final int info = 2131296693;
    public static final int italic = 2131296711;
    public static final int line1 = 2131296739;
    public static final int line3 = 2131296740;
    public static final int media_actions = 2131296881;
    public static final int normal = 2131296948;
    public static final int notification_background = 2131296953;
    public static final int notification_main_column = 2131296954;
    public static final int notification_main_column_container = 2131296955;
    public static final int right_icon = 2131297080;
    public static final int right_side = 2131297081;
    public static final int status_bar_latest_event_content = 2131297198;
    public static final int text = 2131297240;
    public static final int text2 = 2131297242;
    public static final int time = 2131297272;
    public static final int title = 2131297282;

    private id() {}
  }

  public static final class integer {
    public static final int cancel_button_image_alpha = 2131361796;
    public static final int google_play_services_version = 2131361800;
    public static final int status_bar_notification_info_maxnum = 2131361813;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131493229;
    public static final int notification_action_tombstone = 2131493230;
    public static final int notification_media_action = 2131493231;
    public static final int notification_media_cancel_action = 2131493232;
    public static final int notification_template_big_media = 2131493233;
    public static final int notification_template_big_media_custom = 2131493234;
    public static final int notification_template_big_media_narrow = 2131493235;
    public static final int notification_template_big_media_narrow_custom = 2131493236;
    public static final int notification_template_custom_big = 2131493237;
    public static final int notification_template_icon_group = 2131493238;
    public static final int notification_template_lines_media = 2131493239;
    public static final int notification_template_media = 2131493240;
    public static final int notification_template_media_custom = 2131493241;
    public static final int notification_template_part_chronometer = 2131493242;
    public static final int notification_template_part_time = 2131493243;

    private layout() {}
  }

  public static final class string {
    public static final int common_google_play_services_unknown_issue = 2131820694;
    public static final int status_bar_notification_info_overflow = 2131821214;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131886461;
    public static final int TextAppearance_Compat_Notification_Info = 2131886462;
    public static final int TextAppearance_Compat_Notification_Info_Media = 2131886463;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131886464;
    public static final int TextAppearance_Compat_Notification_Line2_Media = 2131886465;
    public static final int TextAppearance_Compat_Notification_Media = 2131886466;
    public static final int TextAppearance_Compat_Notification_Time = 2131886467;
    public static final int TextAppearance_Compat_Notification_Time_Media = 2131886468;
    public static final int TextAppearance_Compat_Notification_Title = 2131886469;
    public static final int TextAppearance_Compat_Notification_Title_Media = 2131886470;
    public static final int Widget_Compat_NotificationActionContainer = 2131886697;
    public static final int Widget_Compat_NotificationActionText = 2131886698;

    private style() {}
  }

  public static final class styleable {
    public static final int[] FontFamily = {
        2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929
    };
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    public static final int[] FontFamilyFont = {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130968922,
        2130968930, 2130968931, 2130968932, 2130969550
    };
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

    private styleable() {}
  }
}
