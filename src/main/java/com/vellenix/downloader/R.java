package com.vellenix.downloader;

public final class R {

    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int btnClearCode = 2131230822;
        public static int btnClose = 2131230823;
        public static int btnDelete = 2131230824;
        public static int btnDownloadsGoHome = 2131230825;
        public static int btnGo = 2131230826;
        public static int btnHelpOpenPermissions = 2131230827;
        public static int btnInstall = 2131230828;
        public static int btnNavDownloads = 2131230829;
        public static int btnNavHelp = 2131230830;
        public static int btnNavHome = 2131230831;

        public static int dialogIcon = 2131230881;
        public static int dialogMeta = 2131230882;
        public static int dialogName = 2131230883;
        public static int dialogPercent = 2131230884;
        public static int dialogProgress = 2131230885;
        public static int dialogStatus = 2131230886;
        public static int downloadsEmptyState = 2131230895;
        public static int downloadsListContainer = 2131230896;
        public static int imgLogo = 2131230964;
        public static int inputCode = 2131230969;
        public static int protectedCreditHost = 2131231105;
        public static int screenDownloads = 2131231123;
        public static int screenHelp = 2131231124;
        public static int screenHome = 2131231125;
        public static int txtApiStatus = 2131231235;
        public static int txtAppName = 2131231236;
        public static int txtWelcome = 2131231237;
    }

    public static final class drawable {
        private drawable() {
        }
        public static int bg_content_card_pro= 2131165310;
        public static int app_logo = 2131165303;

        public static int bg_button = 2131165306;
        public static int bg_card = 2131165307;
        public static int bg_clear_button = 2131165308;
        public static int bg_code_input_pro = 2131165309;
        public static int bg_danger_button_pro = 2131165311;
        public static int bg_dialog_pro = 2131165312;
        public static int bg_download_button_pro = 2131165313;

        public static int bg_download_item_card = 2131165314;
        public static int bg_empty_state_card = 2131165315;
        public static int bg_footer_line = 2131165316;
        public static int bg_header_icon = 2131165317;
        public static int bg_helper_chip = 2131165318;
        public static int bg_icon_tile = 2131165319;
        public static int bg_info_panel_pro = 2131165320;
        public static int bg_input = 2131165321;

        public static int bg_main_pro = 2131165322;
        public static int bg_main_wave = 2131165323;
        public static int bg_mobile_nav = 2131165324;
        public static int bg_nav_item_pro = 2131165325;
        public static int bg_progress = 2131165326;
        public static int bg_secondary_button_pro = 2131165327;

        public static int bg_sidebar = 2131165328;
        public static int bg_sidebar_item = 2131165329;
        public static int bg_sidebar_pro = 2131165330;

        public static int bg_status_connected = 2131165331;
        public static int bg_status_loading = 2131165332;
        public static int bg_status_offline = 2131165333;

        public static int ic_apps_white = 2131165347;
        public static int ic_close = 2131165357;
        public static int ic_cloud_download = 2131165358;

        public static int ic_delete_white = 2131165359;
        public static int ic_download = 2131165360;
        public static int ic_download_orange = 2131165361;
        public static int ic_download_white = 2131165362;

        public static int ic_folder_white = 2131165365;
        public static int ic_help = 2131165366;
        public static int ic_home = 2131165367;
        public static int ic_info_orange = 2131165368;
        public static int ic_install_white = 2131165369;
        public static int ic_keyboard = 2131165370;

        public static int ic_open_white = 2131165380;
        public static int ic_refresh_white = 2131165381;

        public static int ic_shield_white = 2131165383;
        public static int ic_status_connected = 2131165384;
        public static int ic_status_loading = 2131165385;
        public static int ic_status_offline = 2131165386;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        public static int dialog_download = 2131427374;

        public static int view_screen_downloads = 2131427440;
        public static int view_screen_help = 2131427441;
        public static int view_screen_home = 2131427442;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
        public static int enter_code = 2131623982;
        public static int go = 2131623988;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131820544;
        public static int network_security_config = 2131820549;
    }

    public static final class style {
        private style() {
        }

        public static int ThemeOverlay_LojaDownloader_AlertDialog = 2131690180;
        public static int Theme_LojaDownloader = 2131690091;
        public static int Theme_LojaDownloader_Splash = 2131690092;

        public static int Widget_LojaDownloader_DialogButton = 2131690377;
    }

    public static final class color {
        private color() {
        }

        public static int accent = 2131034137;
        public static int accent_dark = 2131034138;
        public static int background = 2131034143;
        public static int danger = 2131034162;
        public static int success = 2131035052;

        public static int surface = 2131035053;
        public static int surface_alt = 2131035054;
        public static int surface_border = 2131035055;
        public static int text_muted = 2131035062;
        public static int text_primary = 2131035063;
        public static int text_secondary = 2131035064;
    }
}
