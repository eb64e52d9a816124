package com.eltavan.upgrade;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int icon_filetype=0x7f020001;
        public static final int icon_foldertype=0x7f020002;
    }
    public static final class id {
        public static final int privacy_upgrade_filepath=0x7f050006;
        public static final int privacy_upgradefile_browser=0x7f050004;
        public static final int privacy_verifyfile=0x7f050005;
        public static final int rwmac_inusb=0x7f050000;
        public static final int rwmac_inusb_data=0x7f050001;
        public static final int upgrade_img_pre=0x7f050002;
        public static final int upgrade_item_text=0x7f050003;
    }
    public static final class layout {
        public static final int rwmac_inusb=0x7f030000;
        public static final int upgrade_browser_listitem=0x7f030001;
        public static final int upgrade_query=0x7f030002;
        public static final int upgrade_settings=0x7f030003;
        public static final int verify_upgrade_dialog=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int master_upgrade_title=0x7f040001;
        public static final int privacy_upgrade_file=0x7f040003;
        public static final int privacy_verify_file=0x7f040002;
        public static final int privacy_verify_file_sum=0x7f040005;
        public static final int privacy_verify_upgrade_file=0x7f040004;
        public static final int privacy_verify_upgrade_file_sum=0x7f040007;
        public static final int privacy_upgrade_file_sum=0x7f040006;
        public static final int privacy_veri_up_filename=0x7f040008;
        public static final int privacy_dialog_action=0x7f040009;
        public static final int privacy_dialog_cancel=0x7f04000a;
        public static final int privacy_wait_dialog_msg=0x7f04000b;
        public static final int privacy_verify_failed_msg=0x7f04000c;
        public static final int privacy_verify_failed_noobj_msg=0x7f04000d;
        public static final int privacy_verify_succeed_msg=0x7f04000e;
        public static final int privacy_upgradefile_notfound_msg=0x7f04000f;
        public static final int privacy_upgradefile_returnpre=0x7f040010;
        public static final int privacy_upgradefile_start=0x7f040011;
        public static final int rwmac_inusb_macmaxout=0x7f040012;
        public static final int rwmac_inusb_macminout=0x7f040013;
        public static final int privacy_dialog_button_action=0x7f040015;
        public static final int rwmac_inusb_waiting=0x7f040014;
        public static final int rwmac_inusbmsg_title=0x7f040016;
        public static final int rwmac_inusb_title=0x7f040017;
        public static final int rwmac_inusb_notfound=0x7f040018;
        public static final int rwmac_inusb_errordata=0x7f040019;
        public static final int rwmac_inusb_modifydata=0x7f04001a;
        public static final int check_usb_insystem=0x7f04001b;
        public static final int check_upgrade_query=0x7f04001c;
        public static final int check_upgrade_action=0x7f04001d;
        public static final int check_upgrade_cancel=0x7f04001e;
        public static final int check_upgrade_text=0x7f04001f;
        public static final int download_failed=0x7f040020;
        public static final int privacy_upgradefile_online_start=0x7f040021;
        public static final int privacy_wait_dialog_online_msg=0x7f040022;
        public static final int privacy_wait_dialog_download_msg=0x7f040023;
        public static final int check_upgrade_file_toobig=0x7f040024;
        public static final int check_upgrade_file_mustupdate=0x7f040025;
    }
}
