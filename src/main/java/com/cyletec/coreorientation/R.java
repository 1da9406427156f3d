package com.cyletec.coreorientation;

public final class R {
    private R() {}

    public static final class array {
        public static final int languages = 2130903040;
        public static final int tolerances = 2130903041;

        private array() {}
    }

    public static final class attr {
        public static final int metaButtonBarButtonStyle = 2130969324;
        public static final int metaButtonBarStyle = 2130969325;

        private attr() {}
    }

    public static final class color {
        public static final int black_overlay = 2131099681;
        public static final int colorAccent = 2131099696;
        public static final int colorBlack = 2131099697;
        public static final int colorCaution = 2131099698;
        public static final int colorDark = 2131099699;
        public static final int colorLight = 2131099700;
        public static final int colorMidGrey = 2131099701;
        public static final int colorPass = 2131099702;
        public static final int colorPrimary = 2131099703;
        public static final int colorPrimaryDark = 2131099704;
        public static final int colorWhite = 2131099705;

        private color() {}
    }

    public static final class dimen {
        public static final int border_width = 2131165266;
        public static final int corner_radius = 2131165278;
        public static final int edge_padding = 2131165330;
        public static final int element_padding = 2131165331;
        public static final int textSize_large = 2131165987;
        public static final int textSize_mid = 2131165988;
        public static final int textSize_small = 2131165989;
        public static final int textSize_tiny = 2131165990;
        public static final int text_margin = 2131165991;

        private dimen() {}
    }

    public static final class drawable {
        public static final int axis = 2131230842;
        public static final int battery_empty = 2131230843;
        public static final int battery_full = 2131230844;
        public static final int battery_low = 2131230845;
        public static final int battery_mid = 2131230846;
        public static final int break_good = 2131230847;
        public static final int break_wait = 2131230848;
        public static final int champ_ori = 2131230857;
        public static final int circle_caution = 2131230858;
        public static final int circle_error = 2131230859;
        public static final int circle_pass = 2131230860;
        public static final int circle_view = 2131230861;
        public static final int clear = 2131230862;
        public static final int communicating = 2131230882;
        public static final int core_bad = 2131230883;
        public static final int core_good = 2131230884;
        public static final int do_break = 2131230890;
        public static final int do_pull = 2131230891;
        public static final int ic_launcher_background = 2131230904;
        public static final int ic_launcher_foreground = 2131230905;
        public static final int logo = 2131230915;
        public static final int no_break = 2131230975;
        public static final int no_pull = 2131230976;
        public static final int plus = 2131230990;
        public static final int pointer_bad = 2131230991;
        public static final int pointer_good = 2131230992;
        public static final int rect_button = 2131230993;
        public static final int rect_caution = 2131230994;
        public static final int rect_empty = 2131230995;
        public static final int rect_error = 2131230996;
        public static final int rect_pass = 2131230997;
        public static final int red_highlight = 2131230998;
        public static final int test_grid = 2131230999;
        public static final int wake = 2131231003;
        public static final int wellforce = 2131231004;

        private drawable() {}
    }

