package com.calvotor.Kotodaman.resources;

public final class R {
    private R() {}

    public static final class drawable {


        public static final int app_icon=0x7f060000;

        public static final int app_icon_round=0x7f060001;


        public static final int ic_launcher_background=0x7f060017;

        public static final int ic_launcher_foreground=0x7f060018;

        public static final int sample_small_icon=0x7f060027;

        public static final int unity_static_splash=0x7f060031;


        private drawable(){}
    }

    public static final class string {
        public static final int NOTIFICATION_CHANNEL_ID = 0x7f0a0006;

        public static final int YOUR_CHANNEL_DESCRIPTION =0x7f0a000a;

        public static final int YOUR_CHANNEL_NAME =0x7f0a000b;

        public static final int app_name=0x7f0a000c;

        public static final int default_web_client_id=0x7f0a001f;

        public static final int firebase_database_url=0x7f0a0021;

        public static final int game_view_content_description =0x7f0a0022;

        public static final int gcm_defaultSenderId=0x7f0a0023;

        public static final int google_api_key=0x7f0a0025;

        public static final int google_app_id=0x7f0a0026;

        public static final int google_crash_reporting_api_key=0x7f0a0027;

        public static final int google_storage_bucket=0x7f0a0028;

        public static final int project_id=0x7f0a002d;


        private string(){}
    }


    public static final class style {

        public static final int BaseUnityTheme=0x7f0b0000;


        public static final int UnityThemeSelector=0x7f0b000e;


        public static final int UnityThemeSelector_Translucent=0x7f0b000f;


        private style(){}
    }

}
