package org.galvivo.foundationPackage;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f120059;
    }

    public static final class style {
        private style() {}
        public static final int Theme_Hive_Overlay = 0x7f130139;
    }

    public static final class xml {
        private xml() {}
        public static final int shared_paths = 0x7f150003;
    }
}
