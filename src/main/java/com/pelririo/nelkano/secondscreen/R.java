package com.pelririo.nelkano.secondscreen;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_second_screen = 2131165448;
        public static int ic_swap_screens = 2131165452;

        private drawable() { }
    }

    public static final class style {
        public static int Theme_Nelkano_SecondScreen = 2131821241;
        public static int Theme_Nelkano_SecondScreen_Receiver = 2131821242;

        private style() { }
    }
}
