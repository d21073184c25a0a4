package com.lanbevan.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bad = 0x7f050021;

    public static int bad_bg = 0x7f050022;

    public static int bg = 0x7f050023;

    public static int brand = 0x7f050024;

    public static int brand_dark = 0x7f050025;

    public static int brand_grad_end = 0x7f050026;

    public static int brand_light = 0x7f050027;

    public static int brand_tint = 0x7f050028;

    public static int busy = 0x7f05002f;

    public static int busy_bg = 0x7f050030;

    public static int idle_bg = 0x7f050069;

    public static int line = 0x7f05006a;

    public static int nav_item = 0x7f0502f9;

    public static int ok = 0x7f0502fc;

    public static int ok_bg = 0x7f0502fd;

    public static int on_brand_soft = 0x7f0502fe;

    public static int rec = 0x7f050307;

    public static int rec_dark = 0x7f050308;

    public static int rec_tint = 0x7f050309;

    public static int surface = 0x7f050310;

    public static int text = 0x7f050317;

    public static int text_muted = 0x7f050318;

    public static int warn_bg = 0x7f05031b;

    public static int warn_fg = 0x7f05031c;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_card = 0x7f070079;

    public static int bg_header = 0x7f07007a;

    public static int bg_launcher = 0x7f07007b;

    public static int bg_pill_bad = 0x7f07007c;

    public static int bg_pill_busy = 0x7f07007d;

    public static int bg_pill_idle = 0x7f07007e;

    public static int bg_pill_ok = 0x7f07007f;

    public static int bg_rec_button = 0x7f070080;

    public static int bg_row = 0x7f070081;

    public static int bg_todo_entry = 0x7f070082;

    public static int bg_warn = 0x7f070083;

    public static int bg_widget_dot = 0x7f070084;

    public static int bg_widget_idle = 0x7f070085;

    public static int bg_widget_rec = 0x7f070086;

    public static int ic_back = 0x7f070095;

    public static int ic_chevron = 0x7f07009c;

    public static int ic_launcher_foreground = 0x7f0700a0;

    public static int ic_mic_24 = 0x7f0700a4;

    public static int ic_pause_24 = 0x7f0700a9;

    public static int ic_play_24 = 0x7f0700aa;

    public static int ic_shortcut_import = 0x7f0700ac;

    public static int ic_shortcut_record = 0x7f0700ad;

    public static int ic_stat_mic = 0x7f0700ae;

    public static int ic_stop_24 = 0x7f0700af;

    public static int ic_tab_me = 0x7f0700b0;

    public static int ic_tab_meet = 0x7f0700b1;

    public static int ic_tab_notes = 0x7f0700b2;

    public static int ic_tab_record = 0x7f0700b3;

    public static int ripple_card = 0x7f0700fd;

    public static int ripple_circle = 0x7f0700fe;
  }

  public static final class id {
    private id() {}

    public static int action = 0x7f080030;

    public static int banner = 0x7f080058;

    public static int bottom = 0x7f08005f;

    public static int bottomBar = 0x7f080060;

    public static int btnAgree = 0x7f080065;

    public static int btnBack = 0x7f080066;

    public static int btnCancel = 0x7f080067;

    public static int btnCopy = 0x7f080068;

    public static int btnDisagree = 0x7f080069;

    public static int btnEnd = 0x7f08006a;

    public static int btnGoNotes = 0x7f08006b;

    public static int btnImport = 0x7f08006c;

    public static int btnImportOnly = 0x7f08006d;

    public static int btnImportUpload = 0x7f08006e;

    public static int btnLogin = 0x7f08006f;

    public static int btnNewMeeting = 0x7f080070;

    public static int btnPause = 0x7f080071;

    public static int btnRec = 0x7f080072;

    public static int btnRefresh = 0x7f080073;

    public static int btnShare = 0x7f080074;

    public static int btnSkip = 0x7f080075;

    public static int btnStart = 0x7f080076;

    public static int btnStop = 0x7f080077;

    public static int btnSubmit = 0x7f080078;

    public static int btnSwitch = 0x7f080079;

    public static int buttons = 0x7f08007b;

    public static int check = 0x7f080088;

    public static int chipAll = 0x7f08008b;

    public static int chipDone = 0x7f08008c;

    public static int chipOpen = 0x7f08008d;

    public static int chips = 0x7f08008e;

    public static int consentBlock = 0x7f080099;

    public static int controls = 0x7f0800a0;

    public static int display = 0x7f0800bd;

    public static int displayLabel = 0x7f0800be;

    public static int empty = 0x7f0800d1;

    public static int endedBanner = 0x7f0800d4;

    public static int endedDetail = 0x7f0800d5;

    public static int endedTitle = 0x7f0800d6;

    public static int error = 0x7f0800d9;

    public static int fileList = 0x7f0800df;

    public static int formats = 0x7f0800ed;

    public static int fragments = 0x7f0800ef;

    public static int from = 0x7f0800f0;

    public static int header = 0x7f0800fb;

    public static int hint = 0x7f0800ff;

    public static int idleBox = 0x7f080106;

    public static int idleTip = 0x7f080107;

    public static int latestBody = 0x7f080117;

    public static int latestCard = 0x7f080118;

    public static int latestTitle = 0x7f080119;

    public static int link = 0x7f080121;

    public static int list = 0x7f080122;

    public static int liveBox = 0x7f080125;

    public static int liveMeter = 0x7f080126;

    public static int liveNotice = 0x7f080127;

    public static int liveStatus = 0x7f080128;

    public static int liveTimer = 0x7f080129;

    public static int liveTitle = 0x7f08012a;

    public static int liveWarn = 0x7f08012b;

    public static int loading = 0x7f08012c;

    public static int loginBox = 0x7f08012d;

    public static int meetScroll = 0x7f080148;

    public static int meetTitle = 0x7f080149;

    public static int meetTitleBox = 0x7f08014a;

    public static int meta = 0x7f08014c;

    public static int meter = 0x7f08014d;

    public static int nav = 0x7f08016f;

    public static int netHint = 0x7f080177;

    public static int note = 0x7f080180;

    public static int oneline = 0x7f080187;

    public static int overallBody = 0x7f080198;

    public static int overallCard = 0x7f080199;

    public static int overallTitle = 0x7f08019a;

    public static int password = 0x7f0801a2;

    public static int progressRow = 0x7f0801ac;

    public static int progressText = 0x7f0801ad;

    public static int projectNo = 0x7f0801b0;

    public static int projectNoBox = 0x7f0801b1;

    public static int qr = 0x7f0801b2;

    public static int qrHint = 0x7f0801b3;

    public static int quickHint = 0x7f0801b4;

    public static int recLabel = 0x7f0801b7;

    public static int recStatus = 0x7f0801b8;

    public static int recTimer = 0x7f0801b9;

    public static int recTip = 0x7f0801ba;

    public static int recWarn = 0x7f0801bb;

    public static int recentEmpty = 0x7f0801bc;

    public static int recentList = 0x7f0801bd;

    public static int rowAccount = 0x7f0801c6;

    public static int rowAppSettings = 0x7f0801c7;

    public static int rowBattery = 0x7f0801c8;

    public static int rowCache = 0x7f0801c9;

    public static int rowLogout = 0x7f0801ca;

    public static int rowMic = 0x7f0801cb;

    public static int rowNotif = 0x7f0801cc;

    public static int rowPrivacy = 0x7f0801cd;

    public static int rowQuick = 0x7f0801ce;

    public static int rowServer = 0x7f0801cf;

    public static int rowSource = 0x7f0801d0;

    public static int rowTile = 0x7f0801d1;

    public static int rowTodos = 0x7f0801d2;

    public static int rowWidget = 0x7f0801d3;

    public static int segDetail = 0x7f0801e9;

    public static int segEmpty = 0x7f0801ea;

    public static int segList = 0x7f0801eb;

    public static int segName = 0x7f0801ec;

    public static int segState = 0x7f0801ed;

    public static int startError = 0x7f08020d;

    public static int state = 0x7f080211;

    public static int sub = 0x7f080216;

    public static int summary = 0x7f080219;

    public static int swQuick = 0x7f08021b;

    public static int tab_me = 0x7f08021d;

    public static int tab_meet = 0x7f08021e;

    public static int tab_notes = 0x7f08021f;

    public static int tab_record = 0x7f080220;

    public static int title = 0x7f08023f;

    public static int todoEntry = 0x7f080242;

    public static int todoEntrySub = 0x7f080243;

    public static int username = 0x7f080258;

    public static int valAccount = 0x7f080259;

    public static int valAccountSub = 0x7f08025a;

    public static int valBattery = 0x7f08025b;

    public static int valCache = 0x7f08025c;

    public static int valMic = 0x7f08025d;

    public static int valNotif = 0x7f08025e;

    public static int valServer = 0x7f08025f;

    public static int valSource = 0x7f080260;

    public static int valVersion = 0x7f080261;

    public static int w_icon = 0x7f08026b;

    public static int w_root = 0x7f08026c;

    public static int w_sub = 0x7f08026d;

    public static int w_timer = 0x7f08026e;

    public static int w_title = 0x7f08026f;

    public static int web = 0x7f080270;

    public static int what = 0x7f080272;

    public static int whowhen = 0x7f080273;
  }

  public static final class layout {
    private layout() {}

    public static int activity_auth = 0x7f0b001c;

    public static int activity_consent = 0x7f0b001d;

    public static int activity_import = 0x7f0b001e;

    public static int activity_main = 0x7f0b001f;

    public static int activity_summary = 0x7f0b0020;

    public static int activity_todos = 0x7f0b0021;

    public static int fragment_me = 0x7f0b0032;

    public static int fragment_meet = 0x7f0b0033;

    public static int fragment_notes = 0x7f0b0034;

    public static int fragment_record = 0x7f0b0035;

    public static int item_note = 0x7f0b0038;

    public static int item_seg = 0x7f0b0039;

    public static int item_todo = 0x7f0b003a;

    public static int widget_record = 0x7f0b0078;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav = 0x7f0d0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;

    public static int back = 0x7f10001e;

    public static int consent_agree = 0x7f100030;

    public static int consent_body = 0x7f100031;

    public static int consent_disagree = 0x7f100032;

    public static int consent_title = 0x7f100033;

    public static int copy_summary = 0x7f100034;

    public static int loading_summary = 0x7f10003d;

    public static int privacy_short = 0x7f1000a7;

    public static int share_label = 0x7f1000ac;

    public static int shortcut_import_long = 0x7f1000ad;

    public static int shortcut_import_short = 0x7f1000ae;

    public static int shortcut_record_long = 0x7f1000af;

    public static int shortcut_record_short = 0x7f1000b0;

    public static int tab_me = 0x7f1000b4;

    public static int tab_meet = 0x7f1000b5;

    public static int tab_notes = 0x7f1000b6;

    public static int tab_record = 0x7f1000b7;

    public static int tile_label = 0x7f1000b8;

    public static int todo_filter_all = 0x7f1000b9;

    public static int todo_filter_done = 0x7f1000ba;

    public static int todo_filter_open = 0x7f1000bb;

    public static int todos_loading = 0x7f1000bc;

    public static int todos_title = 0x7f1000bd;

    public static int widget_desc = 0x7f1000be;
  }

  public static final class style {
    private style() {}

    public static int Theme_Luyin = 0x7f110227;

    public static int Widget_Luyin_HeaderButton = 0x7f11033d;

    public static int Widget_Luyin_MeRow = 0x7f11033e;

    public static int Widget_Luyin_MeRowLabel = 0x7f11033f;

    public static int Widget_Luyin_MeRowValue = 0x7f110340;

    public static int Widget_Luyin_MeSection = 0x7f110341;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f130000;

    public static int record_widget_info = 0x7f130001;

    public static int shortcuts = 0x7f130002;
  }
}
