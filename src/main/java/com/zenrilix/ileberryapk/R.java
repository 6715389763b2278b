package com.zenrilix.ileberryapk;

public final class R
{

    public static final class anim
    {

        public static final int menu_down = 0x7f040000;
        public static final int menu_up = 0x7f040001;
        public static final int rotate_left = 0x7f040002;
        public static final int rotate_right = 0x7f040003;

        public anim()
        {
        }
    }


    public static final class attr
    {

        public static final int border_width = 0x7f010000;
        public static final int border_color = 0x7f010001;
        public static final int borderWidth = 0x7f010002;

        public attr()
        {
        }
    }


    public static final class color
    {

        public static final int listItemTxtColor = 0x7f050000;
        public static final int fragment_login_et_user_text_color = 0x7f050001;
        public static final int fragment_login_et_user_text_unedit_color = 0x7f050002;
        public static final int fragment_login_et_user_text_color_hint = 0x7f050003;
        public static final int activity_me_info_tv_text_color = 0x7f050004;
        public static final int activity_me_info_circle_image_view_border_color = 0x7f050005;
        public static final int fragment_me_tv_gold_text_color = 0x7f050006;
        public static final int usage_tv_text_color = 0x7f050007;
        public static final int activity_set_privacy_code_open_text_color = 0x7f050008;
        public static final int activity_login_wx = 0x7f050009;
        public static final int blue = 0x7f05000b;
        public static final int red = 0x7f05000a;
        public static final int yellow = 0x7f05000c;
        public static final int green = 0x7f05000d;
        public static final int transparent = 0x7f05000e;
        public static final int lignt_red = 0x7f05000f;
        public static final int txt_color_white = 0x7f050010;

        public color()
        {
        }
    }


    public static final class dimen
    {

        public static final int activity_horizontal_margin = 0x7f060000;
        public static final int activity_vertical_margin = 0x7f060001;
        public static final int activity_padding = 0x7f060002;
        public static final int activity_tv_font_size = 0x7f060005;
        public static final int mode_list_margin = 0x7f060003;
        public static final int mode_list_selected_margin_right = 0x7f060004;
        public static final int mode_progress_margin_top = 0x7f060006;
        public static final int more_margin_top = 0x7f060007;
        public static final int more_margin_right = 0x7f060008;
        public static final int fragment_me_ib_back_margin_left = 0x7f060009;
        public static final int fragment_me_ib_option_margin_right = 0x7f06000a;
        public static final int fragment_me_ll_margin_top = 0x7f06000b;
        public static final int fragment_me_iv_line_margin_top = 0x7f06000c;
        public static final int fragment_me_rl_layout_width = 0x7f06000d;
        public static final int fragment_me_rl_layout_height = 0x7f06000e;
        public static final int fragment_me_tv_name_text_size = 0x7f06000f;
        public static final int fragment_me_tv_name_margin_top = 0x7f060010;
        public static final int fragment_me_tv_gold_margin_left = 0x7f060011;
        public static final int fragment_me_ll2_layout_height = 0x7f060012;
        public static final int fragment_me_ll2_margin_top = 0x7f060013;
        public static final int fragment_me_ib_devices_margin_top = 0x7f060014;
        public static final int fragment_me_ib_switch_margin_top = 0x7f060015;
        public static final int fragment_me_tv_gold_text_size = 0x7f060016;
        public static final int activity_me_info_re_layout_margin_top = 0x7f060017;
        public static final int activity_me_info_tv_touxiang_height = 0x7f060018;
        public static final int activity_me_info_tv_touxiang_textsize = 0x7f060019;
        public static final int activity_me_info_reset_password_tableRow1_padding = 0x7f06001a;
        public static final int activity_me_info_reset_password_tv_old_textsize = 0x7f06001b;
        public static final int fragment_login_et_username_margin_left = 0x7f06001d;
        public static final int fragment_login_et_username_margin_top = 0x7f06001e;
        public static final int fragment_login_et_username_text_size = 0x7f06001f;
        public static final int fragment_login_iv_login_margin_top = 0x7f06001c;
        public static final int fragment_login_et_password_margin_top = 0x7f060020;
        public static final int activity_me_info_circle_layout_width = 0x7f060021;
        public static final int activity_me_info_circle_border_width = 0x7f060022;
        public static final int activity_me_circle_border_width = 0x7f060023;
        public static final int usage_tv_padding = 0x7f060024;
        public static final int mode_item_re_layout_height = 0x7f060025;
        public static final int mode_item_tv_mode_name_text_size = 0x7f060026;
        public static final int mode_item_selected_layout_margin_left = 0x7f060027;
        public static final int fragment_option_re_layout_width = 0x7f060028;
        public static final int fragment_option_tv_layout_margin_top = 0x7f060029;
        public static final int activity_set_privacy_code_layout_margin_top = 0x7f06002a;
        public static final int fragment_authorization_et_layout_margin_top = 0x7f06002b;
        public static final int fragment_authorization_bt_layout_margin_top = 0x7f06002c;
        public static final int fragment_device_info_ib_layout_margin_top = 0x7f06002d;
        public static final int mode_item_the_below_textview_height = 0x7f06002e;
        public static final int fragment_login_wx_text = 0x7f06002f;
        public static final int fragment_login_iv_login_margin_top_modify = 0x7f060030;
        public static final int circular_progressbar_marginTop = 0x7f060031;
        public static final int circular_progressbar_width = 0x7f060032;
        public static final int zero = 0x7f060033;
        public static final int line_height = 0x7f060034;
        public static final int txt_size_third_login = 0x7f060035;

