package com.alrovo.animalitos;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131099681;

    public static int ic_banner_background = 2131099709;

    public static int ic_launcher_background = 2131099710;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg = 2131230799;

    public static int bg_dashed_circles = 2131230800;

    public static int history_0 = 2131230890;

    public static int history_00 = 2131230891;

    public static int history_1 = 2131230892;

    public static int history_10 = 2131230893;

    public static int history_11 = 2131230894;

    public static int history_12 = 2131230895;

    public static int history_13 = 2131230896;

    public static int history_14 = 2131230897;

    public static int history_15 = 2131230898;

    public static int history_16 = 2131230899;

    public static int history_17 = 2131230900;

    public static int history_18 = 2131230901;

    public static int history_19 = 2131230902;

    public static int history_2 = 2131230903;

    public static int history_20 = 2131230904;

    public static int history_21 = 2131230905;

    public static int history_22 = 2131230906;

    public static int history_23 = 2131230907;

    public static int history_24 = 2131230908;

    public static int history_25 = 2131230909;

    public static int history_26 = 2131230910;

    public static int history_27 = 2131230911;

    public static int history_28 = 2131230912;

    public static int history_29 = 2131230913;

    public static int history_3 = 2131230914;

    public static int history_30 = 2131230915;

    public static int history_31 = 2131230916;

    public static int history_32 = 2131230917;

    public static int history_33 = 2131230918;

    public static int history_34 = 2131230919;

    public static int history_35 = 2131230920;

    public static int history_36 = 2131230921;

    public static int history_4 = 2131230922;

    public static int history_5 = 2131230923;

    public static int history_6 = 2131230924;

    public static int history_7 = 2131230925;

    public static int history_8 = 2131230926;

    public static int history_9 = 2131230927;

    public static int img_1 = 2131230934;

    public static int jackpot_ids = 2131230935;

    public static int line = 2131230936;
  }

  public static final class font {
    private font() {}

    public static int bebas = 2131296256;

    public static int exo_2 = 2131296257;

    public static int oswald = 2131296258;

    public static int rubik_mono_regular = 2131296260;

    public static int tea_for_god = 2131296261;
  }

  public static final class id {
    private id() {}

    public static int SplashScreenImage = 2131361802;

    public static int animal_name = 2131361867;

    public static int avatar = 2131361878;

    public static int device_id = 2131361923;

    public static int fallback = 2131361998;

    public static int history1 = 2131362016;

    public static int history2 = 2131362017;

    public static int history3 = 2131362018;

    public static int history4 = 2131362019;

    public static int history5 = 2131362020;

    public static int history_tir = 2131362021;

    public static int jackpot_ids = 2131362041;

    public static int jackpot_item_container = 2131362042;

    public static int jackpot_item_name = 2131362043;

    public static int jackpot_item_value = 2131362044;

    public static int jackpot_popup = 2131362045;

    public static int jackpot_popup_player = 2131362046;

    public static int jackpot_popup_text = 2131362047;

    public static int jackpots = 2131362048;

    public static int left_panel = 2131362053;

    public static int main = 2131362060;

    public static int network_status_icon = 2131362067;

    public static int player_fallback = 2131362090;

    public static int progress = 2131362094;

    public static int progress_bar = 2131362095;

    public static int root_layout = 2131362106;

    public static int roulette_container = 2131362107;

    public static int roulette_player = 2131362108;

    public static int roulette_view = 2131362109;

    public static int status = 2131362153;

    public static int timer = 2131362181;

    public static int timer_container = 2131362182;

    public static int timer_divider = 2131362183;

    public static int timer_m1 = 2131362184;

    public static int timer_m2 = 2131362185;

    public static int timer_s1 = 2131362186;

    public static int timer_s2 = 2131362187;

    public static int tir = 2131362188;
  }

  public static final class layout {
    private layout() {}

    public static int activity_splash_screen = 2131558428;

    public static int history_item = 2131558440;

    public static int jackpot_item = 2131558443;

    public static int jackpot_popup = 2131558444;

    public static int left = 2131558445;

    public static int main_activity = 2131558446;

    public static int roulette_view = 2131558453;

    public static int timer_view = 2131558458;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_banner = 2131623936;

    public static int ic_banner_foreground = 2131623937;

    public static int ic_launcher = 2131623938;

    public static int ic_launcher_foreground = 2131623939;

    public static int ic_launcher_round = 2131623940;
  }

  public static final class raw {
    private raw() {}

    public static int jp = 2131755008;
  }

  public static final class string {
    private string() {}

    public static int animal = 2131820572;

    public static int animal_0 = 2131820573;

    public static int animal_00 = 2131820574;

    public static int animal_1 = 2131820575;

    public static int animal_10 = 2131820576;

    public static int animal_11 = 2131820577;

    public static int animal_12 = 2131820578;

    public static int animal_13 = 2131820579;

    public static int animal_14 = 2131820580;

    public static int animal_15 = 2131820581;

    public static int animal_16 = 2131820582;

    public static int animal_17 = 2131820583;

    public static int animal_18 = 2131820584;

    public static int animal_19 = 2131820585;

    public static int animal_2 = 2131820586;

    public static int animal_20 = 2131820587;

    public static int animal_21 = 2131820588;

    public static int animal_22 = 2131820589;

    public static int animal_23 = 2131820590;

    public static int animal_24 = 2131820591;

    public static int animal_25 = 2131820592;

    public static int animal_26 = 2131820593;

    public static int animal_27 = 2131820594;

    public static int animal_28 = 2131820595;

    public static int animal_29 = 2131820596;

    public static int animal_3 = 2131820597;

    public static int animal_30 = 2131820598;

    public static int animal_31 = 2131820599;

    public static int animal_32 = 2131820600;

    public static int animal_33 = 2131820601;

    public static int animal_34 = 2131820602;

    public static int animal_35 = 2131820603;

    public static int animal_36 = 2131820604;

    public static int animal_4 = 2131820605;

    public static int animal_5 = 2131820606;

    public static int animal_6 = 2131820607;

    public static int animal_7 = 2131820608;

    public static int animal_8 = 2131820609;

    public static int animal_9 = 2131820610;

    public static int app_name = 2131820611;

    public static int auth = 2131820612;

    public static int color = 2131820622;

    public static int device_identification = 2131820625;

    public static int docena = 2131820626;

    public static int fetch_data = 2131820680;

    public static int good_luck = 2131820681;

    public static int jackpot_big = 2131820684;

    public static int jackpot_mega = 2131820685;

    public static int jackpot_super = 2131820686;

    public static int mitad = 2131820687;

    public static int mitad_color = 2131820688;

    public static int next_draw = 2131820690;

    public static int par_impar = 2131820692;

    public static int payout_table = 2131820693;

    public static int preparing_scene = 2131820694;

    public static int res_already_installed = 2131820697;

    public static int res_check = 2131820698;

    public static int res_downloading = 2131820699;

    public static int res_installed = 2131820700;

    public static int res_loading = 2131820701;

    public static int res_mismatch_checksum = 2131820702;

    public static int res_not_available = 2131820703;

    public static int res_not_enough_storage = 2131820704;

    public static int res_resume_download = 2131820705;

    public static int res_resume_install = 2131820706;

    public static int res_unpacking = 2131820707;

    public static int res_verify = 2131820708;

    public static int sector = 2131820710;

    public static int start_app = 2131820712;

    public static int upd_check = 2131820722;

    public static int upd_download = 2131820723;

    public static int upd_download_failed = 2131820724;

    public static int upd_inf_incomplete = 2131820725;

    public static int upd_not_available = 2131820726;

    public static int upd_ready = 2131820727;

    public static int upd_resume = 2131820728;

    public static int upd_verify_exists = 2131820729;
  }

  public static final class style {
    private style() {}

    public static int Theme_Animalitos = 2131886359;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2132017152;
  }
}
