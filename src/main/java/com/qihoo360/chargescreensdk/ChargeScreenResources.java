/*
 * Holds the integer resource identifiers that the charge screen code passes to Android resource
 * and view lookups, grouped into nested classes by kind: color, dimension, string, view id, layout
 * and drawable. Every member is a static final int initialised with a literal, so each is a
 * compile-time constant that Java copies into any class reading it. Changing a number here
 * therefore reaches already-compiled callers only after they are rebuilt. The constants are plain
 * ints, so the compiler will not stop an id from one group being passed where another kind is
 * expected, such as a StringRes value given to a layout inflater.
 */
package com.qihoo360.chargescreensdk;

/**
 * Resource identifiers used by the charge screen SDK.
 */
public final class ChargeScreenResources {
    /**
     * Color identifiers, of which there is only the single entry alert; callers resolve it to an
     * actual color through the platform resource APIs.
     */
    public static final class ColorRes {
        public static final int alert = 2131099648;
    }

    /**
     * Dimension identifiers, 25 of them, numbered consecutively in declaration order from
     * 2131296324 to 2131296348 (348 minus 324 is 24, plus one gives 25). A new entry placed
     * mid-list would break that one-step pattern, so any code that relies on the order would have
     * to be checked.
     */
    public static final class DimenRes {
        public static final int chargescreen_center_battery_margin_top = 2131296324;
        public static final int chargescreen_center_battery_remain_text_margin_bottom = 2131296325;
        public static final int chargescreen_center_chargingstage_margin_top = 2131296326;
        public static final int chargescreen_center_message_height = 2131296327;
        public static final int chargescreen_center_message_margin_bottom = 2131296328;
        public static final int chargescreen_center_message_margin_lr = 2131296329;
        public static final int chargescreen_center_message_margin_top = 2131296330;
        public static final int chargescreen_center_message_title_text_size = 2131296331;
        public static final int chargescreen_center_news_margintop = 2131296332;
        /**
         * The portal entries cover an empty-area height, a mask height and top and bottom margins
         * as four separate values, so resizing the portal area may mean updating more than one of
         * them.
         */
        public static final int chargescreen_center_portal_empty_height = 2131296333;
        public static final int chargescreen_center_portal_margin_bottom = 2131296334;
        public static final int chargescreen_center_portal_margin_top = 2131296335;
        public static final int chargescreen_center_portal_mask_height = 2131296336;
        public static final int chargescreen_center_rocket_height = 2131296337;
        public static final int chargescreen_center_rocket_width = 2131296338;
        public static final int chargescreen_center_slide_margin_bottom = 2131296339;
        public static final int chargescreen_center_small_time_text_size = 2131296340;
        /**
         * Three time text sizes follow here (ms, ms_small, ms_small_small) and sit beside the
         * plain and small time sizes at 29 and 33. Each is its own constant, so changing one size
         * leaves the others as they are.
         */
        public static final int chargescreen_center_time_text_ms_size = 2131296341;
        public static final int chargescreen_center_time_text_ms_small_size = 2131296342;
        public static final int chargescreen_center_time_text_ms_small_small_size = 2131296343;
        public static final int chargescreen_center_time_text_size = 2131296344;
        public static final int chargescreen_center_titlebar_height = 2131296345;
        public static final int chargescreen_center_titlebar_margintop = 2131296346;
        /**
         * Only two settings-screen dimensions exist, one for list text and one for the title, and
         * they end this group.
         */
        public static final int chargescreen_setting_list_text_size = 2131296347;
        public static final int chargescreen_setting_title_text_size = 2131296348;
    }

