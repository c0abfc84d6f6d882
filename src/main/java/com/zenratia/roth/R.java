package com.zenratia.roth;

public final class R {
    private R() {}
    public static final class color {
        public static int ic_launcher_background=0x7f050040;
        private color() {}
    }
    public static final class drawable {
        public static int launch_background=0x7f070079;
        public static int widget_bg=0x7f07008a;
        public static int widget_calendar_preview=0x7f07008b;
        public static int widget_key=0x7f07008c;
        public static int widget_key_eq=0x7f07008d;
        public static int widget_search_bg=0x7f07008e;
        private drawable() {}
    }
    public static final class id {
        public static int c_add=0x7f08004b;
        public static int c_disp=0x7f08004c;
        public static int c_image=0x7f08004d;
        public static int c_line=0x7f08004e;
        public static int c_next=0x7f08004f;
        public static int c_prev=0x7f080050;
        public static int f_root=0x7f080066;
        public static int f_text=0x7f080067;
        public static int i_add=0x7f08006e;
        public static int i_icon=0x7f08006f;
        public static int i_search=0x7f080070;
        public static int k_0=0x7f080078;
        public static int k_1=0x7f080079;
        public static int k_2=0x7f08007a;
        public static int k_3=0x7f08007b;
        public static int k_4=0x7f08007c;
        public static int k_5=0x7f08007d;
        public static int k_6=0x7f08007e;
        public static int k_7=0x7f08007f;
        public static int k_8=0x7f080080;
        public static int k_9=0x7f080081;
        public static int k_add=0x7f080082;
        public static int k_bs=0x7f080083;
        public static int k_c=0x7f080084;
        public static int k_div=0x7f080085;
        public static int k_dot=0x7f080086;
        public static int k_eq=0x7f080087;
        public static int k_lp=0x7f080088;
        public static int k_mul=0x7f080089;
        public static int k_pct=0x7f08008a;
        public static int k_rp=0x7f08008b;
        public static int k_sub=0x7f08008c;
        public static int m_count=0x7f080094;
        public static int m_empty=0x7f080095;
        public static int m_from1=0x7f080096;
        public static int m_from2=0x7f080097;
        public static int m_from3=0x7f080098;
        public static int m_from4=0x7f080099;
        public static int m_refresh=0x7f08009a;
        public static int m_root=0x7f08009b;
        public static int m_row1=0x7f08009c;
        public static int m_row2=0x7f08009d;
        public static int m_row3=0x7f08009e;
        public static int m_row4=0x7f08009f;
        public static int m_subj1=0x7f0800a0;
        public static int m_subj2=0x7f0800a1;
        public static int m_subj3=0x7f0800a2;
        public static int m_subj4=0x7f0800a3;
        public static int m_time1=0x7f0800a4;
        public static int m_time2=0x7f0800a5;
        public static int m_time3=0x7f0800a6;
        public static int m_time4=0x7f0800a7;
        public static int m_updated=0x7f0800a8;
        public static int p_art=0x7f0800b6;
        public static int p_next=0x7f0800b7;
        public static int p_play=0x7f0800b8;
        public static int p_prev=0x7f0800b9;
        public static int p_title=0x7f0800ba;
        public static int w_note=0x7f080106;
        public static int w_voice=0x7f080107;
        private id() {}
    }
    public static final class layout {
        public static int widget_calc=0x7f0b0032;
        public static int widget_calendar=0x7f0b0033;
        public static int widget_float=0x7f0b0034;
        public static int widget_items=0x7f0b0035;
        public static int widget_mail=0x7f0b0036;
        public static int widget_player=0x7f0b0037;
        public static int widget_roth=0x7f0b0038;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_foreground=0x7f0c0001;
        public static int ic_launcher_round=0x7f0c0002;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name=0x7f0d001c;
        public static int widget_calc_desc=0x7f0d0039;
        public static int widget_calendar_desc=0x7f0d003a;
        public static int widget_float_desc=0x7f0d003b;
        public static int widget_items_desc=0x7f0d003c;
        public static int widget_mail_desc=0x7f0d003d;
        public static int widget_player_desc=0x7f0d003e;
        public static int widget_roth_desc=0x7f0d003f;
        private string() {}
    }
    public static final class style {
        public static int LaunchTheme=0x7f0e00a1;
        public static int NormalTheme=0x7f0e00a2;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules=0x7f100000;
        public static int data_extraction_rules=0x7f100001;
        public static int widget_calc_info=0x7f100004;
        public static int widget_calendar_info=0x7f100005;
        public static int widget_float_info=0x7f100006;
        public static int widget_items_info=0x7f100007;
        public static int widget_mail_info=0x7f100008;
        public static int widget_player_info=0x7f100009;
        public static int widget_roth_info=0x7f10000a;
        private xml() {}
    }
}
