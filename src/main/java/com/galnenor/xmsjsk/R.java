package com.galnenor.xmsjsk;

public final class R {
    public static final class anim {
        public static final int yaya_slide_in_up=0x7f0a0000;
        public static final int yaya_slide_out_down=0x7f0a0001;
        public static final int yaya_slide_out_left=0x7f0a0002;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int allshape_corner=0x7f080065;
        public static final int btlogin_corner=0x7f080066;
        public static final int btregister_corner=0x7f080067;
        public static final int et_corner=0x7f080000;
        public static final int exit_corner=0x7f080001;
        public static final int ic_launcher=0x7f080095;
        public static final int loginsuccess_corner=0x7f080096;
        public static final int loginsucessbackground=0x7f080097;
        public static final int swichbutton=0x7f080098;
        public static final int yaya1_passworddisplay=0x7f080002;
        public static final int yaya1_passwordhide=0x7f080068;
        public static final int yaya_checkbox=0x7f080099;
        public static final int yaya_checkedboxyellow=0x7f080003;
        public static final int yaya_closev2=0x7f080004;
        public static final int yaya_down=0x7f080005;
        public static final int yaya_icon_xiala=0x7f08009a;
        public static final int yaya_up=0x7f08009b;
        public static final int youwanlogo=0x7f080006;
    }
    public static final class layout {
        public static final int jfacountloginsuccess=0x7f090000;
        public static final int jfcoupons=0x7f090001;
        public static final int jfexit_lan=0x7f090002;
        public static final int jfexit_po=0x7f090003;
        public static final int jfnotice_lan=0x7f090004;
        public static final int jfnotice_po=0x7f090005;
        public static final int jfpay=0x7f090006;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
        public static final int myTransparent=0x7f050002;
    }
    public static final class xml {
        public static final int file_paths=0x7f0b0000;
        public static final int qqfile_paths=0x7f0b0001;
    }
}
