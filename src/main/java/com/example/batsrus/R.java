package com.example.batsrus;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int pengybat_icon_background = 2131165474;
        public static int pengybat_icon_foreground = 2131165475;
        public static int pengybat_mr_bat = 2131165476;

        private drawable() {
        }
    }

    public static final class id {
        public static int screen = 2131231118;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class color {
        public static int white = 2131035072;
        public static int black = 2131034145;

        private color() {
        }
    }

    public static final class plurals {
        public static int recordings_deleted = 2131623939;
        public static int delete_recordings_title = 2131623936;
        public static int pulse_count = 2131623938;
        public static int watch_minutes = 2131623940;

        private plurals() {
        }
    }

    public static final class string {
        public static int about_text = 2131689499;
        public static int about_versions = 2131689500;
        public static int adc = 2131689501;
        public static int analysing = 2131689502;
        public static int analysing_preview = 2131689503;
        public static int android_refused_delete = 2131689504;
        public static int app_name = 2131689506;
        public static int app_name_info = 2131689507;
        public static int audio_permission_needed = 2131689509;
        public static int auto = 2131689510;
        public static int back = 2131689511;
        public static int bat_train_format = 2131689512;
        public static int batmic_lost = 2131689513;
        public static int batmic_not_found = 2131689514;
        public static int batmic_unplugged = 2131689515;
        public static int bats = 2131689516;
        public static int battery_percent = 2131689517;
        public static int bright = 2131689529;
        public static int broadband_activity = 2131689530;
        public static int call_ms = 2131689531;
        public static int call_unknown = 2131689539;
        public static int cancel = 2131689540;
        public static int catalogue_status = 2131689541;
        public static int clip = 2131689546;
        public static int close = 2131689547;
        public static int common_pip_format = 2131689548;
        public static int common_throttled = 2131689549;
        public static int compare = 2131689550;
        public static int compare_recordings = 2131689551;
        public static int continue_label = 2131689552;
        public static int could_not_analyse = 2131689553;
        public static int could_not_import_wav = 2131689554;
        public static int could_not_read_recording = 2131689555;
        public static int could_not_scan_recordings = 2131689556;
        public static int delete = 2131689557;
        public static int delete_all = 2131689558;
        public static int delete_all_dubious_message = 2131689559;
        public static int delete_all_dubious_title = 2131689560;
        public static int delete_cancelled = 2131689561;
        public static int delete_dubious_message = 2131689562;
        public static int delete_imported_message = 2131689563;
        public static int delete_partial = 2131689564;
        public static int delete_request_failed = 2131689565;
        public static int delete_selected_message = 2131689566;
        public static int delete_separately = 2131689567;
        public static int deleting = 2131689568;
        public static int demo = 2131689569;
        public static int demo_bat_format = 2131689570;
        public static int demo_event_location = 2131689571;
        public static int demo_failed = 2131689572;
        public static int demo_failed_short = 2131689573;
        public static int demo_incomplete = 2131689574;
        public static int demo_label = 2131689575;
        public static int demo_playing = 2131689576;
        public static int demo_running = 2131689577;
        public static int demo_status = 2131689578;
        public static int demo_title_format = 2131689579;
        public static int deselect_all = 2131689580;
        public static int detail_line = 2131689581;
        public static int detail_unknown = 2131689582;
        public static int detection_muted = 2131689583;
        public static int detector_starting = 2131689584;
        public static int dim = 2131689585;
        public static int direct_status = 2131689586;
        public static int dismiss = 2131689587;
        public static int dry = 2131689588;
        public static int dubious = 2131689589;
        public static int dubious_count = 2131689590;
        public static int dubious_explanation = 2131689591;
        public static int dubious_title = 2131689592;
        public static int environment_format = 2131689593;
        public static int ep0_gain_failed = 2131689594;
        public static int ep0_setting_failed = 2131689595;
        public static int feeding_buzz_possible = 2131689601;
        public static int field = 2131689602;
        public static int fit = 2131689603;
        public static int fit_zoom = 2131689604;
        public static int frequency_khz_1dp = 2131689605;
        public static int full_band_caution = 2131689606;
        public static int gain_format = 2131689607;
        public static int gain_unknown = 2131689608;
        public static int gps_format = 2131689609;
        public static int het_off = 2131689610;
        public static int het_on = 2131689611;
        public static int het_unknown = 2131689612;
        public static int horseshoe_format = 2131689614;
        public static int import_failed = 2131689616;
        public static int import_wav = 2131689617;
        public static int imported = 2131689618;
        public static int importing_wav = 2131689619;
        public static int impulse_ignored = 2131689620;
        public static int interval_ms = 2131689621;
        public static int interval_unknown = 2131689622;
        public static int large_bat_possible = 2131689624;
        public static int last_event_armed = 2131689625;
        public static int last_event_complete = 2131689626;
        public static int last_event_recording = 2131689627;
        public static int last_event_save_failed = 2131689628;
        public static int last_x16 = 2131689629;
        public static int learning_background = 2131689630;
        public static int library = 2131689631;
        public static int listen_only = 2131689632;
        public static int listen_only_on = 2131689633;
        public static int listening_active = 2131689634;
        public static int listening_idle = 2131689635;
        public static int location_disclosure = 2131689636;
        public static int location_title = 2131689637;
        public static int manual = 2131689657;
        public static int manual_record = 2131689658;
        public static int manual_recording = 2131689659;
        public static int metric_line = 2131689687;
        public static int mic_not_connected = 2131689688;
        public static int minus_1k = 2131689689;
        public static int mute_one_minute = 2131689762;
        public static int mute_seconds = 2131689763;
        public static int native_usb_failed = 2131689764;
        public static int no_audio_output = 2131689767;
        public static int no_bat_train = 2131689768;
        public static int not_now = 2131689769;
        public static int one_failed = 2131689770;
        public static int pause_div16 = 2131689776;
        public static int pause_het = 2131689777;
        public static int permission_denied_old_wavs = 2131689778;
        public static int permission_rationale = 2131689779;
        public static int phone_check_absent = 2131689780;
        public static int phone_check_basic = 2131689781;
        public static int phone_check_cancelled = 2131689782;
        public static int phone_check_capture_rate = 2131689783;
        public static int phone_check_errors = 2131689784;
        public static int phone_check_explanation = 2131689785;
        public static int phone_check_insufficient = 2131689786;
        public static int phone_check_no_data = 2131689787;
        public static int phone_check_passed = 2131689788;
        public static int phone_check_preparing = 2131689789;
        public static int phone_check_restore_failed = 2131689790;
        public static int phone_check_run = 2131689791;
        public static int phone_check_running = 2131689792;
        public static int phone_check_start_failed = 2131689793;
        public static int phone_check_statistics = 2131689794;
        public static int phone_check_stop = 2131689795;
        public static int phone_check_stream_stopped = 2131689796;
        public static int phone_check_supported = 2131689797;
        public static int phone_check_test_mode = 2131689798;
        public static int phone_check_title = 2131689799;
        public static int play_div16 = 2131689800;
        public static int play_het = 2131689801;
        public static int play_x1 = 2131689802;
        public static int playback_failed = 2131689803;
        public static int playback_reset = 2131689804;
        public static int playback_x16 = 2131689805;
        public static int playing_div16 = 2131689806;
        public static int playing_het = 2131689807;
        public static int playing_x1 = 2131689808;
        public static int playing_x16 = 2131689809;
        public static int plus_1k = 2131689810;
        public static int privacy_policy = 2131689811;
        public static int privacy_policy_url = 2131689812;
        public static int pulse_count_detector = 2131689813;
        public static int pulse_count_unknown = 2131689814;
        public static int pulse_interval_detector = 2131689815;
        public static int rain = 2131689816;
        public static int record_audio_permission_denied = 2131689817;
        public static int record_audio_permission_message = 2131689818;
        public static int record_audio_permission_title = 2131689819;
        public static int recording = 2131689820;
        public static int recording_detail_title = 2131689821;
        public static int recording_list_title = 2131689822;
        public static int recording_number = 2131689823;
        public static int recordings_title = 2131689824;
        public static int restore = 2131689825;
        public static int restored_count = 2131689826;
        public static int restoring = 2131689827;
        public static int save = 2131689828;
        public static int scan_failed = 2131689829;
        public static int scanning = 2131689830;
        public static int select = 2131689835;
        public static int select_all = 2131689836;
        public static int selected_count = 2131689837;
        public static int size_mb = 2131689840;
        public static int snapshot = 2131689841;
        public static int snapshot_failed = 2131689842;
        public static int snapshot_saved = 2131689843;
        public static int state_bat_prefix = 2131689844;
        public static int state_common_pip_prefix = 2131689845;
        public static int state_demo_bat_prefix = 2131689846;
        public static int state_demo_prefix = 2131689847;
        public static int state_horseshoe_prefix = 2131689848;
        public static int state_ignored_token = 2131689849;
        public static int state_large_prefix = 2131689850;
        public static int state_learning_prefix = 2131689851;
        public static int state_listening_token = 2131689852;
        public static int state_playback_prefix = 2131689853;
        public static int state_pulse_prefix = 2131689854;
        public static int state_throttled_prefix = 2131689855;
        public static int step = 2131689857;
        public static int stop_div16 = 2131689858;
        public static int suggestion_barbastelle = 2131689859;
        public static int suggestion_common = 2131689860;
        public static int suggestion_high_frequency = 2131689861;
        public static int suggestion_horseshoe = 2131689862;
        public static int suggestion_large = 2131689863;
        public static int suggestion_nathusius = 2131689864;
        public static int suggestion_open_air = 2131689865;
        public static int suggestion_soprano = 2131689866;
        public static int suggestion_uncertain = 2131689867;
        public static int unknown_error = 2131689868;
        public static int usb_alt_setting_failed = 2131689869;
        public static int usb_audio_starting = 2131689870;
        public static int usb_claim_failed = 2131689871;
        public static int usb_could_not_open = 2131689872;
        public static int usb_failure = 2131689873;
        public static int usb_no_audio_endpoint = 2131689874;
        public static int usb_permission_denied = 2131689875;
        public static int usb_permission_required = 2131689876;
        public static int usb_rate_unsupported = 2131689877;
        public static int usb_stream_error = 2131689878;
        public static int usb_stream_stopped = 2131689879;
        public static int version_unavailable = 2131689880;
        public static int waiting_for_android = 2131689881;
        public static int watch = 2131689882;
        public static int watch_active = 2131689883;
        public static int watch_active_spoken = 2131689884;
        public static int watch_bat_audio_explanation = 2131689885;
        public static int watch_headphones_only = 2131689886;
        public static int watch_headset_disconnected = 2131689887;
        public static int watch_heartbeat_interval = 2131689888;
        public static int watch_needs_headset = 2131689889;
        public static int watch_on = 2131689890;
        public static int watch_popup_10_seconds = 2131689891;
        public static int watch_popup_30_seconds = 2131689892;
        public static int watch_popup_60_seconds = 2131689893;
        public static int watch_popup_bat_detected = 2131689894;
        public static int watch_popup_caution = 2131689895;
        public static int watch_popup_forever = 2131689896;
        public static int watch_popup_frequency_saved = 2131689897;
        public static int watch_popup_new_bat = 2131689898;
        public static int watch_popup_no_train_detail = 2131689899;
        public static int watch_popup_show_for = 2131689900;
        public static int watch_popup_undim = 2131689901;
        public static int watch_settings = 2131689902;
        public static int watch_settings_saved = 2131689903;
        public static int watch_speak_heartbeat = 2131689904;
        public static int watch_volume_format = 2131689905;
        public static int wav_imported = 2131689906;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_BatsRUs = 2131755096;
        public static int Theme_PengyBAT = 2131755857;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int device_filter = 2131886082;
        public static int locales_config = 2131886083;

        private xml() {
        }
    }
}
