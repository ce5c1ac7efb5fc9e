package us.cylarex.plucker;

public final class R {

    private R() {}

    public static final class color {
        public static int bg_button = 2131034145;
        public static int bg_dark = 2131034146;
        public static int bg_widget = 2131034147;
        public static int fg_accent = 2131034206;
        public static int fg_text = 2131034207;
        public static int hint_text = 2131034212;
        public static int status_err = 2131034880;
        public static int status_ok = 2131034881;
        public static int status_warn = 2131034882;
        public static int verdict_good = 2131034891;
        public static int verdict_pull = 2131034892;
        public static int verdict_sleeping = 2131034893;
        public static int verdict_warn = 2131034894;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int ic_notification = 2131165338;
        public static int verdict_circle = 2131165415;

        private drawable() {}
    }

    public static final class id {
        public static int btnCfg = 2131230808;
        public static int btnClear = 2131230809;
        public static int btnCopy = 2131230810;
        public static int btnDiag = 2131230811;
        public static int btnResetDefaults = 2131230812;
        public static int editChipTemp = 2131230873;
        public static int editDeadBoards = 2131230874;
        public static int editHashratePct = 2131230875;
        public static int editReportTemp = 2131230876;
        public static int lblFw = 2131230933;
        public static int lblIp = 2131230934;
        public static int lblMac = 2131230935;
        public static int lblVersion = 2131230936;
        public static int reportScroll = 2131231056;
        public static int reportText = 2131231057;
        public static int spinDeadFan = 2131231102;
        public static int spinSleeping = 2131231103;
        public static int statusLabel = 2131231119;
        public static int verdictCircle = 2131231175;
        public static int verdictLabel = 2131231176;
        public static int verdictReasons = 2131231177;
        public static int verdictView = 2131231178;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int btn_back = 2131689508;
        public static int btn_cfg = 2131689509;
        public static int btn_diag = 2131689510;
        public static int clear_report = 2131689521;
        public static int copy_report = 2131689523;
        public static int detected_scanning = 2131689524;
        public static int listening = 2131689533;
        public static int notification_channel_description = 2131689634;
        public static int notification_channel_name = 2131689635;
        public static int notification_text = 2131689636;
        public static int report_ready = 2131689642;
        public static int setting_chip_temp_desc = 2131689647;
        public static int setting_chip_temp_label = 2131689648;
        public static int setting_dead_boards_desc = 2131689649;
        public static int setting_dead_boards_label = 2131689650;
        public static int setting_dead_fan_desc = 2131689651;
        public static int setting_dead_fan_label = 2131689652;
        public static int setting_hashrate_desc = 2131689653;
        public static int setting_hashrate_label = 2131689654;
        public static int setting_report_temp_desc = 2131689655;
        public static int setting_report_temp_label = 2131689656;
        public static int setting_sleeping_desc = 2131689657;
        public static int setting_sleeping_label = 2131689658;
        public static int settings_reset = 2131689659;
        public static int settings_title = 2131689660;
        public static int update_available_message = 2131689664;
        public static int update_available_title = 2131689665;
        public static int update_no = 2131689666;
        public static int update_yes = 2131689667;
        public static int verdict_good = 2131689668;
        public static int verdict_pull = 2131689669;
        public static int verdict_sleeping = 2131689670;
        public static int verdict_warn = 2131689671;

        private string() {}
    }

    public static final class style {
        public static int Theme_Plucker = 2131755633;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;

        private xml() {}
    }
}
