package com.calbelio.app.up;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int android_auto_update_dialog_btn_cancel = 2131689501;
        public static final int android_auto_update_dialog_btn_download = 2131689502;
        public static final int android_auto_update_dialog_checking = 2131689503;
        public static final int android_auto_update_dialog_title = 2131689504;
        public static final int android_auto_update_download_progress = 2131689505;
        public static final int android_auto_update_downloading = 2131689506;
        public static final int android_auto_update_network_fail = 2131689507;
        public static final int android_auto_update_notify_content = 2131689508;
        public static final int android_auto_update_notify_ticker = 2131689509;
        public static final int android_auto_update_toast_no_new_update = 2131689510;
    }
}