    public static final class id {
        public static final int accel_status = 2131296270;
        public static final int align_button = 2131296329;
        public static final int align_panel = 2131296330;
        public static final int arm_battery_image = 2131296337;
        public static final int arm_button = 2131296338;
        public static final int arm_delete_button = 2131296339;
        public static final int arm_panel = 2131296340;
        public static final int arm_time_text = 2131296341;
        public static final int armed_description = 2131296342;
        public static final int armed_title_text = 2131296343;
        public static final int armed_tool_text = 2131296344;
        public static final int audit_button = 2131296347;
        public static final int battery_image = 2131296354;
        public static final int battery_textview = 2131296355;
        public static final int break_image = 2131296361;
        public static final int break_text = 2131296362;
        public static final int cancel_button = 2131296365;
        public static final int communicate_image = 2131296382;
        public static final int confirm_break_button = 2131296384;
        public static final int confirm_button = 2131296385;
        public static final int confirmation_panel = 2131296386;
        public static final int content_text = 2131296390;
        public static final int depth_input = 2131296406;
        public static final int device_textview = 2131296412;
        public static final int dip_textview = 2131296415;
        public static final int exit_button = 2131296443;
        public static final int finish_button = 2131296451;
        public static final int fullscreen_content = 2131296462;
        public static final int fullscreen_content_controls = 2131296463;
        public static final int image_core = 2131296485;
        public static final int language_spinner = 2131296495;
        public static final int list_card = 2131296505;
        public static final int list_date = 2131296506;
        public static final int list_name = 2131296508;
        public static final int list_passfail = 2131296509;
        public static final int list_serial = 2131296510;
        public static final int list_signal = 2131296511;
        public static final int list_time_since_seen = 2131296512;
        public static final int list_visible_tools = 2131296513;
        public static final int location_input = 2131296514;
        public static final int lower_ribbon_icon = 2131296515;
        public static final int main_content = 2131296517;
        public static final int main_icon = 2131296518;
        public static final int mark_battery_image = 2131296519;
        public static final int mark_button = 2131296520;
        public static final int mark_delete_button = 2131296521;
        public static final int mark_time_text = 2131296522;
        public static final int marked_description = 2131296523;
        public static final int marked_title_text = 2131296524;
        public static final int marked_tool_text = 2131296525;
        public static final int no_reports_textView = 2131296594;
        public static final int operator_input = 2131296616;
        public static final int pointer_image = 2131296631;
        public static final int progress_view = 2131296637;
        public static final int pumps_off_button = 2131296638;
        public static final int qa_layout = 2131296639;
        public static final int qapass_textview = 2131296640;
        public static final int qasummary_textview = 2131296641;
        public static final int record_listView = 2131296644;
        public static final int roll_textview = 2131296652;
        public static final int save_button = 2131296655;
        public static final int serial_textview = 2131296679;
        public static final int setup_button = 2131296680;
        public static final int slider_pullback_threshold = 2131296688;
        public static final int slider_quiet_threshold = 2131296689;
        public static final int slider_quiet_time = 2131296690;
        public static final int start_button = 2131296710;
        public static final int sync_button = 2131296718;
        public static final int test_button = 2131296733;
        public static final int text_pullback_threshold = 2131296744;
        public static final int text_quiet_threshold = 2131296745;
        public static final int text_quiet_time = 2131296746;
        public static final int timer_layout = 2131296754;
        public static final int title_text = 2131296758;
        public static final int token_input = 2131296760;
        public static final int tolerance_spinner = 2131296761;
        public static final int triggers_button = 2131296776;
        public static final int upload_button = 2131296781;

        private id() {}
    }

    public static final class integer {
        public static final int app_exit = 2131361795;
        public static final int app_failure = 2131361796;
        public static final int app_hide = 2131361797;
        public static final int app_home = 2131361798;
        public static final int app_negative = 2131361799;
        public static final int app_positive = 2131361800;
        public static final int app_refresh = 2131361801;
        public static final int bt_connected = 2131361803;
        public static final int dialog_negative = 2131361808;
        public static final int dialog_positive = 2131361809;
        public static final int home_audit = 2131361812;
        public static final int home_setup = 2131361813;
        public static final int home_start = 2131361814;
        public static final int home_sync = 2131361815;
        public static final int home_test = 2131361816;
        public static final int run_align = 2131361874;
        public static final int run_arm = 2131361875;
        public static final int run_mark = 2131361876;

        private integer() {}
    }