        public dimen()
        {
        }
    }


    public static final class drawable
    {

        public static final int ic_launcher = 0x7f020026;
        public static final int bg_mode_selection = 0x7f020007;
        public static final int bg_mode_select = 0x7f020006;
        public static final int ic_action_back = 0x7f020024;
        public static final int bg_pause = 0x7f02000a;
        public static final int bg_start = 0x7f02000e;
        public static final int bg_selected = 0x7f02000b;
        public static final int bg_back = 0x7f020000;
        public static final int leberry_app_icon = 0x7f020037;
        public static final int startup_img = 0x7f02004d;
        public static final int friendactivity_comment_detail_list2 = 0x7f020023;
        public static final int reader_item_divider = 0x7f020046;
        public static final int fragment_me_info_code_star = 0x7f020020;
        public static final int fragment_option_about_zenrilix = 0x7f020021;
        public static final int ic_action_next_item = 0x7f020025;
        public static final int user = 0x7f02004e;
        public static final int password = 0x7f020043;
        public static final int button_default_bg = 0x7f020012;
        public static final int login_user_background = 0x7f02003e;
        public static final int qq_login = 0x7f020045;
        public static final int login_login = 0x7f020039;
        public static final int login_forget_password = 0x7f020038;
        public static final int login_register = 0x7f02003c;
        public static final int wechat_login = 0x7f02004f;
        public static final int forget_next = 0x7f02001f;
        public static final int email = 0x7f02001e;
        public static final int edittext_central_bg = 0x7f020018;
        public static final int edittext_bottom_bg = 0x7f020017;
        public static final int edittext_top_bg = 0x7f02001a;
        public static final int elliss_512 = 0x7f02001b;
        public static final int edittext_alone_bg = 0x7f020016;
        public static final int elliss_72 = 0x7f02001c;
        public static final int elliss_96 = 0x7f02001d;
        public static final int fragment_option_privacy_code = 0x7f020022;
        public static final int login_logo_elliss = 0x7f02003a;
        public static final int me_info_photo_bg = 0x7f020040;
        public static final int device_item_bluetooth = 0x7f020014;
        public static final int device_info_lift_match = 0x7f020013;
        public static final int low_battery = 0x7f02003f;
        public static final int ic_register = 0x7f020036;
        public static final int privacy_code_box = 0x7f020044;
        public static final int mode_details_delete = 0x7f020042;
        public static final int bg_download = 0x7f020002;
        public static final int set_privacy_code_lock = 0x7f020048;
        public static final int set_privacy_code_lockball = 0x7f020049;
        public static final int set_privacy_code_save = 0x7f02004a;
        public static final int set_privacy_code_switch_off = 0x7f02004b;
        public static final int set_privacy_code_switch_on = 0x7f02004c;
        public static final int edittext_privacy_code = 0x7f020019;
        public static final int refresh = 0x7f020047;
        public static final int ic_me_background = 0x7f020028;
        public static final int ic_me_back = 0x7f020027;
        public static final int ic_me_option = 0x7f020032;
        public static final int ic_me_heng = 0x7f02002b;
        public static final int ic_me_status = 0x7f020033;
        public static final int ic_me_status_more = 0x7f020034;
        public static final int ic_me_no_status = 0x7f020031;
        public static final int ic_me_gold = 0x7f02002a;
        public static final int ic_me_devices = 0x7f020029;
        public static final int ic_me_switch = 0x7f020035;
        public static final int ic_me_info_no_status = 0x7f02002e;
        public static final int ic_me_info_man = 0x7f02002d;
        public static final int ic_me_info_woman = 0x7f020030;
        public static final int ic_me_info_heng = 0x7f02002c;
        public static final int ic_me_info_status = 0x7f02002f;
        public static final int me_photo_bg = 0x7f020041;
        public static final int bg_control_panel = 0x7f020001;
        public static final int bg_get_more = 0x7f020003;
        public static final int bg_me = 0x7f020004;
        public static final int bg_mode_pic = 0x7f020005;
        public static final int bg_more = 0x7f020008;
        public static final int bg_ms_small = 0x7f020009;
        public static final int bg_separator_short = 0x7f02000c;
        public static final int bg_seperator = 0x7f02000d;
        public static final int bg_stat = 0x7f02000f;
        public static final int btn_more_bg = 0x7f020010;
        public static final int btn_play_bg = 0x7f020011;
        public static final int device_item_go = 0x7f020015;
        public static final int login_password = 0x7f02003b;
        public static final int login_user = 0x7f02003d;

        public drawable()
        {
        }
    }


    public static final class id
    {

