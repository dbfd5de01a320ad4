/*
 * Constants shared across the SDK, grouped into nested holder classes: debug switches, WebView
 * settings, storage keys, a time unit, version parameters and HTTPS endpoint addresses. Most
 * fields are final, but the debug flags, the bridge kit name and the user agent are plain mutable
 * statics, so any code can change them while the app runs.
 */
package com.alrebex;

public class Const {

    public static class DebugFlags {

        /**
         * Non-final, so these defaults can be overwritten at runtime; both online flags start
         * enabled while the local debug flag starts off.
         */
        public static boolean onlineDebug = true;
        public static boolean onlineThrowable = true;

        public static boolean debug = false;
    }

    public static class WebViewConfig {

        public static String RJS_ON_KIT_NAME = "_radsdk_inner_bridge_kit";

        /**
         * Unlike the ApiUrls entries, this is a bare host with no scheme.
         */
        public static final String ORIGIN_URL = "setting.adsdk.example";

        /**
         * Volatile so a user agent replaced on one thread is seen by the others.
         */
        public static volatile String userAgent = "Mozilla/5.0 " +
                "(Linux; Android 5.1.1; Nexus 6 Build/LYZ28E) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 " +
                "Mobile Safari/537.36";
    }

    public static class SpSdkKeys {

        public static final String SP_SDK = "sp_sdk";
        public static final String SP_SDK_IS_NEW_USER = "sp_sdk_is_new_user";

    }

    public static class TimeConstants {
        /**
         * Evaluated in int arithmetic as 86,400,000, which fits below the int limit, so no
         * overflow occurs before widening to long.
         */
        public static final long ONE_DAY_MILLS = 1000 * 60 * 60 * 24;
    }


    public static class Params {

        public static final int System = 1;
        public static final String SdkVersionName = "rsdk_3.0.19";
        /**
         * Numeric form of the version name's digits, so 3.0.19 becomes 3019; keep the two in step.
         */
        public static final int SdkVersion = 3019;

        public static final String REQ_TIMES = "req_times";
    }

    public static class ApiUrls {
        public static final String RX_AD_URl = "https://stsdk.adsdk.example/sdk/v1";

        public static final String RSTANDARD_SETTING_URL = "https://stsetting.adsdk.example/ad/v1";

        public static final String RX_OW_AD_URL = "https://owsdk.adsdk.example/sdk/v3";
        public static final String RX_OW_TASK_EVENT_RECEIVE = "https://owsdk.adsdk.example/sdk/report_task_event";
        public static final String RX_OW_TASK_SDK_EVENT_FINISHED = "https://owsdk.adsdk.example/sdk/event_time";
        public static final String RX_OW_AREA_DOMAIN = "https://owsdk.adsdk.example/v2/get_area_domain";
        public static final String RX_OW_MY_TASK_LIST = "https://owsdk.adsdk.example/v3/my_task_list";
        public static final String RX_OW_UNIT_SETTING = "https://owsdk-setting.adsdk.example/unit/v1";
        public static final String RX_OW_UNIT_REQ = "https://owsdk-tracking.adsdk.example/request";
        public static final String RX_OW_MY_PLAY_TIME = "https://owsdk.adsdk.example/v2/my_play_time";
        public static final String RX_OW_TASK_STEP_FINISHED = "https://owsdk.adsdk.example/v2/report_task_step";
        public static final String RX_OW_MY_PRIZE_RECORD = "https://owsdk.adsdk.example/prize/exchange/log";
        public static final String RX_OW_MY_PRIZE_INFO = "https://owsdk.adsdk.example/prize/info";
        public static final String RX_OW_MY_PRIZE_EXCHANGE = "https://owsdk.adsdk.example/prize/exchange";
        public static final String RX_OW_PHONE_PRIZE_EXCHANGE = "https://owsdk.adsdk.example/call/exchange";
        public static final String RX_OW_MY_PRIZE_EXCHANGE_RESULT = "https://owsdk.adsdk.example/prize/exchange/result";
        public static final String RSDKAnalytics_URL = "https://sdk-stat.adsdk.example/sdk_analytics";


    }


}
