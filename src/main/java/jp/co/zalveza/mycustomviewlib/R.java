package jp.co.zalveza.mycustomviewlib;

public final class R {
    public static final class attr {
        public static final int mcv_alphaview_init_opened=0x7f010000;
        public static final int mcv_alphaview_duration=0x7f010001;
    }
    public static final class drawable {
        public static final int mcv_ab_solid_dark_holo=0x7f0200aa;
        public static final int mcv_alert_dialog_rect=0x7f0200ab;
        public static final int mcv_alphaview_menubar_button_stateful=0x7f0200ac;
    }
    public static final class id {
        public static final int mcv_alphaview_menubar_leftitem=0x7f070051;
        public static final int mcv_alphaview_menubar_rightitem=0x7f070052;
        public static final int mcv_appssummaryview_image=0x7f070054;
        public static final int mcv_appssummaryview_wait=0x7f070053;
        public static final int mcv_help_message=0x7f070050;
        public static final int mcv_help_title=0x7f07004f;
    }
    public static final class layout {
        public static final int mcv_alert_dialog=0x7f03001c;
        public static final int mcv_alphaview_menubar=0x7f03001d;
        public static final int mcv_alphaview_menubar_element=0x7f03001e;
        public static final int mcv_appssummaryview=0x7f03001f;
    }
    public static final class string {
        public static final int mcv_string_help=0x7f050000;
    }
    public static final class style {
        public static final int Mcv_AlertDialog=0x7f060000;
        public static final int Mcv_AlphaViewMenuButton=0x7f060002;
        public static final int Mcv_AlphaViewMenuImage=0x7f060001;
    }
    public static final class styleable {
        public static final int[] Mcv_AlphaView = {
            0x7f010000, 0x7f010001
        };
        public static final int Mcv_AlphaView_mcv_alphaview_duration = 1;
        public static final int Mcv_AlphaView_mcv_alphaview_init_opened = 0;
    };
}
