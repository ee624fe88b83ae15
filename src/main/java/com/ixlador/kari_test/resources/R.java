package com.ixlador.kari_test.resources;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {};
        public static final int update_apk_paths=0x7f0c0000;
    }
}
