package ru.welsator.app;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int dejstvie = 2130837512;
        public static int fon = 2130837513;
        public static int linii = 2130837514;
        public static int plitka = 2130837517;
        public static int tekst = 2130837518;
        public static int tekst_na_dejstvii = 2130837519;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int knopka = 2130968585;
        public static int plashka = 2130968599;
        public static int znak_ikonka = 2130968600;
    }

    public static final class font {

        private font() {
        }

        public static int involve = 2131034112;
    }

    public static final class id {

        private id() {
        }

        public static int ekran_soobshenija = 2131099696;
        public static int koren = 2131099703;
        public static int plashka_obnovit = 2131099710;
        public static int plashka_obnovlenija = 2131099711;
        public static int plashka_pozzhe = 2131099712;
        public static int plashka_tekst = 2131099713;
        public static int soobshenie_knopka = 2131099717;
        public static int soobshenie_tekst = 2131099718;
        public static int soobshenie_zagolovok = 2131099719;
        public static int soobshenie_znak = 2131099720;
        public static int veb = 2131099741;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131230720;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131361793;
        public static int obnovit = 2131361805;
        public static int obnovlenie_kachaetsya = 2131361806;
        public static int obnovlenie_ne_soshlos = 2131361807;
        public static int oshibka_tekst = 2131361808;
        public static int oshibka_zagolovok = 2131361809;
        public static int povtorit = 2131361810;
        public static int pozzhe = 2131361811;
        public static int skachat_ne_vyshlo = 2131361812;
        public static int skachivaetsya = 2131361813;
        public static int ustarelo_tekst = 2131361815;
        public static int ustarelo_zagolovok = 2131361816;
        public static int vyshlo_obnovlenie = 2131361817;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_Dolina = 2131427340;
        public static int Theme_Dolina_Splash = 2131427341;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 2131558400;
    }
}