    public static final class layout {
        public static final int activity_main = 2131492892;
        public static final int audit_list_item = 2131492893;
        public static final int device_list_item = 2131492910;
        public static final int dialog_triggers = 2131492911;
        public static final int fragment_align_page = 2131492912;
        public static final int fragment_audit_page = 2131492913;
        public static final int fragment_communicate_page = 2131492914;
        public static final int fragment_dialog_page = 2131492915;
        public static final int fragment_discovery_page = 2131492916;
        public static final int fragment_do_break_page = 2131492917;
        public static final int fragment_home_page = 2131492918;
        public static final int fragment_mark_page = 2131492919;
        public static final int fragment_run_page = 2131492920;
        public static final int fragment_setup_page = 2131492921;
        public static final int fragment_test_page = 2131492922;
        public static final int spinner_dropdown = 2131492994;
        public static final int spinner_item = 2131492995;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_foreground = 2131623937;
        public static final int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static final int advanced = 2131755035;
        public static final int align = 2131755036;
        public static final int app_name = 2131755038;
        public static final int arm_new_tool = 2131755040;
        public static final int armed = 2131755041;
        public static final int arming_tool = 2131755042;
        public static final int battery_empty_warning = 2131755043;
        public static final int battery_low_warning = 2131755044;
        public static final int cancel = 2131755058;
        public static final int checking_version = 2131755062;
        public static final int command_failed = 2131755064;
        public static final int core_marked = 2131755083;
        public static final int days_remaining = 2131755084;
        public static final int dip = 2131755085;
        public static final int disarming_tool = 2131755086;
        public static final int discovery_failed = 2131755087;
        public static final int do_break = 2131755088;
        public static final int do_pull = 2131755089;
        public static final int downloading_survey = 2131755090;
        public static final int exit = 2131755093;
        public static final int failed_to_connect = 2131755097;
        public static final int failed_to_discover = 2131755098;
        public static final int failure = 2131755099;
        public static final int failure_simulated = 2131755100;
        public static final int finish = 2131755101;
        public static final int getting_battery = 2131755102;
        public static final int gps_network_not_enabled = 2131755103;
        public static final int language = 2131755107;
        public static final int mark = 2131755124;
        public static final int mark_style = 2131755125;
        public static final int marked = 2131755126;
        public static final int no = 2131755211;
        public static final int no_auth = 2131755212;
        public static final int no_break = 2131755213;
        public static final int no_connection = 2131755214;
        public static final int no_pull = 2131755215;
        public static final int no_reports_found = 2131755216;
        public static final int ok = 2131755217;
        public static final int project_arm_another = 2131755223;
        public static final int project_delete_armed = 2131755224;
        public static final int project_delete_marked = 2131755225;
        public static final int pullback_threshold = 2131755226;
        public static final int pumps_off = 2131755227;
        public static final int quiet_threshold = 2131755228;
        public static final int quiet_time = 2131755229;
        public static final int reading_config = 2131755230;
        public static final int ready_to_arm = 2131755231;
        public static final int ready_to_mark = 2131755232;
        public static final int report_uploaded = 2131755233;
        public static final int reports = 2131755234;
        public static final int resume = 2131755235;
        public static final int save = 2131755236;
        public static final int send_report = 2131755241;
        public static final int server_error = 2131755242;
        public static final int service_discovery_failure = 2131755243;
        public static final int setup = 2131755244;
        public static final int start = 2131755247;
        public static final int sync_message = 2131755249;
        public static final int sync_title = 2131755250;
        public static final int test = 2131755251;
        public static final int token = 2131755252;
        public static final int tolerance = 2131755253;
        public static final int tool = 2131755254;
        public static final int triggers = 2131755255;
        public static final int version = 2131755256;
        public static final int warning = 2131755257;
        public static final int yes = 2131755258;

        private string() {}
    }

    public static final class style {
        public static final int AlertDialogTheme = 2131820546;
        public static final int AppTheme = 2131820556;
        public static final int ButtonStyle = 2131820833;
        public static final int ExpandedButton = 2131820837;
        public static final int FullscreenActionBarStyle = 2131820838;
        public static final int FullscreenTheme = 2131820839;
        public static final int TextViewStyle = 2131821078;

        private style() {}
    }

    public static final class styleable {
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 1;
        public static final int[] ButtonBarContainerTheme = {2130969324, 2130969325};

        private styleable() {}
    }
}
