package com.fenvotro;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int actionSheetBackground=0x7f010000;
        public static final int cancelButtonBackground=0x7f010001;
        public static final int otherButtonTopBackground=0x7f010002;
        public static final int otherButtonTitleBackground=0x7f010003;
        public static final int otherButtonMiddleBackground=0x7f010004;
        public static final int otherButtonBottomBackground=0x7f010005;
        public static final int otherButtonSingleBackground=0x7f010006;
        public static final int cancelButtonTextColor=0x7f010007;
        public static final int otherButtonTextColor=0x7f010008;
        public static final int destructiveButtonTextColor=0x7f010009;
        public static final int titleButtonTextColor=0x7f01000a;
        public static final int actionSheetPadding=0x7f01000b;
        public static final int otherButtonSpacing=0x7f01000c;
        public static final int cancelButtonMarginTop=0x7f01000d;
        public static final int actionSheetTextSize=0x7f01000e;
        public static final int actionSheetStyle=0x7f01000f;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }

    public static final class drawable {
        public static final int actionsheet_bottom_normal=0x7f020000;
        public static final int actionsheet_bottom_pressed=0x7f020001;
        public static final int actionsheet_middle_normal=0x7f020002;
        public static final int actionsheet_middle_pressed=0x7f020003;
        public static final int actionsheet_single_normal=0x7f020004;
        public static final int actionsheet_single_pressed=0x7f020005;
        public static final int actionsheet_top_normal=0x7f020006;
        public static final int actionsheet_top_pressed=0x7f020007;
        public static final int as_bg_ios6=0x7f020008;
        public static final int as_cancel_bt_bg=0x7f020009;
        public static final int as_other_bt_bg=0x7f02000a;
        public static final int close=0x7f02000b;
        public static final int close_2=0x7f02000c;
        public static final int dcloud_dialog_shape=0x7f02000d;
        public static final int dcloud_dialog_shape_bg=0x7f02000e;
        public static final int icon=0x7f02000f;
        public static final int image_pick_mask=0x7f020010;
        public static final int image_pick_no_media=0x7f020011;
        public static final int image_pick_title_sel=0x7f020012;
        public static final int push=0x7f020013;
        public static final int slt_as_ios7_cancel_bt=0x7f020014;
        public static final int slt_as_ios7_other_bt_bottom=0x7f020015;
        public static final int slt_as_ios7_other_bt_middle=0x7f020016;
        public static final int slt_as_ios7_other_bt_single=0x7f020017;
        public static final int slt_as_ios7_other_bt_title=0x7f020018;
        public static final int slt_as_ios7_other_bt_top=0x7f020019;
        public static final int snow_black=0x7f02001a;
        public static final int snow_black_progress=0x7f02001b;
        public static final int snow_white=0x7f02001c;
        public static final int snow_white_progress=0x7f02001d;
        public static final int splash=0x7f02001e;
        public static final int stream=0x7f02001f;
        public static final int stream_running=0x7f020020;
        public static final int stream_running_progress=0x7f020021;
        public static final int streamapp_icon_appdefault=0x7f020022;
        public static final int streamapp_icon_storeup=0x7f020023;
        public static final int streamapp_icon_unstoreup=0x7f020024;
    }

    public static final class string {
        public static final int action_settings=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int hello_world=0x7f070002;
        public static final int title_activity_launchapplication=0x7f070003;
        public static final int title_activity_start=0x7f070004;
    }

    public static final class color {
        public static final int image_pick_title_btn_normal=0x7f060000;
        public static final int image_pick_title_btn_pressed=0x7f060001;
    }

    public static final class style {
        public static final int ActionSheetStyleIOS6=0x7f080000;
        public static final int ActionSheetStyleIOS7=0x7f080001;
        public static final int CustomTheme=0x7f080002;
        public static final int SplashTheme =0x7f080003;
        public static final int dcloud_anim_dialog_window_in_out=0x7f080004;
        public static final int dcloud_defalut_dialog=0x7f080005;
    }

    public static final class menu {
        public static final int menu_launchapplication=0x7f090000;
        public static final int menu_start=0x7f090001;
    }

    public static final class layout {
        public static final int activity_launchapplication=0x7f030000;
        public static final int activity_main_market=0x7f030001;
        public static final int activity_start=0x7f030002;
        public static final int activity_videoplay=0x7f030003;
        public static final int dcloud_dialog=0x7f030004;
        public static final int image_pick_gallery=0x7f030005;
        public static final int image_pick_gallery_item=0x7f030006;
        public static final int lock_screen=0x7f030007;
        public static final int main_test_activity=0x7f030008;
        public static final int market_fragment_base=0x7f030009;
        public static final int snow_black_progress=0x7f03000a;
        public static final int snow_white_progress=0x7f03000b;
        public static final int stream_running_progress=0x7f03000c;
        public static final int streamapp_list=0x7f03000d;
        public static final int streamapp_list_item=0x7f03000e;
        public static final int webview=0x7f03000f;
    }

    public static final class id {
        public static final int StreamApp_ListItem=0x7f0a0022;
        public static final int StreamApp_List_Leftpart=0x7f0a0021;
        public static final int StreamApp_List_StoreUp=0x7f0a0023;
        public static final int StreamApp_List_StoreUpIcon=0x7f0a0027;
        public static final int StreamApp_List_appIcon=0x7f0a0024;
        public static final int StreamApp_List_appSummary=0x7f0a0026;
        public static final int StreamApp_List_appTitle=0x7f0a0025;
        public static final int Streamapp_List_Divider=0x7f0a0028;
        public static final int aa=0x7f0a0007;
        public static final int action_settings=0x7f0a002b;
        public static final int back=0x7f0a0001;
        public static final int close=0x7f0a002a;
        public static final int dcloud_dialog_btn1=0x7f0a0010;
        public static final int dcloud_dialog_btn2=0x7f0a0011;
        public static final int dcloud_dialog_icon=0x7f0a000d;
        public static final int dcloud_dialog_msg=0x7f0a000f;
        public static final int dcloud_dialog_rootview=0x7f0a000c;
        public static final int dcloud_dialog_title=0x7f0a000e;
        public static final int delete=0x7f0a001d;
        public static final int frmQueue=0x7f0a0016;
        public static final int gridGallery=0x7f0a0014;
        public static final int imgNoMedia=0x7f0a0015;
        public static final int imgQueue=0x7f0a0017;
        public static final int imgQueueMask=0x7f0a0018;
        public static final int lock_screen=0x7f0a0019;
        public static final int logs=0x7f0a001e;
        public static final int mWebview=0x7f0a0029;
        public static final int pager=0x7f0a0002;
        public static final int progressBar=0x7f0a0020;
        public static final int query_page=0x7f0a001c;
        public static final int set_priority=0x7f0a001b;
        public static final int skbProgress=0x7f0a000b;
        public static final int start_manage=0x7f0a001a;
        public static final int surfaceView1=0x7f0a0009;
        public static final int tab0=0x7f0a0003;
        public static final int tab1=0x7f0a0004;
        public static final int tab2=0x7f0a0005;
        public static final int tab3=0x7f0a0006;
        public static final int text=0x7f0a001f;
        public static final int title=0x7f0a0000;
        public static final int titleBtn=0x7f0a0013;
        public static final int tvTitleText=0x7f0a0012;
        public static final int videoPlayer=0x7f0a0008;
        public static final int videoPlayer_back=0x7f0a000a;
    }

    public static final class anim {
        public static final int dcloud_slide_in_from_top=0x7f040000;
        public static final int dcloud_slide_out_to_top=0x7f040001;
    }

    public static final class styleable {
        public static final int[] ActionSheet = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e };
        public static final int[] ActionSheets = { 0x7f01000f };
        public static final int ActionSheet_actionSheetBackground=0;
        public static final int ActionSheet_cancelButtonBackground=1;
        public static final int ActionSheet_otherButtonTopBackground=2;
        public static final int ActionSheet_otherButtonTitleBackground=3;
        public static final int ActionSheet_otherButtonMiddleBackground=4;
        public static final int ActionSheet_otherButtonBottomBackground=5;
        public static final int ActionSheet_otherButtonSingleBackground=6;
        public static final int ActionSheet_cancelButtonTextColor=7;
        public static final int ActionSheet_otherButtonTextColor=8;
        public static final int ActionSheet_destructiveButtonTextColor=9;
        public static final int ActionSheet_titleButtonTextColor=10;
        public static final int ActionSheet_actionSheetPadding=11;
        public static final int ActionSheet_otherButtonSpacing=12;
        public static final int ActionSheet_cancelButtonMarginTop=13;
        public static final int ActionSheet_actionSheetTextSize=14;
        public static final int ActionSheets_actionSheetStyle = 0;
    };
}
