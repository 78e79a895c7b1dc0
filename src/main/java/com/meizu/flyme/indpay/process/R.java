package com.meizu.flyme.indpay.process;

public final class R {
    public static final class drawable {
        
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230745;
        public static final int activity_vertical_margin = 2131230796;
    }

    public static final class color {
    }

    public static final class id {
        
    }

    public static final class integer {
        
    }

    public static final class layout {
        
    }

    public static final class string {
        public static final int action_settings = 2131099699;
        public static final int app_name = 2131099700;
        public static final int ind_pay_get_device_info_error_tip = 2131099695;
        public static final int ind_pay_unknown_server_error = 2131099696;
        public static final int ind_pay_wx_uninstall_error_tip = 2131099697;        
    }

    public static final class style {
    }
}
