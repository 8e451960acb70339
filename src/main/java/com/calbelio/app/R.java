package com.calbelio.app;

public final class R {
    private R() {
    }
    public static final class anim {
        private anim() {
        }
        public static final int push_bottom_in = 0x7f010019;
        public static final int push_bottom_out = 0x7f01001a;
    }
    public static final class array {
        private array() {
        }
        public static final int aec_mode = 0x7f030000;
        public static final int aec_mode_value = 0x7f030001;
        public static final int android_mode = 0x7f030002;
        public static final int android_mode_value = 0x7f030003;
        public static final int app_icon_func_value = 0x7f030004;
        public static final int audio_output_mode = 0x7f030005;
        public static final int audio_output_mode_value = 0x7f030006;
        public static final int boot_mode = 0x7f030007;
        public static final int boot_mode_value = 0x7f030008;
        public static final int carplay_icon_size = 0x7f030009;
        public static final int language_mode = 0x7f03000a;
        public static final int language_mode_value = 0x7f03000b;
        public static final int oem_icon_func = 0x7f03000c;
        public static final int oem_icon_func_value = 0x7f03000d;
        public static final int video_decode_mode = 0x7f03000e;
        public static final int video_decode_mode_value = 0x7f03000f;
    }
    public static final class attr {
        private attr() {
        }
        public static final int innerRadius = 0x7f0400b2;
        public static final int outerRadius = 0x7f0400e2;
        public static final int pathColor = 0x7f0400eb;
        public static final int radius = 0x7f040101;
        public static final int segmentLength = 0x7f04010d;
        public static final int segmentWidth = 0x7f04010e;
        public static final int type = 0x7f04015f;
    }
    public static final class drawable {
        private drawable() {
        }
        public static final int apple = 0x7f08004f;
        public static final int btn_cancel_down = 0x7f080050;
        public static final int btn_cancel_up = 0x7f080051;
        public static final int btn_ok_down = 0x7f080056;
        public static final int btn_ok_up = 0x7f080057;
        public static final int carplay_ui3 = 0x7f08005c;
        public static final int dialog_cancel_btn_bg = 0x7f08005d;
        public static final int dialog_ok_btn_bg = 0x7f08005e;
        public static final int ic_arrow_back_black_24dp = 0x7f08005f;
        public static final int ic_arrow_back_white_48dp = 0x7f080060;
        public static final int ic_event_seat_white_48dp = 0x7f080062;
        public static final int ic_exit_white_48dp = 0x7f080063;
        public static final int ic_next_gray_24dp = 0x7f080065;
        public static final int ic_settings_white_48dp = 0x7f080066;
        public static final int iphone = 0x7f080067;
        public static final int o0 = 0x7f080074;
        public static final int o1 = 0x7f080075;
        public static final int o10 = 0x7f080076;
        public static final int o100 = 0x7f080077;
        public static final int o101 = 0x7f080078;
        public static final int o102 = 0x7f080079;
        public static final int o103 = 0x7f08007a;
        public static final int o104 = 0x7f08007b;
        public static final int o105 = 0x7f08007c;
        public static final int o106 = 0x7f08007d;
        public static final int o107 = 0x7f08007e;
        public static final int o108 = 0x7f08007f;
        public static final int o109 = 0x7f080080;
        public static final int o11 = 0x7f080081;
        public static final int o110 = 0x7f080082;
        public static final int o111 = 0x7f080083;
        public static final int o112 = 0x7f080084;
        public static final int o113 = 0x7f080085;
        public static final int o114 = 0x7f080086;
        public static final int o115 = 0x7f080087;
        public static final int o116 = 0x7f080088;
        public static final int o117 = 0x7f080089;
        public static final int o118 = 0x7f08008a;
        public static final int o119 = 0x7f08008b;
        public static final int o12 = 0x7f08008c;
        public static final int o13 = 0x7f08008d;
        public static final int o14 = 0x7f08008e;
        public static final int o15 = 0x7f08008f;
        public static final int o16 = 0x7f080090;
        public static final int o17 = 0x7f080091;
        public static final int o18 = 0x7f080092;
        public static final int o19 = 0x7f080093;
        public static final int o2 = 0x7f080094;
        public static final int o20 = 0x7f080095;
        public static final int o21 = 0x7f080096;
        public static final int o22 = 0x7f080097;
        public static final int o23 = 0x7f080098;
        public static final int o24 = 0x7f080099;
        public static final int o25 = 0x7f08009a;
        public static final int o26 = 0x7f08009b;
        public static final int o27 = 0x7f08009c;
        public static final int o28 = 0x7f08009d;
        public static final int o29 = 0x7f08009e;
        public static final int o3 = 0x7f08009f;
        public static final int o30 = 0x7f0800a0;
        public static final int o31 = 0x7f0800a1;
        public static final int o32 = 0x7f0800a2;
        public static final int o33 = 0x7f0800a3;
        public static final int o34 = 0x7f0800a4;
        public static final int o35 = 0x7f0800a5;
        public static final int o36 = 0x7f0800a6;
        public static final int o37 = 0x7f0800a7;
        public static final int o38 = 0x7f0800a8;
        public static final int o39 = 0x7f0800a9;
        public static final int o4 = 0x7f0800aa;
        public static final int o40 = 0x7f0800ab;
        public static final int o41 = 0x7f0800ac;
        public static final int o42 = 0x7f0800ad;
        public static final int o43 = 0x7f0800ae;
        public static final int o44 = 0x7f0800af;
        public static final int o45 = 0x7f0800b0;
        public static final int o46 = 0x7f0800b1;
        public static final int o47 = 0x7f0800b2;
        public static final int o48 = 0x7f0800b3;
        public static final int o49 = 0x7f0800b4;
        public static final int o5 = 0x7f0800b5;
        public static final int o50 = 0x7f0800b6;
        public static final int o51 = 0x7f0800b7;
        public static final int o52 = 0x7f0800b8;
        public static final int o53 = 0x7f0800b9;
        public static final int o54 = 0x7f0800ba;
        public static final int o55 = 0x7f0800bb;
        public static final int o56 = 0x7f0800bc;
        public static final int o57 = 0x7f0800bd;
        public static final int o58 = 0x7f0800be;
        public static final int o59 = 0x7f0800bf;
        public static final int o6 = 0x7f0800c0;
        public static final int o60 = 0x7f0800c1;
        public static final int o61 = 0x7f0800c2;
        public static final int o62 = 0x7f0800c3;
        public static final int o63 = 0x7f0800c4;
        public static final int o64 = 0x7f0800c5;
        public static final int o65 = 0x7f0800c6;
        public static final int o66 = 0x7f0800c7;
        public static final int o67 = 0x7f0800c8;
        public static final int o68 = 0x7f0800c9;
        public static final int o69 = 0x7f0800ca;
        public static final int o7 = 0x7f0800cb;
        public static final int o70 = 0x7f0800cc;
        public static final int o71 = 0x7f0800cd;
        public static final int o72 = 0x7f0800ce;
        public static final int o73 = 0x7f0800cf;
        public static final int o74 = 0x7f0800d0;
        public static final int o75 = 0x7f0800d1;
        public static final int o76 = 0x7f0800d2;
        public static final int o77 = 0x7f0800d3;
        public static final int o78 = 0x7f0800d4;
        public static final int o79 = 0x7f0800d5;
        public static final int o8 = 0x7f0800d6;
        public static final int o80 = 0x7f0800d7;
        public static final int o81 = 0x7f0800d8;
        public static final int o82 = 0x7f0800d9;
        public static final int o83 = 0x7f0800da;
        public static final int o84 = 0x7f0800db;
        public static final int o85 = 0x7f0800dc;
        public static final int o86 = 0x7f0800dd;
        public static final int o87 = 0x7f0800de;
        public static final int o88 = 0x7f0800df;
        public static final int o89 = 0x7f0800e0;
        public static final int o9 = 0x7f0800e1;
        public static final int o90 = 0x7f0800e2;
        public static final int o91 = 0x7f0800e3;
        public static final int o92 = 0x7f0800e4;
        public static final int o93 = 0x7f0800e5;
        public static final int o94 = 0x7f0800e6;
        public static final int o95 = 0x7f0800e7;
        public static final int o96 = 0x7f0800e8;
        public static final int o97 = 0x7f0800e9;
        public static final int o98 = 0x7f0800ea;
        public static final int o99 = 0x7f0800eb;
        public static final int shape = 0x7f0800ed;
        public static final int shape_label_blue = 0x7f0800ee;
        public static final int shape_radius = 0x7f0800ef;
        public static final int swc_dimen = 0x7f0800f0;
        public static final int view_border = 0x7f0800f3;
    }
    public static final class id {
        private id() {
        }
        public static final int activity_main_toolbar = 0x7f09003b;
        public static final int audio_dialog_title = 0x7f090041;
        public static final int btn_update = 0x7f090045;
        public static final int button_p1 = 0x7f090047;
        public static final int button_p2 = 0x7f090048;
        public static final int button_p3 = 0x7f090049;
        public static final int button_p4 = 0x7f09004a;
        public static final int button_pAuto = 0x7f09004b;
        public static final int button_play = 0x7f09004c;
        public static final int button_record = 0x7f09004d;
        public static final int button_use_recorder = 0x7f09004e;
        public static final int circle = 0x7f090056;
        public static final int connecting_text = 0x7f09005a;
        public static final int dialog_title = 0x7f090062;
        public static final int exitButton = 0x7f090067;
        public static final int feedbackImg = 0x7f09006a;
        public static final int icon = 0x7f090073;
        public static final int iphone = 0x7f090079;
        public static final int layout_dialog_img = 0x7f09007c;
        public static final int loadingView = 0x7f090082;
        public static final int loading_view = 0x7f090083;
        public static final int main_fragment = 0x7f090084;
        public static final int noDeviceLoading = 0x7f09008b;
        public static final int noDeviceSubText = 0x7f09008c;
        public static final int noDeviceText = 0x7f09008d;
        public static final int noticeText = 0x7f090090;
        public static final int oem_imageView = 0x7f090094;
        public static final int oem_rootView = 0x7f090095;
        public static final int pb = 0x7f090099;
        public static final int progress_bar = 0x7f09009a;
        public static final int recycler_view = 0x7f09009e;
        public static final int rootView = 0x7f0900a2;
        public static final int round = 0x7f0900a3;
        public static final int seekBar = 0x7f0900b2;
        public static final int settingButton = 0x7f0900b6;
        public static final int setting_frame = 0x7f0900b7;
        public static final int swc_answer = 0x7f0900c7;
        public static final int swc_drop = 0x7f0900c8;
        public static final int swc_next = 0x7f0900c9;
        public static final int swc_pause = 0x7f0900ca;
        public static final int swc_pauseplay = 0x7f0900cb;
        public static final int swc_play = 0x7f0900cc;
        public static final int swc_prev = 0x7f0900cd;
        public static final int swc_text = 0x7f0900ce;
        public static final int swc_text_t = 0x7f0900cf;
        public static final int swc_voice = 0x7f0900d0;
        public static final int tv = 0x7f0900ea;
        public static final int tv_name = 0x7f0900eb;
        public static final int view_texture = 0x7f0900f0;
    }
    public static final class layout {
        private layout() {
        }
        public static final int activity_dongle_update = 0x7f0c001c;
        public static final int activity_fragment = 0x7f0c001d;
        public static final int activity_oem = 0x7f0c001e;
        public static final int activity_swc = 0x7f0c001f;
        public static final int dialog_audio_test = 0x7f0c0021;
        public static final int layout_connecting = 0x7f0c0024;
        public static final int layout_dialog_img = 0x7f0c0025;
        public static final int layout_dialog_progress = 0x7f0c0026;
        public static final int layout_dialog_title = 0x7f0c0027;
        public static final int layout_float_icon = 0x7f0c0028;
        public static final int layout_mydialog = 0x7f0c0029;
        public static final int layout_nodevice = 0x7f0c002a;
        public static final int layout_oem = 0x7f0c002b;
        public static final int layout_settings = 0x7f0c002c;
        public static final int layout_surface = 0x7f0c002d;
        public static final int layout_swc = 0x7f0c002e;
        public static final int layout_texture = 0x7f0c002f;
        public static final int layout_update_item = 0x7f0c0030;
    }
    public static final class mipmap {
        private mipmap() {
        }
        public static final int logo = 0x7f0d0000;
    }
    public static final class raw {
        private raw() {
        }
        public static final int idle = 0x7f0e0000;
        public static final int keep = 0x7f0e0001;
        public static final int notify = 0x7f0e0002;
    }
    public static final class string {
        private string() {
        }
        public static final int about = 0x7f0f001b;
        public static final int androidPhone = 0x7f0f001c;
        public static final int appNotMatch = 0x7f0f0027;
        public static final int app_name = 0x7f0f0028;
        public static final int app_setting = 0x7f0f0029;
        public static final int audioStreamType = 0x7f0f002a;
        public static final int autoNightMode = 0x7f0f002b;
        public static final int autoShow = 0x7f0f002c;
        public static final int autoStart = 0x7f0f002d;
        public static final int automatic = 0x7f0f002e;
        public static final int boot_auto_connect_mode = 0x7f0f002f;
        public static final int bootup_delay_notice = 0x7f0f0030;
        public static final int boxAecDelay = 0x7f0f0031;
        public static final int box_insert_autostart = 0x7f0f0032;
        public static final int box_not_connect = 0x7f0f0033;
        public static final int canDuck = 0x7f0f0034;
        public static final int cancel = 0x7f0f0035;
        public static final int carPlaySetting = 0x7f0f0036;
        public static final int carplayFps = 0x7f0f0037;
        public static final int carplay_mode_auto = 0x7f0f0038;
        public static final int carplay_mode_wired = 0x7f0f0039;
        public static final int carplay_mode_wireless = 0x7f0f003a;
        public static final int carplayconnecting = 0x7f0f003b;
        public static final int check_codec = 0x7f0f003c;
        public static final int check_usb = 0x7f0f003d;
        public static final int cleanCache = 0x7f0f003e;
        public static final int compatible = 0x7f0f003f;
        public static final int compatible_phone = 0x7f0f0040;
        public static final int compatible_phone_record = 0x7f0f0041;
        public static final int confirm_clear_all_setting = 0x7f0f0042;
        public static final int confirm_title = 0x7f0f0043;
        public static final int connectFailed = 0x7f0f0045;
        public static final int connecting = 0x7f0f0046;
        public static final int connectingtobox = 0x7f0f0047;
        public static final int customSetting = 0x7f0f0049;
        public static final int decode_mode = 0x7f0f004a;
        public static final int decode_mode_compatible = 0x7f0f004b;
        public static final int decode_mode_gl_codec = 0x7f0f004c;
        public static final int decode_mode_normal = 0x7f0f004d;
        public static final int decode_mode_speed = 0x7f0f004e;
        public static final int decoder_initing = 0x7f0f004f;
        public static final int disconnected = 0x7f0f0050;
        public static final int done = 0x7f0f0051;
        public static final int drivePosition = 0x7f0f0052;
        public static final int drop = 0x7f0f0053;
        public static final int enableBluetooth = 0x7f0f0054;
        public static final int errFpsValue = 0x7f0f0055;
        public static final int exit = 0x7f0f0056;
        public static final int feedback = 0x7f0f0058;
        public static final int hassetswc = 0x7f0f0059;
        public static final int hook = 0x7f0f005a;
        public static final int incompatible = 0x7f0f005b;
        public static final int inputNotice = 0x7f0f005c;
        public static final int ioError = 0x7f0f005d;
        public static final int iphoneConnectNotice = 0x7f0f005e;
        public static final int language = 0x7f0f005f;
        public static final int language_auto = 0x7f0f0060;
        public static final int language_cn = 0x7f0f0061;
        public static final int language_en = 0x7f0f0062;
        public static final int language_traditional = 0x7f0f0063;
        public static final int micAec = 0x7f0f0064;
        public static final int micAecBySystem = 0x7f0f0065;
        public static final int micAecByWebrtc = 0x7f0f0066;
        public static final int micAecNone = 0x7f0f0067;
        public static final int needTakeoff = 0x7f0f0068;
        public static final int need_network = 0x7f0f0069;
        public static final int needreboot = 0x7f0f006a;
        public static final int next = 0x7f0f006b;
        public static final int nightMode = 0x7f0f006c;
        public static final int noAudioPermission = 0x7f0f006d;
        public static final int noAudioPermissionNotice = 0x7f0f006e;
        public static final int noPermission = 0x7f0f006f;
        public static final int noPhoneConnect = 0x7f0f0070;
        public static final int noStoragePermissionNotice = 0x7f0f0071;
        public static final int no_device = 0x7f0f0072;
        public static final int no_device_ready = 0x7f0f0073;
        public static final int noticeSetSwc = 0x7f0f0075;
        public static final int notice_activation = 0x7f0f0076;
        public static final int notice_no_dongle = 0x7f0f0077;
        public static final int notice_save_log_opened = 0x7f0f0078;
        public static final int notice_update_datetime = 0x7f0f0079;
        public static final int notice_usb_request_permission = 0x7f0f007a;
        public static final int notsetswc = 0x7f0f007b;
        public static final int oemIcon = 0x7f0f007d;
        public static final int oemIconFunc = 0x7f0f007e;
        public static final int oemIconFunc_car = 0x7f0f007f;
        public static final int oemIconFunc_siri = 0x7f0f0080;
        public static final int oemLabel = 0x7f0f0081;
        public static final int ok = 0x7f0f0082;
        public static final int onReConnect = 0x7f0f0083;
        public static final int onlyEnglish = 0x7f0f0084;
        public static final int orientationNotice = 0x7f0f0085;
        public static final int otherSetting = 0x7f0f0086;
        public static final int pause = 0x7f0f0087;
        public static final int physicalHeight = 0x7f0f0088;
        public static final int physicalWidth = 0x7f0f0089;
        public static final int play = 0x7f0f008a;
        public static final int playpause = 0x7f0f008b;
        public static final int pressagain = 0x7f0f008d;
        public static final int pressswc = 0x7f0f008e;
        public static final int prev = 0x7f0f008f;
        public static final int rebootnow = 0x7f0f0090;
        public static final int selectDecoder = 0x7f0f0092;
        public static final int setDarkTheme = 0x7f0f0093;
        public static final int set_blur_screen = 0x7f0f0094;
        public static final int set_carplay_connect_mode = 0x7f0f0095;
        public static final int set_show_navigation = 0x7f0f0096;
        public static final int setting_advance = 0x7f0f0097;
        public static final int setting_advance_notice = 0x7f0f0098;
        public static final int setting_alt_stream_type = 0x7f0f0099;
        public static final int setting_app_icon = 0x7f0f009a;
        public static final int setting_app_show_assist_icon = 0x7f0f009b;
        public static final int setting_app_show_log_view = 0x7f0f009c;
        public static final int setting_async_decoder = 0x7f0f009d;
        public static final int setting_audio_fix_ok = 0x7f0f009e;
        public static final int setting_audio_fix_p1 = 0x7f0f009f;
        public static final int setting_audio_fix_start_play = 0x7f0f00a0;
        public static final int setting_audio_fix_start_record = 0x7f0f00a1;
        public static final int setting_audio_focus = 0x7f0f00a2;
        public static final int setting_audio_focus_enable = 0x7f0f00a3;
        public static final int setting_audio_oboe = 0x7f0f00a4;
        public static final int setting_audio_output_bt = 0x7f0f00a5;
        public static final int setting_audio_output_cp = 0x7f0f00a6;
        public static final int setting_audio_output_devices = 0x7f0f00a7;
        public static final int setting_audio_output_mode = 0x7f0f00a8;
        public static final int setting_audio_output_mode_notice = 0x7f0f00a9;
        public static final int setting_audio_testfix = 0x7f0f00aa;
        public static final int setting_background_connection = 0x7f0f00ab;
        public static final int setting_carplay_icon_size = 0x7f0f00ac;
        public static final int setting_carplay_icon_size_bigger = 0x7f0f00ad;
        public static final int setting_carplay_icon_size_largest = 0x7f0f00ae;
        public static final int setting_carplay_icon_size_normal = 0x7f0f00af;
        public static final int setting_carplay_icon_size_smaller = 0x7f0f00b0;
        public static final int setting_carplay_icon_size_smallest = 0x7f0f00b1;
        public static final int setting_duckmedia = 0x7f0f00b2;
        public static final int setting_enhance_usb = 0x7f0f00b3;
        public static final int setting_fix_resolution = 0x7f0f00b4;
        public static final int setting_high_audio_api = 0x7f0f00b5;
        public static final int setting_high_record_api = 0x7f0f00b6;
        public static final int setting_lock_resolution = 0x7f0f00b7;
        public static final int setting_media = 0x7f0f00b8;
        public static final int setting_media_reduction_factor = 0x7f0f00b9;
        public static final int setting_navi_use_media = 0x7f0f00ba;
        public static final int setting_phone_stream_type = 0x7f0f00bb;
        public static final int setting_phone_use_media = 0x7f0f00bc;
        public static final int setting_reset_all = 0x7f0f00bd;
        public static final int setting_resolution = 0x7f0f00be;
        public static final int setting_screen_audio = 0x7f0f00bf;
        public static final int setting_screen_video = 0x7f0f00c0;
        public static final int setting_show_statusbar = 0x7f0f00c1;
        public static final int setting_skipUsb = 0x7f0f00c2;
        public static final int setting_update_dongle = 0x7f0f00c3;
        public static final int setting_usb_delay = 0x7f0f00c4;
        public static final int setting_use_volume = 0x7f0f00c5;
        public static final int setting_value = 0x7f0f00c6;
        public static final int setting_video_decoder = 0x7f0f00c7;
        public static final int setting_video_ontop = 0x7f0f00c8;
        public static final int setting_volume_alt = 0x7f0f00c9;
        public static final int setting_volume_media = 0x7f0f00ca;
        public static final int setting_volume_phone = 0x7f0f00cb;
        public static final int settingnow = 0x7f0f00cc;
        public static final int settings = 0x7f0f00cd;
        public static final int showScreenNotification = 0x7f0f00ce;
        public static final int speedmode = 0x7f0f00d0;
        public static final int swcConflict = 0x7f0f00d3;
        public static final int swcConflictDetail = 0x7f0f00d4;
        public static final int swcKey = 0x7f0f00d5;
        public static final int system_boot_event = 0x7f0f00d6;
        public static final int update = 0x7f0f00d7;
        public static final int uploadLogFiles = 0x7f0f00d8;
        public static final int usbIoError = 0x7f0f00d9;
        public static final int usbNoPerssion = 0x7f0f00da;
        public static final int usb_insert_event = 0x7f0f00db;
        public static final int useAndroidAuto = 0x7f0f00dc;
        public static final int useDongleMic = 0x7f0f00dd;
        public static final int useffmpeg = 0x7f0f00de;
        public static final int voice = 0x7f0f00e1;
        public static final int waitSystemBoot = 0x7f0f00e2;
    }
    public static final class style {
        private style() {
        }
        public static final int AnimBottom = 0x7f100002;
        public static final int AppBaseTheme = 0x7f100006;
        public static final int AppTheme = 0x7f100007;
        public static final int AppThemeFullScreen = 0x7f100008;
        public static final int AppThemeFullScreenBase = 0x7f100009;
        public static final int AppThemeFullScreenLight = 0x7f10000a;
        public static final int BaoJunTheme = 0x7f10000b;
        public static final int BoxDialog = 0x7f1000a8;
        public static final int FragmentAppTheme = 0x7f1000a9;
        public static final int MyDialogStyleBottom = 0x7f1000aa;
        public static final int SettingTheme = 0x7f1000e5;
        public static final int SettingThemeLight = 0x7f1000e6;
        public static final int UsbActivity = 0x7f100143;
        public static final int setting_dialog_style = 0x7f100190;
        public static final int swcButton = 0x7f100191;
        public static final int swcButtonLayout = 0x7f100192;
    }
    public static final class styleable {
        private styleable() {
        }
        public static final int ChrysanthemumLoadingView_pathColor = 0;
        public static final int ChrysanthemumLoadingView_segmentLength = 1;
        public static final int ChrysanthemumLoadingView_segmentWidth = 2;
        public static final int LoadingView_innerRadius = 0;
        public static final int LoadingView_outerRadius = 1;
        public static final int RoundImageView_radius = 0;
        public static final int RoundImageView_type = 1;
        /**
         * 属性： com.calbelio.app:pathColor
         * <br>属性： com.calbelio.app:segmentLength
         * <br>属性： com.calbelio.app:segmentWidth
         */
        public static final int[] ChrysanthemumLoadingView = {
            0x7f0400eb, 0x7f04010d, 0x7f04010e
        };
        /**
         * 属性： com.calbelio.app:innerRadius
         * <br>属性： com.calbelio.app:outerRadius
         */
        public static final int[] LoadingView = {
            0x7f0400b2, 0x7f0400e2
        };
        /**
         * 属性： com.calbelio.app:radius
         * <br>属性： com.calbelio.app:type
         */
        public static final int[] RoundImageView = {
            0x7f040101, 0x7f04015f
        };
    }
    public static final class xml {
        private xml() {
        }
        public static final int network_security_config = 0x7f120001;
        public static final int nouse = 0x7f120002;
        public static final int settings_pre = 0x7f120003;
        public static final int update_apk_paths = 0x7f120004;
        public static final int usbfilter = 0x7f120005;
    }
}
