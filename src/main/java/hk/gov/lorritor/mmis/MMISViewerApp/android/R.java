package hk.gov.lorritor.mmis.MMISViewerApp.android;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int opaque_blue = 2131361792;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
    }

    public static final class drawable {
        public static final int air_72px_mobile_eula = 2130837504;
        public static final int back_bar = 2130837505;
        public static final int banner = 2130837506;
        public static final int bookmark = 2130837507;
        public static final int bookmark_sel = 2130837508;
        public static final int btn_blank_shelf = 2130837509;
        public static final int btn_bookmark_state_list = 2130837510;
        public static final int btn_download_state_list = 2130837511;
        public static final int btn_download_state_list_sm = 2130837512;
        public static final int btn_edit_shelf = 2130837513;
        public static final int btn_fav_state_list = 2130837514;
        public static final int btn_share_state_list = 2130837515;
        public static final int category = 2130837516;
        public static final int category_bg = 2130837517;
        public static final int content_thumbnail2 = 2130837518;
        public static final int download_base = 2130837519;
        public static final int download_base_sm = 2130837520;
        public static final int download_selected = 2130837521;
        public static final int download_selected_sm = 2130837522;
        public static final int fav_base = 2130837523;
        public static final int fav_sel = 2130837524;
        public static final int header = 2130837525;
        public static final int home = 2130837526;
        public static final int ic_action_search = 2130837527;
        public static final int ic_archivalimage = 2130837528;
        public static final int ic_bluray = 2130837529;
        public static final int ic_cd = 2130837530;
        public static final int ic_digitalaudio = 2130837531;
        public static final int ic_digitalvideo = 2130837532;
        public static final int ic_ebook = 2130837533;
        public static final int ic_eresource = 2130837534;
        public static final int ic_image = 2130837535;
        public static final int ic_inv_archivalimage = 2130837536;
        public static final int ic_inv_bluray = 2130837537;
        public static final int ic_inv_cd = 2130837538;
        public static final int ic_inv_digitalaudio = 2130837539;
        public static final int ic_inv_digitalvideo = 2130837540;
        public static final int ic_inv_ebook = 2130837541;
        public static final int ic_inv_eresource = 2130837542;
        public static final int ic_inv_image = 2130837543;
        public static final int ic_inv_map = 2130837544;
        public static final int ic_inv_newspaper = 2130837545;
        public static final int ic_inv_tape = 2130837546;
        public static final int ic_inv_turntable = 2130837547;
        public static final int ic_launcher = 2130837548;
        public static final int ic_map = 2130837549;
        public static final int ic_newspaper = 2130837550;
        public static final int ic_tape = 2130837551;
        public static final int ic_turntable = 2130837552;
        public static final int ic_video = 2130837553;
        public static final int icon = 2130837554;
        public static final int launch_en = 2130837555;
        public static final int launch_sc = 2130837556;
        public static final int launch_tc = 2130837557;
        public static final int main_menu_bg_chi = 2130837558;
        public static final int main_menu_item = 2130837559;
        public static final int main_menu_title_img = 2130837560;
        public static final int main_menu_ttl_img_sc = 2130837561;
        public static final int main_menu_ttl_img_tc = 2130837562;
        public static final int mmis = 2130837563;
        public static final int more = 2130837564;
        public static final int more_submenu = 2130837565;
        public static final int mp_warning_32x32_n = 2130837566;
        public static final int my_shelf = 2130837567;
        public static final int ouya_icon = 2130837568;
        public static final int play_arrow = 2130837569;
        public static final int remove = 2130837570;
        public static final int search = 2130837571;
        public static final int search_bar = 2130837572;
        public static final int search_bar_only = 2130837573;
        public static final int share = 2130837574;
        public static final int share_sel = 2130837575;
        public static final int shelf_delete = 2130837576;
        public static final int splash = 2130837577;
    }

    public static final class id {
        public static final int CertificateDetails = 2131492967;
        public static final int Footer = 2131492966;
        public static final int Header = 2131492960;
        public static final int Line1 = 2131492965;
        public static final int Line2 = 2131492968;
        public static final int NegativeButton = 2131492971;
        public static final int NeutralButton = 2131492970;
        public static final int PositiveButton = 2131492972;
        public static final int ROW1 = 2131492961;
        public static final int ROW2 = 2131492963;
        public static final int ServerName = 2131492964;
        public static final int TrustQuestion = 2131492969;
        public static final int WarningImage = 2131492962;
        public static final int about_back_bar = 2131492924;
        public static final int about_bar_text = 2131492925;
        public static final int access_back_bar = 2131492927;
        public static final int access_bar_text = 2131492928;
        public static final int adview = 2131492865;
        public static final int button_cancel = 2131492935;
        public static final int button_ok = 2131492934;
        public static final int contact_back_bar = 2131492866;
        public static final int contact_bar_text = 2131492867;
        public static final int empty = 2131492903;
        public static final int feedback_btm = 2131492876;
        public static final int feedback_btm2 = 2131492878;
        public static final int feedback_btn = 2131492877;
        public static final int feedback_email = 2131492872;
        public static final int feedback_email_fld = 2131492873;
        public static final int feedback_header = 2131492869;
        public static final int feedback_name = 2131492870;
        public static final int feedback_name_fld = 2131492871;
        public static final int feedback_txt = 2131492874;
        public static final int feedback_txt_fld = 2131492875;
        public static final int file_save_button = 2131492900;
        public static final int file_save_label = 2131492899;
        public static final int file_save_name = 2131492901;
        public static final int file_save_panel = 2131492898;
        public static final int filecheck = 2131492884;
        public static final int filename = 2131492882;
        public static final int filepath = 2131492883;
        public static final int hd_bar_text = 2131492886;
        public static final int hd_bar_title = 2131492885;
        public static final int hd_listview = 2131492887;
        public static final int hg_cat_background = 2131492889;
        public static final int hg_grid_view = 2131492892;
        public static final int hg_textDisplay = 2131492891;
        public static final int hg_textDisplayPre = 2131492890;
        public static final int hg_thumbnail = 2131492888;
        public static final int imageView1 = 2131492879;
        public static final int image_tab1 = 2131492910;
        public static final int image_tab2 = 2131492913;
        public static final int image_tab3 = 2131492919;
        public static final int image_tab4 = 2131492922;
        public static final int image_tab5 = 2131492916;
        public static final int imv_main_menu_title = 2131492906;
        public static final int inline_web_view = 2131492893;
        public static final int lang_back_bar = 2131492895;
        public static final int lang_bar_text = 2131492896;
        public static final int lang_list_text = 2131492894;
        public static final int lang_listview = 2131492897;
        public static final int list = 2131492902;
        public static final int main_frame = 2131492907;
        public static final int main_menu_app_link = 2131492904;
        public static final int main_menu_site_link = 2131492905;
        public static final int menu_tab1 = 2131492909;
        public static final int menu_tab2 = 2131492912;
        public static final int menu_tab3 = 2131492918;
        public static final int menu_tab4 = 2131492921;
        public static final int menu_tab5 = 2131492915;
        public static final int menu_tab_text1 = 2131492911;
        public static final int menu_tab_text2 = 2131492914;
        public static final int menu_tab_text3 = 2131492920;
        public static final int menu_tab_text4 = 2131492923;
        public static final int menu_tab_text5 = 2131492917;
        public static final int more_about_rl = 2131492931;
        public static final int more_about_web_view = 2131492926;
        public static final int more_access_rl = 2131492932;
        public static final int more_access_web_view = 2131492929;
        public static final int more_contact_email_bar = 2131492868;
        public static final int more_contact_rl = 2131492933;
        public static final int more_lang_rl = 2131492930;
        public static final int pager = 2131492864;
        public static final int search_button = 2131492938;
        public static final int search_listview = 2131492939;
        public static final int search_ll_searchbar = 2131492936;
        public static final int search_text = 2131492937;
        public static final int shelf_delete = 2131492953;
        public static final int shelf_grid_view = 2131492951;
        public static final int shelf_list_download = 2131492956;
        public static final int shelf_list_item_percent = 2131492957;
        public static final int shelf_list_item_type = 2131492954;
        public static final int shelf_list_item_type_text = 2131492955;
        public static final int shelf_list_thumb = 2131492952;
        public static final int shelf_list_title = 2131492958;
        public static final int splash_img_vw = 2131492959;
        public static final int sr_btn_download = 2131492948;
        public static final int sr_btn_favorite = 2131492950;
        public static final int sr_button_share = 2131492949;
        public static final int sr_download_percent_txt = 2131492947;
        public static final int sr_item_type = 2131492945;
        public static final int sr_item_type_text = 2131492946;
        public static final int sr_ll_text = 2131492942;
        public static final int sr_rl_thumb_text = 2131492940;
        public static final int sr_text_desc = 2131492944;
        public static final int sr_text_title = 2131492943;
        public static final int sr_thumb = 2131492941;
        public static final int tab_frame = 2131492908;
        public static final int ttlbar_btn_1 = 2131492881;
        public static final int ttlbar_txt_title = 2131492880;
    }

    public static final class layout {
        public static final int activity_main = 2130968576;
        public static final int activity_static_page = 2130968577;
        public static final int contact_screen = 2130968578;
        public static final int custom_titlebar = 2130968579;
        public static final int expandable_chooser_row = 2130968580;
        public static final int expandable_multiple_chooser_row = 2130968581;
        public static final int highlight_details = 2130968582;
        public static final int highlight_grid = 2130968583;
        public static final int highlight_grid_view = 2130968584;
        public static final int inline_webview_screen = 2130968585;
        public static final int language_list_item = 2130968586;
        public static final int language_screen = 2130968587;
        public static final int main = 2130968588;
        public static final int main_menu = 2130968589;
        public static final int mmis_main = 2130968590;
        public static final int mmis_tabs = 2130968591;
        public static final int more_about_web_screen = 2130968592;
        public static final int more_access_web_screen = 2130968593;
        public static final int more_screen = 2130968594;
        public static final int multiple_file_selection_panel = 2130968595;
        public static final int search_list = 2130968596;
        public static final int search_result_item = 2130968597;
        public static final int shelf_grid_view = 2130968598;
        public static final int shelf_list_item = 2130968599;
        public static final int splash_screen = 2130968600;
        public static final int ssl_certificate_warning = 2130968601;
    }

    public static final class menu {
        public static final int main = 2131427328;
    }

    public static final class mipmap {
        public static final int icon = 2130903040;
    }

    public static final class raw {
        public static final int adobelogo = 2131099648;
        public static final int debugger = 2131099649;
        public static final int debuginfo = 2131099650;
        public static final int icon = 2131099651;
        public static final int mms_cfg = 2131099652;
        public static final int rgba8888 = 2131099653;
        public static final int ss_cfg = 2131099654;
        public static final int ss_sgn = 2131099655;
        public static final int startga = 2131099656;
    }

    public static final class string {
        public static final int IDA_APP_DEBUGGER_TIMEOUT_INFO = 2131230822;
        public static final int IDA_APP_UNABLE_LISTEN_ERROR = 2131230820;
        public static final int IDA_APP_WAITING_DEBUGGER_TITLE = 2131230819;
        public static final int IDA_APP_WAITING_DEBUGGER_WARNING = 2131230821;
        public static final int IDA_CERTIFICATE_DETAILS = 2131230818;
        public static final int IDA_CURL_INTERFACE_ALLSESS = 2131230812;
        public static final int IDA_CURL_INTERFACE_CERTIFICATE_DETAILS_TITLE = 2131230817;
        public static final int IDA_CURL_INTERFACE_CNAME_MSG = 2131230815;
        public static final int IDA_CURL_INTERFACE_NOSESS = 2131230809;
        public static final int IDA_CURL_INTERFACE_OK = 2131230810;
        public static final int IDA_CURL_INTERFACE_SERVER = 2131230813;
        public static final int IDA_CURL_INTERFACE_THISSESS = 2131230808;
        public static final int IDA_CURL_INTERFACE_TRUSTSER = 2131230814;
        public static final int IDA_CURL_INTERFACE_UNVERSER_2 = 2131230811;
        public static final int IDA_CURL_INTERFACE_VIEW_CERT = 2131230816;
        public static final int IDA_CURL_SSL_SECURITY_WARNING = 2131230807;
        public static final int action_settings = 2131230721;
        public static final int app_name = 2131230720;
        public static final int app_version = 2131230823;
        public static final int application_name = 2131230837;
        public static final int audio_files = 2131230795;
        public static final int blank = 2131230758;
        public static final int bookmark = 2131230750;
        public static final int btn_ct_done = 2131230729;
        public static final int btn_ct_edit = 2131230728;
        public static final int btn_next_lang = 2131230752;
        public static final int button_cancel = 2131230800;
        public static final int button_continue = 2131230801;
        public static final int button_exit = 2131230825;
        public static final int button_install = 2131230824;
        public static final int button_install_air_from_playstore = 2131230835;
        public static final int button_no = 2131230806;
        public static final int button_ok = 2131230799;
        public static final int button_yes = 2131230805;
        public static final int confirm_close = 2131230790;
        public static final int confirm_download_overlimit = 2131230789;
        public static final int confirm_view_overlimit = 2131230788;
        public static final int description = 2131230727;
        public static final int dialog_no = 2131230786;
        public static final int dialog_ok = 2131230787;
        public static final int dialog_progress_loading = 2131230784;
        public static final int dialog_progress_retrieving = 2131230783;
        public static final int dialog_title_error = 2131230781;
        public static final int dialog_title_info = 2131230782;
        public static final int dialog_title_warn = 2131230780;
        public static final int dialog_yes = 2131230785;
        public static final int download = 2131230749;
        public static final int empty_file_list = 2131230798;
        public static final int enquiry = 2131230755;
        public static final int err_access_conn_error = 2131230792;
        public static final int err_content_unavailable = 2131230793;
        public static final int err_search_conn_error = 2131230791;
        public static final int feedback_btn = 2131230763;
        public static final int feedback_email = 2131230761;
        public static final int feedback_header = 2131230759;
        public static final int feedback_name = 2131230760;
        public static final int feedback_notif = 2131230764;
        public static final int feedback_txt = 2131230762;
        public static final int file_download = 2131230803;
        public static final int file_save_as = 2131230802;
        public static final int file_upload = 2131230804;
        public static final int flash_browser_plugin = 2131230794;
        public static final int hkpl_email = 2131230756;
        public static final int ic_text_archivalimage = 2131230774;
        public static final int ic_text_archivalimage_full = 2131230775;
        public static final int ic_text_audio = 2131230766;
        public static final int ic_text_bluray = 2131230772;
        public static final int ic_text_cd = 2131230771;
        public static final int ic_text_ebook = 2131230765;
        public static final int ic_text_eresource = 2131230777;
        public static final int ic_text_image = 2131230768;
        public static final int ic_text_map = 2131230773;
        public static final int ic_text_newspaper = 2131230776;
        public static final int ic_text_tape = 2131230769;
        public static final int ic_text_turntable = 2131230770;
        public static final int ic_text_video = 2131230767;
        public static final int image_files = 2131230796;
        public static final int lang_text_chi_simpl = 2131230747;
        public static final int lang_text_chi_trad = 2131230746;
        public static final int lang_text_eng = 2131230745;
        public static final int menu_app_link = 2131230739;
        public static final int menu_site_link = 2131230740;
        public static final int more_about_link = 2131230742;
        public static final int more_access_link = 2131230743;
        public static final int more_contact_link = 2131230744;
        public static final int more_lang_link = 2131230741;
        public static final int notif_dl_completed = 2131230778;
        public static final int notif_dl_failed = 2131230779;
        public static final int remove_shelf = 2131230751;
        public static final int search = 2131230757;
        public static final int search_hint_text = 2131230754;
        public static final int share = 2131230748;
        public static final int tab_text1 = 2131230730;
        public static final int tab_text2 = 2131230731;
        public static final int tab_text3 = 2131230733;
        public static final int tab_text4 = 2131230734;
        public static final int tab_text5 = 2131230732;
        public static final int text_air_missing_header = 2131230833;
        public static final int text_air_missing_text = 2131230834;
        public static final int text_back_topics = 2131230753;
        public static final int text_dont_show_again = 2131230836;
        public static final int text_gamepreview_loading = 2131230830;
        public static final int text_gamepreview_loading_error = 2131230831;
        public static final int text_install_gamepreview_app = 2131230832;
        public static final int text_install_runtime = 2131230828;
        public static final int text_runtime_on_external_storage = 2131230829;
        public static final int text_runtime_required = 2131230827;
        public static final int thumbnail = 2131230725;
        public static final int title = 2131230726;
        public static final int title_adobe_air = 2131230826;
        public static final int title_section1 = 2131230722;
        public static final int title_section2 = 2131230723;
        public static final int title_section3 = 2131230724;
        public static final int title_tab1 = 2131230735;
        public static final int title_tab2 = 2131230736;
        public static final int title_tab3 = 2131230737;
        public static final int title_tab4 = 2131230738;
        public static final int video_files = 2131230797;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
        public static final int MMISHighlightTextSize = 2131296259;
        public static final int MMISHighlightTextStyle = 2131296260;
        public static final int MMISThemeBackGroundColor = 2131296258;
        public static final int Theme_NoShadow = 2131296261;
    }

    public static final class xml {
        public static final int network_security_config = 2131034112;
        public static final int provider_paths = 2131034113;
    }
}