        public static final int action_settings = 0x7f0a009d;
        public static final int action_agreement = 0x7f0a009e;
        public static final int action_disagreement = 0x7f0a009f;
        public static final int me_info_ib_back = 0x7f0a0001;
        public static final int title_agreement = 0x7f0a0004;
        public static final int me_info_line3 = 0x7f0a0002;
        public static final int agreementLayout = 0x7f0a0003;
        public static final int me_info_line = 0x7f0a0005;
        public static final int versionLayout = 0x7f0a0006;
        public static final int me_info_line2 = 0x7f0a0009;
        public static final int title_version = 0x7f0a0007;
        public static final int value_version = 0x7f0a0008;
        public static final int copyrightLayout = 0x7f0a000a;
        public static final int hanzi = 0x7f0a000b;
        public static final int english1 = 0x7f0a000c;
        public static final int root = 0x7f0a000e;
        public static final int viewFlow = 0x7f0a000f;
        public static final int playButton = 0x7f0a0010;
        public static final int statistics = 0x7f0a0011;
        public static final int me = 0x7f0a0012;
        public static final int selectMode = 0x7f0a0013;
        public static final int showMore = 0x7f0a0014;
        public static final int me_info_re_layout = 0x7f0a0015;
        public static final int me_info_re_layout1 = 0x7f0a0016;
        public static final int circle_image_view = 0x7f0a0017;
        public static final int me_info_re_layout2 = 0x7f0a0018;
        public static final int et_nickname = 0x7f0a0019;
        public static final int me_info_re_layout3 = 0x7f0a001a;
        public static final int iv_gender = 0x7f0a001b;
        public static final int me_info_line4 = 0x7f0a001c;
        public static final int me_info_re_layout4 = 0x7f0a001d;
        public static final int tv_birth = 0x7f0a001e;
        public static final int me_info_line5 = 0x7f0a001f;
        public static final int me_info_re_layout5 = 0x7f0a0020;
        public static final int tv_mailbox = 0x7f0a0021;
        public static final int me_info_line6 = 0x7f0a0022;
        public static final int me_info_re_layout6 = 0x7f0a0023;
        public static final int tv_telephone = 0x7f0a0024;
        public static final int me_info_line7 = 0x7f0a0025;
        public static final int me_info_re_layout7 = 0x7f0a0026;
        public static final int me_info_line8 = 0x7f0a0027;
        public static final int activity_me_info_reset_password_tableLayout1 = 0x7f0a0028;
        public static final int activity_me_info_reset_password_tableRow1 = 0x7f0a0029;
        public static final int activity_me_info_reset_password_tv_old = 0x7f0a002a;
        public static final int activity_me_info_reset_password_et_old = 0x7f0a002b;
        public static final int activity_me_info_reset_password_tableRow2 = 0x7f0a002c;
        public static final int activity_me_info_reset_password_tv_new1 = 0x7f0a002d;
        public static final int activity_me_info_reset_password_et_new1 = 0x7f0a002e;
        public static final int activity_me_info_reset_password_tableRow3 = 0x7f0a002f;
        public static final int activity_me_info_reset_password_tv_new2 = 0x7f0a0030;
        public static final int activity_me_info_reset_password_et_new2 = 0x7f0a0031;
        public static final int about_re_layout = 0x7f0a0000;
        public static final int container = 0x7f0a000d;
        public static final int modeList = 0x7f0a0082;
        public static final int tv_name = 0x7f0a007f;
        public static final int tv_gold = 0x7f0a0080;
        public static final int fragment_option_re_layout = 0x7f0a0083;
        public static final int option_ib_back = 0x7f0a0084;
        public static final int fragment_option_privacy_code = 0x7f0a0085;
        public static final int fragment_option_about_zenrilix = 0x7f0a0086;
        public static final int codeOne = 0x7f0a0089;
        public static final int codeTwo = 0x7f0a008a;
        public static final int codeThree = 0x7f0a008b;
        public static final int codeFour = 0x7f0a008c;
        public static final int reset_password_ok = 0x7f0a0091;
        public static final int mode_details_layout1 = 0x7f0a0093;
        public static final int modePic = 0x7f0a0094;
        public static final int modeName = 0x7f0a0095;
        public static final int mode_details_re_layout2 = 0x7f0a0096;
        public static final int imgView = 0x7f0a0098;
        public static final int mode_item_layout1 = 0x7f0a0099;
        public static final int selected = 0x7f0a009a;
        public static final int fragment_regist = 0x7f0a008f;
        public static final int password = 0x7f0a008e;
        public static final int editPassword2 = 0x7f0a0090;
        public static final int download = 0x7f0a0097;
        public static final int usageDate = 0x7f0a009b;
        public static final int usageInfo = 0x7f0a009c;
        public static final int fragment_regist_iv_logo = 0x7f0a008d;
        public static final int registView = 0x7f0a0076;
        public static final int forgetView = 0x7f0a0077;
        public static final int fragment_login_ib_login = 0x7f0a0074;
        public static final int editUsername = 0x7f0a0072;
        public static final int editPassword = 0x7f0a0073;
        public static final int dematch = 0x7f0a006a;
        public static final int device_go = 0x7f0a0058;
        public static final int deviceImg = 0x7f0a0054;
        public static final int deviceName = 0x7f0a0055;
        public static final int deviceActiveDate = 0x7f0a0056;
        public static final int device_item_re_layout2 = 0x7f0a0057;
        public static final int device_list_ib_back = 0x7f0a006c;
        public static final int devicelist = 0x7f0a006e;
        public static final int dialogListView = 0x7f0a0059;
        public static final int dialogButtonLine = 0x7f0a005a;
        public static final int btnStopScan = 0x7f0a005b;
        public static final int btnReScan = 0x7f0a005c;
        public static final int deviceInfoName2 = 0x7f0a0065;
        public static final int deviceInfoActiveDate2 = 0x7f0a0067;
        public static final int deviceInfoDeadline2 = 0x7f0a0069;
        public static final int fragment_privacy_code_iv_logo = 0x7f0a0087;
        public static final int fragment_privacy_code_et4 = 0x7f0a0088;
        public static final int fragment_login_relativelayout = 0x7f0a0075;
        public static final int fragment_login_bt_qq = 0x7f0a0079;
        public static final int fragment_login_bt_wechat = 0x7f0a007a;
        public static final int fragment_login_linearlayout_qq_wechat = 0x7f0a0078;
        public static final int fragment_login_linearlayout_third = 0x7f0a007b;
        public static final int set_privacy_code_line = 0x7f0a003d;
        public static final int setPrivacyCodeActivityLinearLayout = 0x7f0a0041;
        public static final int setPrivacyCodeActivityEt1 = 0x7f0a0042;
        public static final int set_privacy_code_li_layout3 = 0x7f0a0043;
        public static final int setPrivacyCodeActivityLinearLayout2 = 0x7f0a0044;
        public static final int setPrivacyCodeActivityEt2 = 0x7f0a0045;
        public static final int pb_wait_mode = 0x7f0a0039;
        public static final int BTSelectedDev = 0x7f0a0050;
        public static final int BTDevName = 0x7f0a004f;
        public static final int abBack = 0x7f0a0051;
        public static final int abNext = 0x7f0a0052;
        public static final int ib_option = 0x7f0a007c;
        public static final int iv_status = 0x7f0a007d;
        public static final int ib_personalInfo = 0x7f0a007e;
        public static final int fragment_forget_iv_logo = 0x7f0a006f;
        public static final int fragment_forget_nex = 0x7f0a0070;
        public static final int fragment_login_iv_logo = 0x7f0a0071;
        public static final int ib_switch = 0x7f0a0081;
        public static final int fragment_authorization_login_iv_logo = 0x7f0a005d;
        public static final int username = 0x7f0a005e;
        public static final int verifyCode = 0x7f0a005f;
        public static final int sendVerifyCodeBtn = 0x7f0a0060;
        public static final int nextBtn = 0x7f0a0061;
        public static final int device_info_re_layout = 0x7f0a0062;
        public static final int device_info_ib_back = 0x7f0a0063;
        public static final int deviceInfoName = 0x7f0a0064;
        public static final int deviceInfoActiveDate = 0x7f0a0066;
        public static final int deviceInfoDeadline = 0x7f0a0068;
        public static final int device_item_layout1 = 0x7f0a0053;
        public static final int device_list_line = 0x7f0a006d;
        public static final int fragment_device_list_re_layout = 0x7f0a006b;
        public static final int mode_details_list_ib_back = 0x7f0a0033;
        public static final int mode_details_list_line = 0x7f0a0034;
        public static final int activity_mode_details_list_re_layout = 0x7f0a0032;
        public static final int modeDetailsList = 0x7f0a0035;
        public static final int slideCutListView = 0x7f0a0038;
        public static final int activity_mode_selection_re_layout = 0x7f0a0036;
        public static final int activity_mode_selection_ib_back = 0x7f0a0037;
        public static final int battery = 0x7f0a0092;
        public static final int set_privacy_code_re_layout = 0x7f0a003a;
        public static final int set_privacy_code_ib_back = 0x7f0a003b;
        public static final int set_privacy_code_li_layout = 0x7f0a003e;
        public static final int setPrivacyCodeActivitySwitch = 0x7f0a003f;
        public static final int set_privacy_code_li_layout2 = 0x7f0a0040;
        public static final int setPrivacyCodeActivitySubmit = 0x7f0a003c;
        public static final int ib_back = 0x7f0a0048;
        public static final int line = 0x7f0a0049;
        public static final int re_layout = 0x7f0a0047;
        public static final int userAgreement = 0x7f0a0046;
        public static final int line2 = 0x7f0a004d;
        public static final int fresh = 0x7f0a004c;
        public static final int selectorLine = 0x7f0a004a;
        public static final int date = 0x7f0a004b;
        public static final int graphView = 0x7f0a004e;