    /**
     * String identifiers, 16 in all, numbered consecutively from 2131231223 to 2131231238 in
     * declaration order.
     */
    public static final class StringRes {
        public static final int chargescreen_app_name = 2131231223;
        /**
         * The three charging stage labels here pair by suffix with the three charging texts that
         * follow (stage_1 with text_1, up to 3). A fourth stage would need an entry in each set to
         * keep the pairing.
         */
        public static final int chargescreen_center_charging_stage_1 = 2131231224;
        public static final int chargescreen_center_charging_stage_2 = 2131231225;
        public static final int chargescreen_center_charging_stage_3 = 2131231226;
        public static final int chargescreen_center_charging_text_1 = 2131231227;
        public static final int chargescreen_center_charging_text_2 = 2131231228;
        public static final int chargescreen_center_charging_text_3 = 2131231229;
        public static final int chargescreen_default_time_text = 2131231230;
        /**
         * The first-time guide strings are uneven: scene1 has a title and two texts, while scene2
         * has a title and one text. Code that walks scenes cannot assume the same number of text
         * entries per scene.
         */
        public static final int chargescreen_firsttime_guide_scene1_text1 = 2131231231;
        public static final int chargescreen_firsttime_guide_scene1_text2 = 2131231232;
        public static final int chargescreen_firsttime_guide_scene1_title = 2131231233;
        public static final int chargescreen_firsttime_guide_scene2_text1 = 2131231234;
        public static final int chargescreen_firsttime_guide_scene2_title = 2131231235;
        /**
         * The three setting item labels (alert, news, open) are the last strings. The word alert
         * also names the only color constant, but the two are separate resources with unrelated
         * values.
         */
        public static final int chargescreen_setting_item_alert = 2131231236;
        public static final int chargescreen_setting_item_news = 2131231237;
        public static final int chargescreen_setting_item_open = 2131231238;
    }

