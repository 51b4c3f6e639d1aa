package com.raldetra.guzv3.resources;

public final class R {
    private R() {}
    public static final class id {
        private id() {}
        public static final int actionbarLayoutId = 2131165199;
        public static final int fullWebView = 2131165233;
        public static final int icon = 2131165236;
        public static final int imgRichpushBtnBack = 2131165239;
        public static final int imgView = 2131165240;
        public static final int popLayoutId = 2131165273;
        public static final int pushPrograssBar = 2131165276;
        public static final int rlRichpushTitleBar = 2131165279;
        public static final int text = 2131165309;
        public static final int title = 2131165313;
        public static final int tvRichpushTitle = 2131165317;
        public static final int wvPopwin = 2131165323;
    }

    public static final class style{
        private style(){}
        public static final int MyDialogStyle=2131558562;
    }

    public static final class string {
        private string() {}
        public static final int smart_localization_presence = 2131492910;
    }

    public static final class layout{
        private layout(){}
        public static final int customer_notitfication_layout=2131296284;
        public static final int jpush_popwin_layout=2131296285;
        public static final int jpush_webview_layout=2131296286;
    }

    public static final class drawable{
        private drawable(){}
        public static final int ic_push=2131099739;
        public static final int jpush_ic_richpush_actionbar_back=2131099740;
        public static final int jpush_ic_richpush_actionbar_divider=2131099741;
        public static final int jpush_richpush_btn_selector=2131099742;
        public static final int jpush_richpush_progressbar=2131099743;
    }
}