        public id()
        {
        }
    }


    public static final class layout
    {

        public static final int activity_about_activity = 0x7f030000;
        public static final int custom_action_bar = 0x7f030017;
        public static final int activity_authorization = 0x7f030001;
        public static final int activity_basic = 0x7f030002;
        public static final int activity_control_panel = 0x7f030003;
        public static final int activity_device_info = 0x7f030004;
        public static final int activity_device_list = 0x7f030005;
        public static final int activity_forget = 0x7f030006;
        public static final int activity_login = 0x7f030007;
        public static final int activity_me = 0x7f030008;
        public static final int activity_me_info = 0x7f030009;
        public static final int activity_me_info_reset_password = 0x7f03000a;
        public static final int activity_mode_details_list = 0x7f03000b;
        public static final int activity_mode_selection = 0x7f03000c;
        public static final int activity_option = 0x7f03000d;
        public static final int activity_privacy_code = 0x7f03000e;
        public static final int activity_regist = 0x7f03000f;
        public static final int activity_reset_password = 0x7f030010;
        public static final int activity_set_privacy_code = 0x7f030011;
        public static final int activity_show_user_agreement = 0x7f030012;
        public static final int activity_startup = 0x7f030013;
        public static final int activity_usage_status = 0x7f030014;
        public static final int activity_user_agreement = 0x7f030015;
        public static final int fragment_authorization = 0x7f03001a;
        public static final int fragment_basic = 0x7f03001b;
        public static final int fragment_device_info = 0x7f03001c;
        public static final int fragment_device_list = 0x7f03001d;
        public static final int fragment_forget = 0x7f03001e;
        public static final int fragment_login = 0x7f03001f;
        public static final int fragment_main = 0x7f030020;
        public static final int fragment_me = 0x7f030021;
        public static final int fragment_mode_selection = 0x7f030022;
        public static final int fragment_option = 0x7f030023;
        public static final int fragment_privacy_code = 0x7f030024;
        public static final int fragment_regist = 0x7f030025;
        public static final int fragment_reset_password = 0x7f030026;
        public static final int fragment_startup = 0x7f030027;
        public static final int fragment_user_agreement = 0x7f030028;
        public static final int mode_details = 0x7f03002a;
        public static final int mode_item = 0x7f03002c;
        public static final int mode_image = 0x7f03002b;
        public static final int low_battery_dialog = 0x7f030029;
        public static final int devices_dialog = 0x7f030019;
        public static final int device_item = 0x7f030018;
        public static final int bluetooth_item = 0x7f030016;
        public static final int usage_item = 0x7f03002d;