    /**
     * View identifiers. After the first entry, the 94 constants run consecutively from 2131558401
     * to 2131558494 (494 minus 401 is 93, plus one gives 94) in alphabetical order.
     */
    public static final class IdRes {
        /**
         * activity_main stands outside the consecutive run, with 2131558775 far above the other
         * ids, so no other id here can be reached from it by offset.
         */
        public static final int activity_main = 2131558775;
        public static final int chargescreen_center_ads = 2131558401;
        public static final int chargescreen_center_ads_root = 2131558402;
        public static final int chargescreen_center_alphamask = 2131558403;
        public static final int chargescreen_center_battery = 2131558404;
        public static final int chargescreen_center_battery_and_rocket_root = 2131558405;
        public static final int chargescreen_center_battery_inner = 2131558406;
        /**
         * The large battery panel and the small one each declare their own level, percent and
         * status views. Updating the battery display on both panels means writing to both sets of
         * ids.
         */
        public static final int chargescreen_center_battery_level_image = 2131558407;
        public static final int chargescreen_center_battery_level_percent_text = 2131558408;
        public static final int chargescreen_center_battery_level_text = 2131558409;
        public static final int chargescreen_center_battery_remain_small_text = 2131558410;
        public static final int chargescreen_center_battery_remain_text = 2131558411;
        public static final int chargescreen_center_battery_root = 2131558412;
        public static final int chargescreen_center_battery_small_battery_root = 2131558413;
        public static final int chargescreen_center_battery_small_inner = 2131558414;
        public static final int chargescreen_center_battery_small_inner_status_text = 2131558415;
        public static final int chargescreen_center_battery_small_level_percent_text = 2131558416;
        public static final int chargescreen_center_battery_small_level_text = 2131558417;
        public static final int chargescreen_center_battery_small_rocket_root = 2131558418;
        public static final int chargescreen_center_battery_small_root = 2131558419;
        public static final int chargescreen_center_battery_temperature_text = 2131558420;
        public static final int chargescreen_center_black_mask = 2131558421;
        public static final int chargescreen_center_chargingdot_1 = 2131558422;
        public static final int chargescreen_center_chargingdot_2 = 2131558423;
        public static final int chargescreen_center_chargingstage = 2131558424;
        /**
         * chargingstage1 (2131558425) and chargingstage_1 (2131558428) are different constants
         * three apart, and the same holds for the 2 and 3 forms. Mixing up the underscore and
         * non-underscore names binds a different view with no compile error.
         */
        public static final int chargescreen_center_chargingstage1 = 2131558425;
        public static final int chargescreen_center_chargingstage2 = 2131558426;
        public static final int chargescreen_center_chargingstage3 = 2131558427;
        public static final int chargescreen_center_chargingstage_1 = 2131558428;
        public static final int chargescreen_center_chargingstage_2 = 2131558429;
        public static final int chargescreen_center_chargingstage_3 = 2131558430;
        /**
         * The three stage text ids match the three stage string resources by number, so stage text
         * n is the view that would display charging text n.
         */
        public static final int chargescreen_center_chargingstage_text_1 = 2131558431;
        public static final int chargescreen_center_chargingstage_text_2 = 2131558432;
        public static final int chargescreen_center_chargingstage_text_3 = 2131558433;
        public static final int chargescreen_center_datelong_text = 2131558434;
        public static final int chargescreen_center_datelong_text_small = 2131558435;
        public static final int chargescreen_center_memory_text_view = 2131558436;
        public static final int chargescreen_center_news = 2131558437;
        public static final int chargescreen_center_news_guide_button = 2131558438;
        public static final int chargescreen_center_news_guide_closebutton = 2131558439;
        public static final int chargescreen_center_news_guide_container = 2131558440;
        public static final int chargescreen_center_news_guide_mask = 2131558441;
        /**
         * The news guide declares ids for two news items, a phone, a mask, a container and a root
         * view. They are separate views within the same guide.
         */
        public static final int chargescreen_center_news_guide_news1 = 2131558442;
        public static final int chargescreen_center_news_guide_news2 = 2131558443;
        public static final int chargescreen_center_news_guide_phone = 2131558444;
        public static final int chargescreen_center_news_guide_root = 2131558445;
        /**
         * Seven guide text ids follow, text1 through text7. They match by number the seven
         * open_news_guide_text drawables in DrawableRes, so a loop over one set can use the same
         * index range, 1 to 7, for the other.
         */
        public static final int chargescreen_center_news_guide_text1 = 2131558446;
        public static final int chargescreen_center_news_guide_text2 = 2131558447;
        public static final int chargescreen_center_news_guide_text3 = 2131558448;
        public static final int chargescreen_center_news_guide_text4 = 2131558449;
        public static final int chargescreen_center_news_guide_text5 = 2131558450;
        public static final int chargescreen_center_news_guide_text6 = 2131558451;
        public static final int chargescreen_center_news_guide_text7 = 2131558452;
        public static final int chargescreen_center_news_guide_view = 2131558453;
        public static final int chargescreen_center_pendant_root = 2131558454;
        public static final int chargescreen_center_portal_root = 2131558455;
        public static final int chargescreen_center_portal_root_scroll = 2131558456;
        public static final int chargescreen_center_rocket_remain_small_text = 2131558457;
        public static final int chargescreen_center_rocket_small_inner_status_text = 2131558458;
        public static final int chargescreen_center_rocket_small_root = 2131558459;
        public static final int chargescreen_center_rocket_view = 2131558460;
        public static final int chargescreen_center_root = 2131558461;
        public static final int chargescreen_center_scroll_empty = 2131558462;
        public static final int chargescreen_center_setting_button = 2131558463;
        public static final int chargescreen_center_slide_text = 2131558464;
        /**
         * The time text has four variants (plain, small, small_small and small_small_text) plus a
         * battery1 text inside the small_small group. Each is a separate view that must be updated
         * on its own.
         */
        public static final int chargescreen_center_time_text = 2131558465;
        public static final int chargescreen_center_time_text_small = 2131558466;
        public static final int chargescreen_center_time_text_small_small = 2131558467;
        public static final int chargescreen_center_time_text_small_small_battery1_text = 2131558468;
        public static final int chargescreen_center_time_text_small_small_text = 2131558469;
        public static final int chargescreen_center_timeweather_root = 2131558470;
        public static final int chargescreen_center_timeweather_root_small = 2131558471;
        public static final int chargescreen_center_titlebar_bg = 2131558472;
        public static final int chargescreen_center_weather_icon = 2131558473;
        public static final int chargescreen_center_weather_icon_small = 2131558474;
        public static final int chargescreen_center_weather_text = 2131558475;
        public static final int chargescreen_center_weather_text_small = 2131558476;
        public static final int chargescreen_charging_guard_root = 2131558477;
        public static final int chargescreen_firsttimeguide_icon = 2131558478;
        public static final int chargescreen_firsttimeguide_text1 = 2131558479;
        public static final int chargescreen_firsttimeguide_text2 = 2131558480;
        public static final int chargescreen_firsttimeguide_title = 2131558481;
        public static final int chargescreen_main_background_imageview = 2131558482;
        public static final int chargescreen_main_black_mask_view = 2131558483;
        public static final int chargescreen_main_viewpager = 2131558484;
        public static final int chargescreen_right_news_root = 2131558485;
        /**
         * The right-hand weather panel ids cover aqi, city, icon, mask, temperature and text. The
         * aqi view is the natural target for the five aqi round-rect shapes in DrawableRes.
         */
        public static final int chargescreen_right_so_text = 2131558486;
        public static final int chargescreen_right_weather = 2131558487;
        public static final int chargescreen_right_weather_aqi = 2131558488;
        public static final int chargescreen_right_weather_city = 2131558489;
        public static final int chargescreen_right_weather_icon = 2131558490;
        public static final int chargescreen_right_weather_mask = 2131558491;
        public static final int chargescreen_right_weather_temperature = 2131558492;
        public static final int chargescreen_right_weather_text = 2131558493;
        public static final int chargescreen_setting_popup_button = 2131558494;
    }

