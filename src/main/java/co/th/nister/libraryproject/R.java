package co.th.nister.libraryproject;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f09001a;
        public static final int AppTheme=0x7f090098;
    }
    public static final class string {
        public static final int error_form_password_wrong=0x7f07008a;
        public static final int error_input_required=0x7f07008b;
        public static final int network_unavailable=0x7f0700cd;
        public static final int network_unavailable_detail=0x7f0700cf;
        public static final int network_unavailable_title=0x7f0700d0;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200c8;
    }
}
