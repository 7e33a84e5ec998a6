package com.telmefen.telmefen;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int slide_in_bottom = 2130772020;

    public static int slide_in_left = 2130772021;

    public static int slide_in_right = 2130772022;

    public static int slide_out_bottom = 2130772023;

    public static int slide_out_left = 2130772024;

    public static int slide_out_right = 2130772025;
  }

  public static final class color {
    private color() {}

    public static int background = 2131034181;

    public static int background_secondary = 2131034186;

    public static int black = 2131034190;

    public static int camera_discard = 2131034216;

    public static int camera_six_ring_in = 2131034217;

    public static int camera_six_ring_out = 2131034218;

    public static int camera_two_ring_in = 2131034219;

    public static int card_background = 2131034220;

    public static int divider = 2131034267;

    public static int error = 2131034268;

    public static int info = 2131034285;

    public static int primary = 2131034943;

    public static int primary_variant = 2131034952;

    public static int purple_200 = 2131034953;

    public static int purple_500 = 2131034954;

    public static int purple_700 = 2131034955;

    public static int route_fail = 2131034958;

    public static int route_success = 2131034959;

    public static int secondary = 2131034962;

    public static int secondary_variant = 2131034967;

    public static int success = 2131034972;

    public static int teal_200 = 2131034979;

    public static int teal_700 = 2131034980;

    public static int text_disabled = 2131034981;

    public static int text_hint = 2131034982;

    public static int text_primary = 2131034983;

    public static int text_secondary = 2131034984;

    public static int warning = 2131034988;

    public static int wechat_green = 2131034989;

    public static int white = 2131034990;
  }

  public static final class dimen {
    private dimen() {}

    public static int bottom_sheet_option_height = 2131099781;

    public static int route_dot_size = 2131100525;

    public static int route_line_height = 2131100526;

    public static int route_line_width = 2131100527;

    public static int waypoint_dot_first_margin_top = 2131100555;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_avatar_circle = 2131165672;

    public static int bg_back_button = 2131165673;

    public static int bg_bottom_card = 2131165674;

    public static int bg_bottom_sheet = 2131165675;

    public static int bg_bottom_sheet_cancel = 2131165676;

    public static int bg_bottom_sheet_option_item = 2131165677;

    public static int bg_bottom_sheet_options = 2131165678;

    public static int bg_btn_cancel = 2131165679;

    public static int bg_btn_confirm = 2131165680;

    public static int bg_btn_danger = 2131165681;

    public static int bg_btn_delete = 2131165682;

    public static int bg_btn_primary = 2131165683;

    public static int bg_btn_realtime = 2131165684;

    public static int bg_btn_simulator = 2131165685;

    public static int bg_btn_update_later = 2131165686;

    public static int bg_btn_update_now = 2131165687;

    public static int bg_callout_arrow = 2131165688;

    public static int bg_camera_callout = 2131165689;

    public static int bg_card_white = 2131165690;

    public static int bg_circle_indicator = 2131165691;

    public static int bg_code_input = 2131165692;

    public static int bg_code_input_dialog = 2131165693;

    public static int bg_code_login_btn = 2131165694;

    public static int bg_comment_button = 2131165695;

    public static int bg_comment_dialog = 2131165696;

    public static int bg_comparison_card = 2131165697;

    public static int bg_dashed_border = 2131165698;

    public static int bg_dialog_button_danger = 2131165699;

    public static int bg_dialog_button_primary = 2131165700;

    public static int bg_dialog_button_secondary = 2131165701;

    public static int bg_dialog_option_item = 2131165702;

    public static int bg_dialog_rounded = 2131165703;

    public static int bg_drag_handle = 2131165704;

    public static int bg_drop_pin_dot = 2131165705;

    public static int bg_gradient_green = 2131165706;

    public static int bg_gradient_page = 2131165707;

    public static int bg_gradient_purple = 2131165708;

    public static int bg_history_tag = 2131165709;

    public static int bg_icon_circle_blue = 2131165710;

    public static int bg_icon_circle_green = 2131165711;

    public static int bg_info_card_blue = 2131165712;

    public static int bg_input_dark = 2131165713;

    public static int bg_loading_dialog = 2131165714;

    public static int bg_location_icon = 2131165715;

    public static int bg_location_icon_history = 2131165716;

    public static int bg_login_gradient = 2131165717;

    public static int bg_logo_shadow = 2131165718;

    public static int bg_navi_option = 2131165719;

    public static int bg_quick_option = 2131165720;

    public static int bg_recommend_tag = 2131165721;

    public static int bg_red_dot = 2131165722;

    public static int bg_route_hint = 2131165723;

    public static int bg_route_info_card = 2131165724;

    public static int bg_search_bar = 2131165725;

    public static int bg_search_box = 2131165726;

    public static int bg_search_results = 2131165727;

    public static int bg_settings_bottom_btn = 2131165728;

    public static int bg_settings_button_selected = 2131165729;

    public static int bg_settings_button_unselected = 2131165730;

    public static int bg_settings_fab = 2131165731;

    public static int bg_settings_panel = 2131165732;

    public static int bg_speed_button_selected = 2131165733;

    public static int bg_speed_button_unselected = 2131165734;

    public static int bg_tag_green = 2131165735;

    public static int bg_tag_red = 2131165736;

    public static int bg_tip_card = 2131165737;

    public static int bg_tip_highlight = 2131165738;

    public static int bg_update_log = 2131165739;

    public static int bg_user_info_card = 2131165740;

    public static int bg_vip_button = 2131165741;

    public static int bg_vip_gradient = 2131165742;

    public static int bg_vip_purchase_dialog = 2131165743;

    public static int bg_vip_tag = 2131165744;

    public static int bg_wechat_login_btn = 2131165745;

    public static int circle_blue = 2131165784;

    public static int circle_close_btn_bg = 2131165785;

    public static int circle_green = 2131165786;

    public static int circle_orange = 2131165787;

    public static int circle_red = 2131165788;

    public static int ic_about = 2131166998;

    public static int ic_add_circle = 2131166999;

    public static int ic_amap_logo = 2131167000;

    public static int ic_app_update = 2131167001;

    public static int ic_arrow_left = 2131167003;

    public static int ic_arrow_right = 2131167004;

    public static int ic_baidu_logo = 2131167005;

    public static int ic_car_up = 2131167012;

    public static int ic_check_circle = 2131167013;

    public static int ic_check_circle_green = 2131167014;

    public static int ic_clear = 2131167015;

    public static int ic_close = 2131167018;

    public static int ic_close_circle = 2131167019;

    public static int ic_close_white = 2131167020;

    public static int ic_code_login = 2131167021;

    public static int ic_comment = 2131167022;

    public static int ic_crown = 2131167023;

    public static int ic_day_auto = 2131167024;

    public static int ic_day_mode = 2131167025;

    public static int ic_default_avatar = 2131167026;

    public static int ic_default_avatar_watermelon = 2131167027;

    public static int ic_delete_history = 2131167028;

    public static int ic_delete_white = 2131167029;

    public static int ic_downloading = 2131167030;

    public static int ic_drop_pin = 2131167031;

    public static int ic_end_point = 2131167032;

    public static int ic_error_circle = 2131167033;

    public static int ic_help = 2131167034;

    public static int ic_history = 2131167035;

    public static int ic_image_error = 2131167036;

    public static int ic_launcher_background = 2131167038;

    public static int ic_launcher_foreground = 2131167039;

    public static int ic_license = 2131167040;

    public static int ic_lightbulb = 2131167041;

    public static int ic_map_pin = 2131167045;

    public static int ic_marker_blue = 2131167046;

    public static int ic_marker_green = 2131167047;

    public static int ic_marker_purple = 2131167048;

    public static int ic_marker_red = 2131167049;

    public static int ic_marker_yellow = 2131167050;

    public static int ic_my_location = 2131167055;

    public static int ic_navigation = 2131167075;

    public static int ic_new_badge = 2131167076;

    public static int ic_night_mode = 2131167077;

    public static int ic_north_up = 2131167078;

    public static int ic_person = 2131167079;

    public static int ic_refresh = 2131167080;

    public static int ic_route = 2131167081;

    public static int ic_search = 2131167082;

    public static int ic_settings = 2131167084;

    public static int ic_settings_navi = 2131167085;

    public static int ic_speed_fast = 2131167086;

    public static int ic_speed_normal = 2131167087;

    public static int ic_speed_slow = 2131167088;

    public static int ic_speed_very_fast = 2131167089;

    public static int ic_start_point = 2131167090;

    public static int ic_stop = 2131167091;

    public static int ic_swap = 2131167092;

    public static int ic_vip_crown = 2131167093;

    public static int ic_vip_expired = 2131167094;

    public static int ic_warning_orange = 2131167095;

    public static int ic_waypoint = 2131167096;

    public static int ic_wechat = 2131167097;

    public static int ic_wechat_mini = 2131167098;

    public static int location_blue = 2131167238;

    public static int location_purple = 2131167239;

    public static int location_red = 2131167240;

    public static int location_yellow = 2131167241;

    public static int newly_bg1 = 2131167428;

    public static int newly_bg2 = 2131167429;

    public static int progress_update_download = 2131167487;

    public static int wechat_qrcode = 2131167568;
  }

  public static final class id {
    private id() {}

    public static int bottomButtonsContainer = 2131230848;

    public static int bottomCard = 2131230849;

    public static int btnAbout = 2131230858;

    public static int btnAddWaypoint = 2131230859;

    public static int btnAmapAppNavi = 2131230860;

    public static int btnAmapNavi = 2131230861;

    public static int btnBack = 2131230862;

    public static int btnBaiduNavi = 2131230863;

    public static int btnCancel = 2131230864;

    public static int btnCarUp = 2131230865;

    public static int btnClose = 2131230866;

    public static int btnCodeLogin = 2131230867;

    public static int btnConfirm = 2131230868;

    public static int btnDayAuto = 2131230869;

    public static int btnDayMode = 2131230870;

    public static int btnDelete = 2131230871;

    public static int btnDevLogin = 2131230872;

    public static int btnHelp = 2131230873;

    public static int btnLater = 2131230874;

    public static int btnLocation = 2131230875;

    public static int btnLogin = 2131230876;

    public static int btnLogout = 2131230877;

    public static int btnMapPicker = 2131230878;

    public static int btnMine = 2131230879;

    public static int btnMyLocation = 2131230880;

    public static int btnNightMode = 2131230881;

    public static int btnNorthUp = 2131230882;

    public static int btnPlanRoute = 2131230883;

    public static int btnPurchase = 2131230884;

    public static int btnRealtimeNavi = 2131230885;

    public static int btnRefresh = 2131230886;

    public static int btnRoutePlan = 2131230887;

    public static int btnSimulatorNavi = 2131230888;

    public static int btnSpeedFast = 2131230889;

    public static int btnSpeedNormal = 2131230890;

    public static int btnSpeedSlow = 2131230891;

    public static int btnSpeedVeryFast = 2131230892;

    public static int btnStartNavi = 2131230893;

    public static int btnSubmit = 2131230894;

    public static int btnSwap = 2131230895;

    public static int btnUpdate = 2131230896;

    public static int btnViewDetail = 2131230897;

    public static int btnViewStreet = 2131230898;

    public static int btnWechatLogin = 2131230899;

    public static int cardImage = 2131230909;

    public static int cardMonthly = 2131230910;

    public static int cardTips = 2131230911;

    public static int cardYearly = 2131230912;

    public static int centerMarker = 2131230917;

    public static int commentsContainer = 2131230935;

    public static int contentLayout = 2131230941;

    public static int divider1 = 2131230974;

    public static int dividerLicence = 2131230975;

    public static int dotGreen = 2131230976;

    public static int dotRed = 2131230977;

    public static int dotsContainer = 2131230978;

    public static int emptyComments = 2131230998;

    public static int etCode1 = 2131231003;

    public static int etCode2 = 2131231004;

    public static int etCode3 = 2131231005;

    public static int etCode4 = 2131231006;

    public static int etCode5 = 2131231007;

    public static int etCode6 = 2131231008;

    public static int etContent = 2131231009;

    public static int etNickname = 2131231010;

    public static int etSearch = 2131231011;

    public static int fabComment = 2131231024;

    public static int fragmentContainer = 2131231040;

    public static int icCarUp = 2131231063;

    public static int icDayAuto = 2131231064;

    public static int icDayMode = 2131231065;

    public static int icNightMode = 2131231066;

    public static int icNorthUp = 2131231067;

    public static int icSpeedFast = 2131231068;

    public static int icSpeedNormal = 2131231069;

    public static int icSpeedSlow = 2131231070;

    public static int icSpeedVeryFast = 2131231071;

    public static int iconContainer = 2131231073;

    public static int ivAvatar = 2131231089;

    public static int ivCameraIcon = 2131231090;

    public static int ivCameraPhoto = 2131231091;

    public static int ivClearSearch = 2131231092;

    public static int ivConsistencyIcon = 2131231093;

    public static int ivIcon = 2131231094;

    public static int ivNaviIcon = 2131231095;

    public static int ivQrCode = 2131231096;

    public static int ivStatusIcon = 2131231097;

    public static int ivVipCrown = 2131231098;

    public static int layoutComparisonResult = 2131231104;

    public static int layoutDistanceTime = 2131231105;

    public static int layoutEmpty = 2131231106;

    public static int layoutEndPoint = 2131231107;

    public static int layoutError = 2131231108;

    public static int layoutHistory = 2131231109;

    public static int layoutInconsistentSegments = 2131231110;

    public static int layoutLicence = 2131231111;

    public static int layoutLoggedIn = 2131231112;

    public static int layoutNotLoggedIn = 2131231113;

    public static int layoutPreference = 2131231114;

    public static int layoutSearching = 2131231115;

    public static int layoutSegments = 2131231116;

    public static int layoutStartPoint = 2131231117;

    public static int layoutWaypoint = 2131231118;

    public static int lineStartToMiddle = 2131231127;

    public static int listContainer = 2131231129;

    public static int loadingComments = 2131231133;

    public static int loadingOverlay = 2131231134;

    public static int mapView = 2131231138;

    public static int navBar = 2131231198;

    public static int naviView = 2131231206;

    public static int optionsContainer = 2131231489;

    public static int optionsList = 2131231490;

    public static int photoView = 2131231505;

    public static int progressBar = 2131231510;

    public static int root = 2131231531;

    public static int rootContainer = 2131231532;

    public static int rootLayout = 2131231533;

    public static int rvHistory = 2131231537;

    public static int rvSearchResults = 2131231538;

    public static int scrollView = 2131231549;

    public static int searchContainer = 2131231551;

    public static int settingsContainer = 2131231585;

    public static int settingsOverlay = 2131231586;

    public static int simulatorSpeedSection = 2131231594;

    public static int toolbar = 2131231677;

    public static int tvAddress = 2131231694;

    public static int tvAvatar = 2131231695;

    public static int tvCameraName = 2131231696;

    public static int tvCameraTime = 2131231697;

    public static int tvCameraType = 2131231698;

    public static int tvCancelSearch = 2131231699;

    public static int tvCarUp = 2131231700;

    public static int tvClearHistory = 2131231701;

    public static int tvConsistencyText = 2131231702;

    public static int tvContent = 2131231703;

    public static int tvDayAuto = 2131231704;

    public static int tvDayMode = 2131231705;

    public static int tvDiscoveryTime = 2131231706;

    public static int tvDistance = 2131231707;

    public static int tvEndPoint = 2131231708;

    public static int tvFailReason = 2131231709;

    public static int tvHistoryTag = 2131231710;

    public static int tvInconsistentSegments = 2131231711;

    public static int tvLicence = 2131231712;

    public static int tvLoadingText = 2131231713;

    public static int tvLocationAddress = 2131231714;

    public static int tvLocationName = 2131231715;

    public static int tvMessage = 2131231716;

    public static int tvMonthlyPrice = 2131231717;

    public static int tvName = 2131231718;

    public static int tvNaviText = 2131231719;

    public static int tvNickname = 2131231720;

    public static int tvNightMode = 2131231721;

    public static int tvNorthUp = 2131231722;

    public static int tvPreference = 2131231723;

    public static int tvProgress = 2131231724;

    public static int tvRouteColorTip = 2131231725;

    public static int tvRouteInfo = 2131231726;

    public static int tvSearchingHint = 2131231727;

    public static int tvSegmentCount = 2131231728;

    public static int tvSpeedFastTitle = 2131231729;

    public static int tvSpeedFastValue = 2131231730;

    public static int tvSpeedNormalTitle = 2131231731;

    public static int tvSpeedNormalValue = 2131231732;

    public static int tvSpeedSlowTitle = 2131231733;

    public static int tvSpeedSlowValue = 2131231734;

    public static int tvSpeedVeryFastTitle = 2131231735;

    public static int tvSpeedVeryFastValue = 2131231736;

    public static int tvStartPoint = 2131231737;

    public static int tvTime = 2131231738;

    public static int tvTitle = 2131231739;

    public static int tvUpdateLog = 2131231740;

    public static int tvUserId = 2131231741;

    public static int tvVersion = 2131231742;

    public static int tvVipDeadline = 2131231743;

    public static int tvVipStatus = 2131231744;

    public static int tvWaypointHint = 2131231745;

    public static int tvWaypointLabel = 2131231746;

    public static int tvWaypointName = 2131231747;

    public static int tvYearlyPrice = 2131231748;

    public static int verifyRouteOverlay = 2131231754;

    public static int viewTypeIndicator = 2131231756;

    public static int waypointDotsContainer = 2131231765;

    public static int waypointsContainer = 2131231766;

    public static int webView = 2131231767;
  }

  public static final class layout {
    private layout() {}

    public static int activity_camera_detail = 2131427356;

    public static int activity_help = 2131427357;

    public static int activity_image_viewer = 2131427358;

    public static int activity_location_picker = 2131427359;

    public static int activity_login = 2131427360;

    public static int activity_main = 2131427361;

    public static int activity_map_point_picker = 2131427362;

    public static int activity_navigation = 2131427363;

    public static int activity_street_view = 2131427364;

    public static int bottom_sheet_navigation_options = 2131427406;

    public static int bottom_sheet_picker = 2131427407;

    public static int dialog_about = 2131427424;

    public static int dialog_app_update = 2131427425;

    public static int dialog_camera_info = 2131427426;

    public static int dialog_comment_compose = 2131427427;

    public static int dialog_confirm = 2131427428;

    public static int dialog_delete_confirm = 2131427429;

    public static int dialog_download_progress = 2131427430;

    public static int dialog_login_options = 2131427431;

    public static int dialog_navigation_confirm = 2131427432;

    public static int dialog_navigation_options = 2131427433;

    public static int dialog_newly_added = 2131427434;

    public static int dialog_plan_result = 2131427435;

    public static int dialog_vip_expired = 2131427436;

    public static int dialog_vip_purchase = 2131427437;

    public static int dialog_waypoint_limit = 2131427438;

    public static int dialog_welcome = 2131427439;

    public static int fragment_map_main = 2131427440;

    public static int fragment_mine = 2131427441;

    public static int fragment_route_plan = 2131427442;

    public static int item_camera_search = 2131427445;

    public static int item_comment = 2131427446;

    public static int item_location = 2131427447;

    public static int item_location_swipeable = 2131427448;

    public static int item_newly_added_camera = 2131427449;

    public static int item_waypoint = 2131427450;

    public static int layout_camera_callout = 2131427451;

    public static int layout_navigation_settings = 2131427452;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int about = 2131689499;

    public static int add_waypoint = 2131689500;

    public static int app_name = 2131689521;

    public static int app_slogan = 2131689522;

    public static int btn_back = 2131689530;

    public static int btn_cancel = 2131689531;

    public static int btn_confirm = 2131689532;

    public static int btn_plan_route = 2131689533;

    public static int btn_start_navi = 2131689534;

    public static int btn_stop_navi = 2131689535;

    public static int delete_account = 2131689548;

    public static int error_login_required = 2131689553;

    public static int error_no_network = 2131689554;

    public static int error_route_required = 2131689555;

    public static int error_vip_required = 2131689556;

    public static int help = 2131689560;

    public static int licence_type = 2131689564;

    public static int loading = 2131689565;

    public static int login_hint = 2131689566;

    public static int logout = 2131689567;

    public static int plan_route = 2131689675;

    public static int preference = 2131689676;

    public static int route_end = 2131689677;

    public static int route_start = 2131689680;

    public static int route_waypoint = 2131689681;

    public static int select_end = 2131689687;

    public static int select_start = 2131689688;

    public static int tab_map = 2131689698;

    public static int tab_mine = 2131689699;

    public static int tab_route = 2131689700;

    public static int user_id = 2131689701;

    public static int vip_deadline = 2131689702;

    public static int vip_month = 2131689703;

    public static int vip_month_price = 2131689704;

    public static int vip_status = 2131689705;

    public static int vip_year = 2131689706;

    public static int vip_year_price = 2131689707;

    public static int wechat_login = 2131689708;
  }

  public static final class style {
    private style() {}

    public static int BottomSheetAnimation = 2131755299;

    public static int BottomSheetDialogTheme = 2131755300;

    public static int CircleImageView = 2131755304;

    public static int DarkDialogTheme = 2131755305;

    public static int RoundedDialogTheme = 2131755340;

    public static int Theme_Telmefen = 2131755568;

    public static int Theme_Telmefen_NoActionBar = 2131755569;

    public static int TransparentDialog = 2131755758;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int file_paths = 2131886082;

    public static int network_security_config = 2131886083;
  }
}