    /**
     * Layout identifiers, eight in all, numbered consecutively from 2130903095 to 2130903102 in
     * declaration order.
     */
    public static final class LayoutRes {
        public static final int chargeactivity_centerview_ms = 2130903095;
        public static final int chargeactivity_centerview_ms_news_guide_view = 2130903096;
        public static final int chargeactivity_leftview = 2130903097;
        public static final int chargeactivity_main_activity = 2130903098;
        public static final int chargeactivity_rightview = 2130903099;
        /**
         * The first-time guide exists as two separate layouts, with suffixes cm and ms. Picking
         * one inflates a different view tree, though both may use the same firsttimeguide view
         * ids.
         */
        public static final int chargeactivity_view_firsttimeguide_cm = 2130903100;
        public static final int chargeactivity_view_firsttimeguide_ms = 2130903101;
        public static final int chargescreen_popup = 2130903102;
    }

    /**
     * Drawable identifiers. Unlike the other groups, these do not form one unbroken run, so a
     * drawable id can be computed from a neighbour's only inside its own run.
     */
    public static final class DrawableRes {
        /**
         * Five battery drawables follow here, while new_battery has six. The two sets cannot be
         * swapped index for index: a level mapped onto 1 to 6 for the new set would overrun the
         * old set at 6.
         */
        public static final int chargescreen_battery_1 = 2130837543;
        public static final int chargescreen_battery_2 = 2130837544;
        public static final int chargescreen_battery_3 = 2130837545;
        public static final int chargescreen_battery_4 = 2130837546;
        public static final int chargescreen_battery_5 = 2130837547;
        public static final int chargescreen_center_battery_bg = 2130837548;
        public static final int chargescreen_center_button_setting_icon = 2130837549;
        public static final int chargescreen_center_button_setting_icon_new = 2130837550;
        public static final int chargescreen_center_massage_icon = 2130837551;
        public static final int chargescreen_center_message_bg = 2130837552;
        public static final int chargescreen_center_message_close_button = 2130837553;
        public static final int chargescreen_center_mobilesafe_logo = 2130837554;
        public static final int chargescreen_center_news_guide_arrow = 2130837555;
        public static final int chargescreen_center_news_guide_gradient_bg = 2130837556;
        public static final int chargescreen_center_rocket = 2130837557;
        public static final int chargescreen_center_rocket_bg = 2130837558;
        public static final int chargescreen_center_small_battery_bg = 2130837559;
        /**
         * Each of the three stages has two drawables, _1 and _2, which gives six constants. Stage
         * n uses stageN_1 and stageN_2, matching the three stage string and view ids.
         */
        public static final int chargescreen_center_stage1_1 = 2130837560;
        public static final int chargescreen_center_stage1_2 = 2130837561;
        public static final int chargescreen_center_stage2_1 = 2130837562;
        public static final int chargescreen_center_stage2_2 = 2130837563;
        public static final int chargescreen_center_stage3_1 = 2130837564;
        public static final int chargescreen_center_stage3_2 = 2130837565;
        public static final int chargescreen_center_tiny_tiny_battery = 2130837566;
        public static final int chargescreen_center_week_bg = 2130837567;
        /**
         * These five frames are numbered from 0 rather than 1, running from dian0 to dian4, so an
         * index loop over them runs 0 through 4, unlike the 1-based numbering used elsewhere in
         * this class.
         */
        public static final int chargescreen_chargeanimation_dian0 = 2130837568;
        public static final int chargescreen_chargeanimation_dian1 = 2130837569;
        public static final int chargescreen_chargeanimation_dian2 = 2130837570;
        public static final int chargescreen_chargeanimation_dian3 = 2130837571;
        public static final int chargescreen_chargeanimation_dian4 = 2130837572;
        /**
         * Numbering resumes at 2130837587 rather than continuing from 2130837572. Offsets
         * therefore work within the next 30 constants (through 2130837616) but not across this
         * boundary.
         */
        public static final int chargescreen_ms_battery_background = 2130837587;
        public static final int chargescreen_ms_battery_background_new = 2130837588;
        public static final int chargescreen_ms_battery_background_small_new = 2130837589;
        /**
         * The six new_battery drawables are consecutive, 2130837590 to 2130837595, so
         * new_battery_n equals new_battery_1 plus n minus 1. For n = 4 that is 2130837590 + 3 =
         * 2130837593, matching the declared value.
         */
        public static final int chargescreen_new_battery_1 = 2130837590;
        public static final int chargescreen_new_battery_2 = 2130837591;
        public static final int chargescreen_new_battery_3 = 2130837592;
        public static final int chargescreen_new_battery_4 = 2130837593;
        public static final int chargescreen_new_battery_5 = 2130837594;
        public static final int chargescreen_new_battery_6 = 2130837595;
        public static final int chargescreen_open_news_guide_bg = 2130837596;
        public static final int chargescreen_open_news_guide_bluenews = 2130837597;
        public static final int chargescreen_open_news_guide_button = 2130837598;
        public static final int chargescreen_open_news_guide_close = 2130837599;
        public static final int chargescreen_open_news_guide_phone = 2130837600;
        public static final int chargescreen_open_news_guide_purplenews = 2130837601;
        public static final int chargescreen_open_news_guide_rednews = 2130837602;
        public static final int chargescreen_open_news_guide_shadow = 2130837603;
        public static final int chargescreen_open_news_guide_text1 = 2130837604;
        public static final int chargescreen_open_news_guide_text2 = 2130837605;
        public static final int chargescreen_open_news_guide_text3 = 2130837606;
        public static final int chargescreen_open_news_guide_text4 = 2130837607;
        public static final int chargescreen_open_news_guide_text5 = 2130837608;
        public static final int chargescreen_open_news_guide_text6 = 2130837609;
        public static final int chargescreen_open_news_guide_text7 = 2130837610;
        public static final int chargescreen_remaintime_roundrect_shape = 2130837611;
        /**
         * Five aqi shapes are numbered 1 to 5. Any mapping from an air-quality reading onto them
         * must produce an index from 1 to 5, and a sixth band would need a new constant.
         */
        public static final int chargescreen_right_aqi_roundrect_shape_1 = 2130837612;
        public static final int chargescreen_right_aqi_roundrect_shape_2 = 2130837613;
        public static final int chargescreen_right_aqi_roundrect_shape_3 = 2130837614;
        public static final int chargescreen_right_aqi_roundrect_shape_4 = 2130837615;
        public static final int chargescreen_right_aqi_roundrect_shape_5 = 2130837616;
        /**
         * The value skips from 2130837616 to 2130837618 here. The settings and weather drawables
         * run consecutively from this point through 2130837633.
         */
        public static final int chargescreen_setting_back_white = 2130837618;
        /**
         * Normal and pressed button drawables are separate ids, and the pairing of the two is left
         * to the code or resources that use them.
         */
        public static final int chargescreen_setting_button_normal = 2130837619;
        public static final int chargescreen_setting_button_pressed = 2130837620;
        /**
         * The six small weather icons share their suffixes (mai, qing, wu, xue, yin, yu) with the
         * six regular weather icons below. A weather condition that selects one suffix can
         * therefore choose either size.
         */
        public static final int chargescreen_small_weather_mai = 2130837621;
        public static final int chargescreen_small_weather_qing = 2130837622;
        public static final int chargescreen_small_weather_wu = 2130837623;
        public static final int chargescreen_small_weather_xue = 2130837624;
        public static final int chargescreen_small_weather_yin = 2130837625;
        public static final int chargescreen_small_weather_yu = 2130837626;
        /**
         * threedot_animation is a single drawable resource, separate from the five numbered frames
         * listed above.
         */
        public static final int chargescreen_threedot_animation = 2130837627;
        public static final int chargescreen_weather_mai = 2130837628;
        public static final int chargescreen_weather_qing = 2130837629;
        public static final int chargescreen_weather_wu = 2130837630;
        public static final int chargescreen_weather_xue = 2130837631;
        public static final int chargescreen_weather_yin = 2130837632;
        public static final int chargescreen_weather_yu = 2130837633;
        /**
         * ic_launcher and test_pendant lie far outside the preceding runs, at 2130837765 and
         * 2130838401, so neither can be derived from another drawable constant.
         */
        public static final int ic_launcher = 2130837765;
        public static final int test_pendant = 2130838401;
    }

}