        public layout()
        {
        }
    }


    public static final class menu
    {

        public static final int basic = 0x7f090000;
        public static final int info_post = 0x7f090001;
        public static final int rest_password = 0x7f090002;
        public static final int user_agreement_menu = 0x7f090004;
        public static final int usage_status = 0x7f090003;

        public menu()
        {
        }
    }


    public static final class string
    {

        public static final int app_name = 0x7f070000;
        public static final int hintUsername = 0x7f070001;
        public static final int hintPassword = 0x7f070002;
        public static final int hintPasswordEight = 0x7f070003;
        public static final int hintPassword2 = 0x7f070004;
        public static final int hintVerifyCode = 0x7f070005;
        public static final int btnTxtLogin = 0x7f070006;
        public static final int btnTxtLogout = 0x7f070007;
        public static final int btnTxtNext = 0x7f070008;
        public static final int btnTxtReinput = 0x7f070009;
        public static final int btnTxtResend = 0x7f07000a;
        public static final int btnTxtOK = 0x7f07000b;
        public static final int btnTxtDeMatching = 0x7f07000c;
        public static final int btnTxtSecondResend = 0x7f07000d;
        public static final int btnTxtLogoutAndDeleteData = 0x7f07000e;
        public static final int btnTxtLogoutAndWithoutDeleteData = 0x7f07000f;
        public static final int btnTxtCancel = 0x7f070010;
        public static final int btnTxtScan = 0x7f070011;
        public static final int btnTxtNoScan = 0x7f070012;
        public static final int btnTxtReScan = 0x7f070013;
        public static final int btnTxtIKnow = 0x7f070014;
        public static final int txtForget = 0x7f070015;
        public static final int txtRegist = 0x7f070016;
        public static final int txtPlsInput = 0x7f070017;
        public static final int txtDevInfoName = 0x7f070018;
        public static final int txtDevInfoActiveDate = 0x7f070019;
        public static final int txtDevInfoDeadline = 0x7f07001a;
        public static final int txtYear = 0x7f07001b;
        public static final int txtMonth = 0x7f07001c;
        public static final int txtLowBattery = 0x7f07001d;
        public static final int txtCopyright = 0x7f07001e;
        public static final int dialogMsgInputInvalid = 0x7f07001f;
        public static final int dialogMsgResetPasswordAuthEmailSended = 0x7f070020;
        public static final int dialogMsgAuthEmailSendFailed = 0x7f070021;
        public static final int dialogMsgAuthEmailSended = 0x7f070022;
        public static final int dialogMsgNetworkEndcodeError = 0x7f070023;
        public static final int dialogMsgRestPasswordFailed = 0x7f070024;
        public static final int dialogMsgRegistSucc = 0x7f070025;
        public static final int dialogMsgLoginFailedByNetWork = 0x7f070026;
        public static final int dialogMsgLoginFailedByWrongUsernameOrPassword = 0x7f070027;
        public static final int dialogMsgLogout = 0x7f070028;
        public static final int actionSelectingMode = 0x7f070029;
        public static final int action_settings = 0x7f07002a;
        public static final int action_agree = 0x7f07002b;
        public static final int action_disagree = 0x7f07002c;
        public static final int action_addItem = 0x7f07002d;
        public static final int hello_world = 0x7f07002e;
        public static final int ActionLogout = 0x7f0700ef;
        public static final int title_activity_forget = 0x7f07002f;
        public static final int title_activity_regist = 0x7f070030;
        public static final int title_activity_display_message = 0x7f070031;
        public static final int title_activity_rest_password = 0x7f070032;
        public static final int title_activity_control_panel = 0x7f070033;
        public static final int title_section1 = 0x7f070034;
        public static final int title_section2 = 0x7f070035;
        public static final int title_section3 = 0x7f070036;
        public static final int title_activity_privacy_code = 0x7f070037;
        public static final int title_activity_mode_selection = 0x7f070038;
        public static final int title_activity_usage_status = 0x7f070039;
        public static final int title_activity_me = 0x7f07003a;
        public static final int title_activity_device_list = 0x7f07003b;
        public static final int title_activity_device_info = 0x7f07003c;
        public static final int title_activity_option = 0x7f07003d;
        public static final int title_activity_basic = 0x7f07003e;
        public static final int title_activity_login = 0x7f07003f;
        public static final int title_activity_mode_details_list = 0x7f070040;
        public static final int title_activity_show_button_touched = 0x7f070041;
        public static final int title_activity_me_info = 0x7f070042;
        public static final int title_activity_circle_image_view = 0x7f070043;
        public static final int title_activity_set_privacy_code = 0x7f070044;
        public static final int title_activity_user_agreement = 0x7f070045;
        public static final int title_activity_show_user_agreement = 0x7f070047;
        public static final int title_activity_about = 0x7f070046;
        public static final int title_progress_dialog_scanning = 0x7f070048;
        public static final int title_progress_dialog_downloading = 0x7f070049;
        public static final int title_progress_dialog_downloading2 = 0x7f07004a;
        public static final int title_dialog_hint = 0x7f07004b;
        public static final int title_dialog_low_battery_hint = 0x7f07004c;
        public static final int title_bar_graph = 0x7f07004d;
        public static final int title_line_graph = 0x7f07004e;
        public static final int fragment_me_tv_name_text = 0x7f07004f;
        public static final int fragment_me_tv_gold_text = 0x7f070050;
        public static final int activity_me_info_tv_touxiang = 0x7f070051;
        public static final int activity_me_info_tv_nick_name = 0x7f070052;
        public static final int activity_me_info_tv_liberry = 0x7f070053;
        public static final int activity_me_info_tv_xingbie = 0x7f070054;
        public static final int activity_me_info_tv_birthday = 0x7f070055;
        public static final int activity_me_info_tv_mailbox = 0x7f070056;
        public static final int activity_me_info_tv_telephone = 0x7f070057;
        public static final int activity_me_info_tv_password = 0x7f070058;
        public static final int activity_me_info_tv_password_dot = 0x7f070059;
        public static final int BLECommandGetBattery = 0x7f070105;
        public static final int BLECommandStop = 0x7f070106;
        public static final int toast_no_mode = 0x7f070080;
        public static final int toast_no_user_sta = 0x7f070081;
        public static final int toast_please_input_the_same_new_password = 0x7f070082;
        public static final int intentExtraShowToast = 0x7f070083;
        public static final int intentExtraFromActivity = 0x7f070084;
        public static final int intentExtraStatusCode = 0x7f070085;
        public static final int modeFileNamePrefix = 0x7f070086;
        public static final int UUIDService = 0x7f070087;
        public static final int UUIDNotificationCharacter = 0x7f070088;
        public static final int UUIDWriteCharacter = 0x7f070089;
        public static final int devNamePrefix = 0x7f07008b;
        public static final int no_devices = 0x7f07008a;
        public static final int ListEntryMoreMode = 0x7f07008c;
        public static final int MeInfoGenderMale = 0x7f07008d;
        public static final int MeInfoGenderFemale = 0x7f07008e;
        public static final int MeInfoGender = 0x7f07008f;
        public static final int MeInfoNickname = 0x7f070090;
        public static final int MeInfoEMail = 0x7f070091;
        public static final int MeInfoMobile = 0x7f070092;
        public static final int MeInfoRestPassword = 0x7f070093;
        public static final int dialog_device_list = 0x7f07007f;
        public static final int FormNameUsageStatsForm = 0x7f0700a3;
        public static final int FormNameModeSelect = 0x7f0700a4;
        public static final int FormEntryUsername = 0x7f0700a5;
        public static final int FormEntryPassword = 0x7f0700a6;
        public static final int FormEntryPassword1 = 0x7f0700a7;
        public static final int FormEntryPassword2 = 0x7f0700a8;
        public static final int MeInfoPassword1 = 0x7f0700a9;
        public static final int MeInfoPassword2 = 0x7f0700aa;
        public static final int FormEntryVerifyCode = 0x7f0700ab;
        public static final int FormEntryExclude = 0x7f0700ac;
        public static final int FormEntryNum = 0x7f0700ad;
        public static final int FormEntryUID = 0x7f0700ae;
        public static final int dialogControlExit = 0x7f070094;
        public static final int dialogCancel = 0x7f070095;
        public static final int dialogOK = 0x7f070096;
        public static final int wxLogin = 0x7f070097;
        public static final int wxLoginNow = 0x7f070098;
        public static final int genderMale = 0x7f07009b;
        public static final int noticeForEmailUser = 0x7f07009a;
        public static final int bindWXWithDB = 0x7f070099;
        public static final int graphview_date = 0x7f07007e;
        public static final int graphview_minute = 0x7f07007d;
        public static final int txtNotFoundAnyDevices = 0x7f070079;
        public static final int txtUnSet = 0x7f070077;
        public static final int txtDefaultGender = 0x7f070078;
        public static final int txtLogging = 0x7f07007a;
        public static final int txtAuthorization = 0x7f07007b;
        public static final int txtThirdLogin = 0x7f07007c;
        public static final int failInSetttingPrivacyCode = 0x7f070075;
        public static final int txt_alert_dailag_not_found_dev = 0x7f070076;
        public static final int succedeInSetttingPrivacyCode = 0x7f070074;
        public static final int inputFourPrivacyNumbers = 0x7f070073;
        public static final int inputFourSameNubers = 0x7f070072;
        public static final int inputNewPassword = 0x7f070070;
        public static final int inputNewPasswordAgain = 0x7f070071;
        public static final int openPrivacyCode = 0x7f07006f;
        public static final int fragment_option_privacy_code = 0x7f07006d;
        public static final int fragment_option_about_zenrilix = 0x7f07006e;
        public static final int toast_txt_all_data_is_zero = 0x7f07006c;
        public static final int toast_txt_forget_request_verify_code_fail = 0x7f07005c;
        public static final int toast_txt_reset_password_fail = 0x7f07005d;
        public static final int toast_txt_get_mode_info_fail = 0x7f07005e;
        public static final int toast_txt_contact_admin = 0x7f07005f;
        public static final int toast_txt_status_ok = 0x7f070060;
        public static final int toast_txt_status_fail = 0x7f070061;
        public static final int toast_txt_status_unknown = 0x7f070062;
        public static final int toast_txt_operation = 0x7f070063;
        public static final int toast_txt_no_new_mode = 0x7f070064;
        public static final int toast_txt_update_userinfo_fail = 0x7f070065;
        public static final int toast_txt_update_userinfo_succ = 0x7f070066;
        public static final int toast_txt_ble_dev_connected = 0x7f070067;
        public static final int toast_txt_ble_update_mode = 0x7f070068;
        public static final int toast_txt_ble_dev_battery = 0x7f070069;
        public static final int toast_txt_login_fail_unknown = 0x7f07006a;
        public static final int toast_txt_get_user_info_failed = 0x7f07006b;
        public static final int toast_txt_register_success = 0x7f07005a;
        public static final int toast_txt_register_fail = 0x7f07005b;
        public static final int FormNameLogin = 0x7f07009c;
        public static final int FormNameWXLogin = 0x7f07009d;
        public static final int FormNameForget = 0x7f07009e;
        public static final int FormNameRegister = 0x7f07009f;
        public static final int FormNameGetUserInfo = 0x7f0700a0;
        public static final int FormNameUpdatePersonalInfoForm = 0x7f0700a1;
        public static final int FormNameWriteInfoForm = 0x7f0700a2;
        public static final int FormEntryMobile = 0x7f0700b0;
        public static final int FormEntryEmail = 0x7f0700af;
        public static final int FormEntryGender = 0x7f0700b1;
        public static final int FormEntryNickname = 0x7f0700b3;
        public static final int FormEntryMoney = 0x7f0700b2;
        public static final int FormEntryPhoto = 0x7f0700b4;
        public static final int FormEntryBirth = 0x7f0700b5;
        public static final int FormEntryMsg = 0x7f0700b6;
        public static final int FormEntryStartDate = 0x7f0700b7;
        public static final int FormEntryEndDate = 0x7f0700b8;
        public static final int FormEntryType = 0x7f0700b9;
        public static final int FormEntryTimestamp = 0x7f0700ba;
        public static final int FormEntryCsrf = 0x7f0700bb;
        public static final int FormEntryRemeberMe = 0x7f0700bc;
        public static final int JSOEntryModeList = 0x7f0700be;
        public static final int JSONEntryModeID = 0x7f0700bf;
        public static final int JSONEntryModeName = 0x7f0700c0;
        public static final int JSONEntryModeDesc = 0x7f0700c1;
        public static final int JSONEntryModePrice = 0x7f0700c2;
        public static final int JSONEntryModePublicTimestamp = 0x7f0700c3;
        public static final int JSONEntryModeCmd = 0x7f0700c4;
        public static final int JSONEntryModePic = 0x7f0700c5;
        public static final int JSONEntryModeChecked = 0x7f0700c6;
        public static final int JSONEntryModeShow = 0x7f0700c7;
        public static final int JSONEntryClickStartTime = 0x7f0700c8;
        public static final int JSONEntryClickStopTime = 0x7f0700c9;
        public static final int JSONEntryModeStrength = 0x7f0700ca;
        public static final int JSONEntryPosition = 0x7f0700cb;
        public static final int JSONEntryRetryNum = 0x7f0700cc;
        public static final int JSONEntryClickInfo = 0x7f0700cd;
        public static final int JSONEntryFormName = 0x7f0700ce;
        public static final int JSONEntryHttpResult = 0x7f0700cf;
        public static final int JSONEntryHttpStatusCode = 0x7f0700d0;
        public static final int JSONEntryHttpResultValue = 0x7f0700d1;
        public static final int JSONEntryUsername = 0x7f0700d2;
        public static final int JSONEntryUnionid = 0x7f0700d3;
        public static final int JSONEntryOpenid = 0x7f0700d4;
        public static final int JSONEntryUID = 0x7f0700d5;
        public static final int JSONEntryLoginStatus = 0x7f0700d6;
        public static final int JSONEntryPlayStatus = 0x7f0700d7;
        public static final int JSONEntryCheckPrivacyCode = 0x7f0700d8;
        public static final int JSONEntryPrivacyCode = 0x7f0700d9;
        public static final int JSONEntryModeList = 0x7f0700da;
        public static final int JSONEntryCookie = 0x7f0700db;
        public static final int JSONEntryCsrfToken = 0x7f0700dc;
        public static final int title_activity_info_post = 0x7f0700dd;
        public static final int yearAndMonth = 0x7f0700de;
        public static final int bleResponseFlag = 0x7f0700df;
        public static final int colon = 0x7f0700e0;
        public static final int HttpHeaderDate = 0x7f0700e1;
        public static final int HttpHeaderXDate = 0x7f0700e2;
        public static final int HttpHeaderAU = 0x7f0700e3;
        public static final int HttpHeaderContentLength = 0x7f0700e4;
        public static final int HttpHeaderContentType = 0x7f0700e5;
        public static final int HttpHeaderContentMD5 = 0x7f0700e6;
        public static final int HttpHeaderConnection = 0x7f0700e7;
        public static final int HttpHeaderClose = 0x7f0700e8;
        public static final int HttpHeaderAuPrefix = 0x7f0700e9;
        public static final int HttpVerbPost = 0x7f0700ea;
        public static final int HttpVerbGet = 0x7f0700eb;
        public static final int HttpHeaderValueContentType = 0x7f0700ec;
        public static final int HttpHeaderUserAgent = 0x7f0700ed;
        public static final int HttpUserAgentApp = 0x7f0700ee;
        public static final int ExtraUsername = 0x7f0700f0;
        public static final int ExtraPassword = 0x7f0700f1;
        public static final int ExtraNextActivity = 0x7f0700f3;
        public static final int ExtraVerifyCode = 0x7f0700f2;
        public static final int ExtraNextActivityFlag = 0x7f0700f4;
        public static final int ExtraButtonText = 0x7f0700f5;
        public static final int ExtraFinishDialog = 0x7f0700f6;
        public static final int ExtraSettingPrivacyCode = 0x7f0700f7;
        public static final int ExtraBackActivityName = 0x7f0700f8;
        public static final int URLPrefix = 0x7f0700f9;
        public static final int URLLogin = 0x7f0700fa;
        public static final int URLWXLogin = 0x7f0700fb;
        public static final int URLAuthRegist = 0x7f0700fc;
        public static final int URLAuthForget = 0x7f0700fd;
        public static final int URLRegister = 0x7f0700fe;
        public static final int URLForget = 0x7f0700ff;
        public static final int URLModeSelect = 0x7f070100;
        public static final int URLWriteInfo = 0x7f070101;
        public static final int URLGetUserInfo = 0x7f070102;
        public static final int URLUpdatePersonalInfoForm = 0x7f070103;
        public static final int URLGetUserStats = 0x7f070104;
        public static final int PatternYearMonth = 0x7f0700bd;
        public static final int TimeFlagLogin = 0x7f070107;
        public static final int TimeFlagLoginRecordLoginStatus = 0x7f070108;
        public static final int TimeFlagOnlySaveUserInfo = 0x7f070109;
        public static final int TimeFlagParseUserInfoResponse = 0x7f07010a;
        public static final int TimeFlagStartNextActivity = 0x7f07010b;
        public static final int TimeFlagGetUserInfo = 0x7f07010c;
        public static final int TimeFlagGetModeInfoBackground = 0x7f07010d;
        public static final int TimeFlagReceiveAndParseModeResponse = 0x7f07010e;
        public static final int UserAgreementContent = 0x7f07010f;
        public static final int imageViewContentDescribeModePic = 0x7f070110;

        public string()
        {
        }
    }


    public static final class style
    {

        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
        public static final int Theme = 0x7f080002;
        public static final int noAnimation = 0x7f080003;
        public static final int MenuTextStyle = 0x7f080004;

        public style()
        {
        }
    }


    public static final class styleable
    {

        public static final int CircularProgress[] = {
            0x7f010002
        };
        public static final int CircularProgress_borderWidth = 0;
        public static final int CircleImageView[] = {
            0x7f010000, 0x7f010001
        };
        public static final int CircleImageView_border_width = 0;
        public static final int CircleImageView_border_color = 1;


        public styleable()
        {
        }
    }


    public R()
    {
    }
}
