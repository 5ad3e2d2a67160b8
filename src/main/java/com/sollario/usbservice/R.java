package com.sollario.usbservice;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int btn_cancel=0x7f070004;
        public static final int btn_unlock=0x7f070005;
        public static final int line=0x7f070001;
        public static final int msg=0x7f070002;
        public static final int passwd=0x7f070003;
        public static final int title=0x7f070000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class raw {
        public static final int keystore=0x7f040000;
        public static final int realm_properties=0x7f040001;
        public static final int webdefault=0x7f040002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int btn_unlock_to_copy=0x7f05001d;
        public static final int btn_unlock_to_upgrade=0x7f05001e;
        public static final int cancel_countdown=0x7f050020;
        public static final int error=0x7f050003;
        public static final int firmware_update_button_text=0x7f05000e;
        public static final int firmware_update_desc=0x7f05000f;
        public static final int firmware_update_fail=0x7f050015;
        public static final int firmware_update_fail_incorrect_cert=0x7f050013;
        public static final int firmware_update_fail_no_file=0x7f050011;
        public static final int firmware_update_fail_old_version=0x7f050014;
        public static final int firmware_update_fail_too_many_files=0x7f050012;
        public static final int firmware_update_progress_msg=0x7f050010;
        public static final int firmware_update_settings=0x7f05000c;
        public static final int firmware_update_summary=0x7f05000d;
        public static final int notice=0x7f050001;
        public static final int passwd_dialog_input_hint=0x7f05001f;
        public static final int password=0x7f050002;
        public static final int unlock=0x7f05001c;
        public static final int usb_config_countdown=0x7f05001b;
        public static final int usb_copy=0x7f05001a;
        public static final int usb_storage_attached=0x7f050004;
        public static final int usb_storage_cant_create_folder=0x7f050018;
        public static final int usb_storage_copy_error=0x7f050009;
        public static final int usb_storage_copy_error_storage_full=0x7f05000a;
        public static final int usb_storage_copy_finished=0x7f050008;
        public static final int usb_storage_countdown=0x7f050006;
        public static final int usb_storage_isfailed=0x7f050017;
        public static final int usb_storage_isfinish=0x7f050016;
        public static final int usb_storage_isfull=0x7f050019;
        public static final int usb_storage_pw=0x7f050021;
        public static final int usb_storage_start_copying=0x7f050007;
        public static final int usb_storage_unmounted=0x7f050005;
        public static final int usb_update_countdown=0x7f05000b;
    }
    public static final class style {
        public static final int Theme_Holo_NoActionBar_Fullscreen=0x7f060000;
    }
}
