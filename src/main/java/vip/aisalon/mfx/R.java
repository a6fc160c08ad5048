package vip.aisalon.mfx;

public final class R {
    private R() {
    }

    public static final class color {
        public static int activityBackground = 0x7f06001b;
        public static int colorPrimary = 0x7f060037;
        public static int iconBackground = 0x7f06007f;
        public static int splashscreen_background = 0x7f0603ca;

        private color() {
        }
    }

    public static final class drawable {
        public static int __packages_mobile_assets_images_mfxlogo = 0x7f080028;
        public static int __packages_mobile_assets_images_mfxreferencelogo = 0x7f080029;
        public static int __packages_mobile_assets_images_supportqr = 0x7f08002a;
        public static int __packages_mobile_assets_launch_android_frame_01 = 0x7f08002b;
        public static int __packages_mobile_assets_launch_android_frame_02 = 0x7f08002c;
        public static int __packages_mobile_assets_launch_android_frame_03 = 0x7f08002d;
        public static int __packages_mobile_assets_launch_android_static_splash = 0x7f08002e;
        public static int ic_launcher_background = 0x7f080109;
        public static int mfx_launcher_artwork = 0x7f08017a;
        public static int mfx_launcher_foreground_safe = 0x7f08017b;
        public static int node_modules_exporouter_assets_arrow_down = 0x7f0801a2;
        public static int node_modules_exporouter_assets_arrow_right = 0x7f0801a3;
        public static int node_modules_exporouter_assets_checkmark = 0x7f0801a4;
        public static int node_modules_exporouter_assets_error = 0x7f0801a5;
        public static int node_modules_exporouter_assets_file = 0x7f0801a6;
        public static int node_modules_exporouter_assets_forward = 0x7f0801a7;
        public static int node_modules_exporouter_assets_pkg = 0x7f0801a8;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f0801a9;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f0801aa;
        public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f0801ab;
        public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f0801ac;
        public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f0801ad;
        public static int node_modules_exporouter_assets_sitemap = 0x7f0801ae;
        public static int node_modules_exporouter_assets_unmatched = 0x7f0801af;
        public static int rn_edit_text_material = 0x7f0801c1;
        public static int splashscreen_logo = 0x7f0801c9;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0b004a;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f100000;
        public static int ic_launcher_foreground = 0x7f100001;
        public static int ic_launcher_round = 0x7f100002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 0x7f120001;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f120002;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f130023;
        public static int default_web_client_id = 0x7f130076;
        public static int expo_splash_screen_resize_mode = 0x7f1300c0;
        public static int expo_system_ui_user_interface_style = 0x7f1300c1;
        public static int gcm_defaultSenderId = 0x7f1300d0;
        public static int google_api_key = 0x7f1300d4;
        public static int google_app_id = 0x7f1300d5;
        public static int google_crash_reporting_api_key = 0x7f1300d6;
        public static int google_storage_bucket = 0x7f1300d7;
        public static int project_id = 0x7f1301ad;
        public static int react_native_dev_server_ip = 0x7f1301b1;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f14000d;
        public static int Theme_App_SplashScreen = 0x7f14028b;

        private style() {
        }
    }

    public static final class xml {
        public static int secure_store_backup_rules = 0x7f16000a;
        public static int secure_store_data_extraction_rules = 0x7f16000b;

        private xml() {
        }
    }
}
