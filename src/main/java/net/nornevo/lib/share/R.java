package net.nornevo.lib.share;

public final class R {
	public static final class attr {
		public static final int layoutManager = 2130772208;
		public static final int reverseLayout = 2130772210;
		public static final int spanCount = 2130772209;
		public static final int stackFromEnd = 2130772211;
	}
	public static final class drawable {
		public static final int button_bg = 2130837717;
		public static final int close = 2130837738;
		public static final int comic_details_share_qq_selector;
		public static final int comic_details_share_qzone_selector;
		public static final int comic_details_share_sina_selector;
		public static final int comic_details_share_wechat_selector;
		public static final int comic_details_share_wxcircle_selector;
		public static final int ic_nornevo;
		public static final int ic_launcher = 2130837911;
		public static final int qq = 2130838003;
		public static final int qq_press = 2130838004;
		public static final int qzone = 2130838005;
		public static final int qzone_press = 2130838006;
		public static final int sina = 2130838073;
		public static final int sina_press = 2130838074;
		public static final int umeng_socialize_action_back = 2130838102;
		public static final int umeng_socialize_action_back_normal = 2130838103;
		public static final int umeng_socialize_action_back_selected = 2130838104;
		public static final int umeng_socialize_at_button = 2130838105;
		public static final int umeng_socialize_at_normal = 2130838106;
		public static final int umeng_socialize_at_selected = 2130838107;
		public static final int umeng_socialize_bind_bg = 2130838108;
		public static final int umeng_socialize_button_blue = 2130838109;
		public static final int umeng_socialize_button_grey = 2130838110;
		public static final int umeng_socialize_button_grey_blue = 2130838111;
		public static final int umeng_socialize_button_login = 2130838112;
		public static final int umeng_socialize_button_login_normal = 2130838113;
		public static final int umeng_socialize_button_login_pressed = 2130838114;
		public static final int umeng_socialize_button_red = 2130838115;
		public static final int umeng_socialize_button_red_blue = 2130838116;
		public static final int umeng_socialize_button_white = 2130838117;
		public static final int umeng_socialize_button_white_blue = 2130838118;
		public static final int umeng_socialize_default_avatar = 2130838119;
		public static final int umeng_socialize_douban_off = 2130838120;
		public static final int umeng_socialize_douban_on = 2130838121;
		public static final int umeng_socialize_facebook = 2130838122;
		public static final int umeng_socialize_fetch_image = 2130838123;
		public static final int umeng_socialize_follow_check = 2130838124;
		public static final int umeng_socialize_follow_off = 2130838125;
		public static final int umeng_socialize_follow_on = 2130838126;
		public static final int umeng_socialize_google = 2130838127;
		public static final int umeng_socialize_light_bar_bg = 2130838128;
		public static final int umeng_socialize_light_bar_bg_pad = 2130838129;
		public static final int umeng_socialize_location_ic = 2130838130;
		public static final int umeng_socialize_location_off = 2130838131;
		public static final int umeng_socialize_location_on = 2130838132;
		public static final int umeng_socialize_nav_bar_bg = 2130838133;
		public static final int umeng_socialize_nav_bar_bg_pad = 2130838134;
		public static final int umeng_socialize_oauth_check = 2130838135;
		public static final int umeng_socialize_oauth_check_off = 2130838136;
		public static final int umeng_socialize_oauth_check_on = 2130838137;
		public static final int umeng_socialize_qq_off = 2130838138;
		public static final int umeng_socialize_qq_on = 2130838139;
		public static final int umeng_socialize_qzone_off = 2130838140;
		public static final int umeng_socialize_qzone_on = 2130838141;
		public static final int umeng_socialize_refersh = 2130838142;
		public static final int umeng_socialize_renren_off = 2130838143;
		public static final int umeng_socialize_renren_on = 2130838144;
		public static final int umeng_socialize_search_icon = 2130838145;
		public static final int umeng_socialize_shape_solid_black = 2130838146;
		public static final int umeng_socialize_shape_solid_grey = 2130838147;
		public static final int umeng_socialize_share_music = 2130838148;
		public static final int umeng_socialize_share_pic = 2130838149;
		public static final int umeng_socialize_share_to_button = 2130838150;
		public static final int umeng_socialize_share_transparent_corner = 2130838151;
		public static final int umeng_socialize_share_video = 2130838152;
		public static final int umeng_socialize_shareboard_item_background = 2130838153;
		public static final int umeng_socialize_sidebar_normal = 2130838154;
		public static final int umeng_socialize_sidebar_selected = 2130838155;
		public static final int umeng_socialize_sidebar_selector = 2130838156;
		public static final int umeng_socialize_sina_off = 2130838157;
		public static final int umeng_socialize_sina_on = 2130838158;
		public static final int umeng_socialize_title_back_bt = 2130838159;
		public static final int umeng_socialize_title_back_bt_normal = 2130838160;
		public static final int umeng_socialize_title_back_bt_selected = 2130838161;
		public static final int umeng_socialize_title_right_bt = 2130838162;
		public static final int umeng_socialize_title_right_bt_normal = 2130838163;
		public static final int umeng_socialize_title_right_bt_selected = 2130838164;
		public static final int umeng_socialize_title_tab_button_left = 2130838165;
		public static final int umeng_socialize_title_tab_button_right = 2130838166;
		public static final int umeng_socialize_title_tab_left_normal = 2130838167;
		public static final int umeng_socialize_title_tab_left_pressed = 2130838168;
		public static final int umeng_socialize_title_tab_right_normal = 2130838169;
		public static final int umeng_socialize_title_tab_right_pressed = 2130838170;
		public static final int umeng_socialize_twitter = 2130838171;
		public static final int umeng_socialize_tx_off = 2130838172;
		public static final int umeng_socialize_tx_on = 2130838173;
		public static final int umeng_socialize_wechat = 2130838174;
		public static final int umeng_socialize_wechat_gray = 2130838175;
		public static final int umeng_socialize_window_shadow_pad = 2130838176;
		public static final int umeng_socialize_wxcircle = 2130838177;
		public static final int umeng_socialize_wxcircle_gray = 2130838178;
		public static final int umeng_socialize_x_button = 2130838179;
		public static final int wechat = 2130838203;
		public static final int wechat_press = 2130838204;
		public static final int wxcircle = 2130838215;
		public static final int wxcircle_press = 2130838216;

		static {
			comic_details_share_qq_selector = 2130837739;
			comic_details_share_qzone_selector = 2130837740;
			comic_details_share_sina_selector = 2130837741;
			comic_details_share_wechat_selector = 2130837742;
			comic_details_share_wxcircle_selector = 2130837743;
			ic_nornevo = 2130837910;
		}
	}
	public static final class style {
		public static final int Theme_UMDefault = 2131230953;
		public static final int Theme_UMDialog = 2131230954;
		public static final int my_dialog_animation;
		public static final int my_dialog_fragment_style;
		public static final int umeng_socialize_action_bar_item_im = 2131231051;
		public static final int umeng_socialize_action_bar_item_tv = 2131231052;
		public static final int umeng_socialize_action_bar_itemlayout = 2131231053;
		public static final int umeng_socialize_dialog_anim_fade = 2131231054;
		public static final int umeng_socialize_dialog_animations = 2131231055;
		public static final int umeng_socialize_divider = 2131231056;
		public static final int umeng_socialize_edit_padding = 2131231057;
		public static final int umeng_socialize_list_item = 2131231058;
		public static final int umeng_socialize_popup_dialog = 2131231059;
		public static final int umeng_socialize_popup_dialog_anim = 2131231060;
		public static final int umeng_socialize_shareboard_animation = 2131231061;

		static {
			my_dialog_animation = 2131231039;
			my_dialog_fragment_style = 2131231040;
		}
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 2131165254;
		public static final int activity_vertical_margin = 2131165303;
		public static final int alphabet_size = 2131165304;
		public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165330;
		public static final int umeng_socialize_pad_window_height = 2131165364;
		public static final int umeng_socialize_pad_window_width = 2131165365;
		public static final int umeng_socialize_shareboard_image_length = 2131165246;
		public static final int umeng_socialize_shareboard_pltform_name_length = 2131165247;
	}
	public static final class string {
		public static final int action_settings = 2131100247;
		public static final int app_name = 2131099712;
		public static final int hello_world = 2131099871;
		public static final int pull_to_refresh_pull_label = 2131099996;
		public static final int pull_to_refresh_refreshing_label = 2131099997;
		public static final int pull_to_refresh_release_label = 2131099998;
		public static final int pull_to_refresh_tap_label = 2131100253;
		public static final int share_to = 2131100254;
		public static final int umeng_example_home_btn_plus = 2131100258;
		public static final int umeng_socialize_back = 2131100261;
		public static final int umeng_socialize_cancel_btn_str = 2131100262;
		public static final int umeng_socialize_comment = 2131100263;
		public static final int umeng_socialize_comment_detail = 2131100264;
		public static final int umeng_socialize_content_hint = 2131100265;
		public static final int umeng_socialize_friends = 2131100266;
		public static final int umeng_socialize_img_des = 2131100267;
		public static final int umeng_socialize_login = 2131100268;
		public static final int umeng_socialize_login_qq = 2131100269;
		public static final int umeng_socialize_msg_hor = 2131100270;
		public static final int umeng_socialize_msg_min = 2131100271;
		public static final int umeng_socialize_msg_sec = 2131100272;
		public static final int umeng_socialize_near_At = 2131100273;
		public static final int umeng_socialize_network_break_alert = 2131100274;
		public static final int umeng_socialize_send = 2131100275;
		public static final int umeng_socialize_send_btn_str = 2131100276;
		public static final int umeng_socialize_share = 2131100277;
		public static final int umeng_socialize_share_content = 2131100278;
		public static final int umeng_socialize_text_add_custom_platform = 2131100279;
		public static final int umeng_socialize_text_authorize = 2131100280;
		public static final int umeng_socialize_text_choose_account = 2131100281;
		public static final int umeng_socialize_text_comment_hint = 2131100282;
		public static final int umeng_socialize_text_douban_key = 2131100283;
		public static final int umeng_socialize_text_friend_list = 2131100284;
		public static final int umeng_socialize_text_loading_message = 2131100285;
		public static final int umeng_socialize_text_login_fail = 2131100286;
		public static final int umeng_socialize_text_qq_key = 2131100287;
		public static final int umeng_socialize_text_qq_zone_key = 2131100288;
		public static final int umeng_socialize_text_renren_key = 2131100289;
		public static final int umeng_socialize_text_sina_key = 2131100290;
		public static final int umeng_socialize_text_tencent_key = 2131100291;
		public static final int umeng_socialize_text_tencent_no_connection = 2131100292;
		public static final int umeng_socialize_text_tencent_no_install = 2131100293;
		public static final int umeng_socialize_text_tencent_oauth_login_fail = 2131100294;
		public static final int umeng_socialize_text_tencent_version_no_match = 2131100295;
		public static final int umeng_socialize_text_ucenter = 2131100296;
		public static final int umeng_socialize_text_unauthorize = 2131100297;
		public static final int umeng_socialize_text_visitor = 2131100298;
		public static final int umeng_socialize_text_waitting = 2131100299;
		public static final int umeng_socialize_text_waitting_message = 2131100300;
		public static final int umeng_socialize_text_waitting_qq = 2131100301;
		public static final int umeng_socialize_text_waitting_qzone = 2131100302;
		public static final int umeng_socialize_text_waitting_redirect = 2131100303;
		public static final int umeng_socialize_text_waitting_share = 2131100304;
		public static final int umeng_socialize_text_waitting_weixin = 2131100305;
		public static final int umeng_socialize_text_waitting_weixin_circle = 2131100306;
		public static final int umeng_socialize_text_waitting_yixin = 2131100307;
		public static final int umeng_socialize_text_waitting_yixin_circle = 2131100308;
		public static final int umeng_socialize_text_weixin_circle_key = 2131100309;
		public static final int umeng_socialize_text_weixin_key = 2131100310;
		public static final int umeng_socialize_tip_blacklist = 2131100311;
		public static final int umeng_socialize_tip_loginfailed = 2131100312;
		public static final int umeng_socialize_ucenter_login_title_guide = 2131100313;
		public static final int umeng_socialize_ucenter_login_title_platform = 2131100314;
	}
	public static final class id {
		public static final int header = 2131559387;
		public static final int hold_1 = 2131559297;
		public static final int hold_2 = 2131559300;
		public static final int item_touch_helper_previous_elevation = 2131558409;
		public static final int listView = 2131559373;
		public static final int progress_bar_parent = 2131559398;
		public static final int search_text = 2131559372;
		public static final int section = 2131559370;
		public static final int share_board_clip;
		public static final int share_board_dismiss;
		public static final int share_contents;
		public static final int share_contents_layout;
		public static final int slideBar = 2131559374;
		public static final int title = 2131558503;
		public static final int umeng_socialize_alert_body = 2131559377;
		public static final int umeng_socialize_alert_button = 2131559379;
		public static final int umeng_socialize_alert_footer = 2131559378;
		public static final int umeng_socialize_avatar_imv = 2131559317;
		public static final int umeng_socialize_bind_cancel = 2131559386;
		public static final int umeng_socialize_bind_douban = 2131559384;
		public static final int umeng_socialize_bind_no_tip = 2131559385;
		public static final int umeng_socialize_bind_qzone = 2131559380;
		public static final int umeng_socialize_bind_renren = 2131559383;
		public static final int umeng_socialize_bind_sina = 2131559382;
		public static final int umeng_socialize_bind_tel = 2131559381;
		public static final int umeng_socialize_first_area = 2131559390;
		public static final int umeng_socialize_first_area_title = 2131559389;
		public static final int umeng_socialize_follow = 2131559395;
		public static final int umeng_socialize_follow_check = 2131559396;
		public static final int umeng_socialize_follow_layout = 2131559402;
		public static final int umeng_socialize_full_alert_dialog_divider = 2131559393;
		public static final int umeng_socialize_full_alert_dialog_item_icon = 2131559319;
		public static final int umeng_socialize_full_alert_dialog_item_status = 2131559321;
		public static final int umeng_socialize_full_alert_dialog_item_text = 2131559320;
		public static final int umeng_socialize_line_serach = 2131559371;
		public static final int umeng_socialize_list_fds = 2131559314;
		public static final int umeng_socialize_list_fds_root = 2131559316;
		public static final int umeng_socialize_list_progress = 2131559315;
		public static final int umeng_socialize_list_recently_fds_root = 2131559313;
		public static final int umeng_socialize_location_ic = 2131559404;
		public static final int umeng_socialize_location_progressbar = 2131559405;
		public static final int umeng_socialize_platforms_lv = 2131559324;
		public static final int umeng_socialize_platforms_lv_second = 2131559325;
		public static final int umeng_socialize_post_fetch_image = 2131559412;
		public static final int umeng_socialize_progress = 2131559375;
		public static final int umeng_socialize_second_area = 2131559392;
		public static final int umeng_socialize_second_area_title = 2131559391;
		public static final int umeng_socialize_share_at = 2131559406;
		public static final int umeng_socialize_share_bottom_area = 2131559401;
		public static final int umeng_socialize_share_edittext = 2131559410;
		public static final int umeng_socialize_share_info = 2131559323;
		public static final int umeng_socialize_share_location = 2131559403;
		public static final int umeng_socialize_share_previewImg = 2131559407;
		public static final int umeng_socialize_share_previewImg_progressbar = 2131559409;
		public static final int umeng_socialize_share_previewImg_remove = 2131559408;
		public static final int umeng_socialize_share_root = 2131559399;
		public static final int umeng_socialize_share_titlebar = 2131559400;
		public static final int umeng_socialize_share_word_num = 2131559411;
		public static final int umeng_socialize_shareboard_image;
		public static final int umeng_socialize_shareboard_pltform_name;
		public static final int umeng_socialize_spinner_img = 2131559413;
		public static final int umeng_socialize_spinner_txt = 2131559414;
		public static final int umeng_socialize_switcher = 2131559312;
		public static final int umeng_socialize_text_view = 2131559318;
		public static final int umeng_socialize_tipinfo = 2131559376;
		public static final int umeng_socialize_title = 2131559322;
		public static final int umeng_socialize_title_bar_leftBt = 2131559415;
		public static final int umeng_socialize_title_bar_middleTv = 2131559416;
		public static final int umeng_socialize_title_bar_middle_tab = 2131559417;
		public static final int umeng_socialize_title_bar_rightBt = 2131559420;
		public static final int umeng_socialize_title_bar_rightBt_progress = 2131559421;
		public static final int umeng_socialize_title_middle_left = 2131559418;
		public static final int umeng_socialize_title_middle_right = 2131559419;
		public static final int umeng_socialize_titlebar = 2131559394;
		public static final int umeng_xp_ScrollView = 2131559388;
		public static final int webView = 2131559397;

		static {
			share_board_clip = 2131559306;
			share_board_dismiss = 2131559304;
			share_contents = 2131559305;
			share_contents_layout = 2131558822;
			umeng_socialize_shareboard_image = 2131559298;
			umeng_socialize_shareboard_pltform_name = 2131559299;
		}
	}
	public static final class color {
		public static final int umeng_socialize_color_group = 2131427456;
		public static final int umeng_socialize_comments_bg = 2131427457;
		public static final int umeng_socialize_divider = 2131427458;
		public static final int umeng_socialize_edit_bg = 2131427459;
		public static final int umeng_socialize_grid_divider_line = 2131427460;
		public static final int umeng_socialize_list_item_bgcolor = 2131427461;
		public static final int umeng_socialize_list_item_textcolor = 2131427462;
		public static final int umeng_socialize_text_friends_list = 2131427463;
		public static final int umeng_socialize_text_share_content = 2131427464;
		public static final int umeng_socialize_text_time = 2131427465;
		public static final int umeng_socialize_text_title = 2131427466;
		public static final int umeng_socialize_text_ucenter = 2131427467;
		public static final int umeng_socialize_ucenter_bg = 2131427468;
	}
	public static final class integer {
		public static final int num;

		static {
			num = 2131361796;
		}
	}
	public static final class styleable {
		public static final int RecyclerView_android_orientation = 0;
		public static final int RecyclerView_layoutManager = 1;
		public static final int RecyclerView_reverseLayout = 3;
		public static final int RecyclerView_spanCount = 2;
		public static final int RecyclerView_stackFromEnd = 4;
		public static final int[] RecyclerView = {16842948, 2130772208, 2130772209, 2130772210, 2130772211};
	}
	public static final class anim {
		public static final int umeng_socialize_fade_in = 2130968631;
		public static final int umeng_socialize_fade_out = 2130968632;
		public static final int umeng_socialize_shareboard_animation_in = 2130968633;
		public static final int umeng_socialize_shareboard_animation_out = 2130968634;
		public static final int umeng_socialize_slide_in_from_bottom = 2130968635;
		public static final int umeng_socialize_slide_out_from_bottom = 2130968636;
	}
	public static final class layout {
		public static final int activity_main = 2130903076;
		public static final int share_item;
		public static final int share_layout;
		public static final int umeng_bak_at_list = 2130903284;
		public static final int umeng_bak_at_list_item = 2130903285;
		public static final int umeng_bak_platform_item_simple = 2130903286;
		public static final int umeng_bak_platform_selector_dialog = 2130903287;
		public static final int umeng_socialize_at_item = 2130903305;
		public static final int umeng_socialize_at_overlay = 2130903306;
		public static final int umeng_socialize_at_view = 2130903307;
		public static final int umeng_socialize_base_alert_dialog = 2130903308;
		public static final int umeng_socialize_base_alert_dialog_button = 2130903309;
		public static final int umeng_socialize_bind_select_dialog = 2130903310;
		public static final int umeng_socialize_composer_header = 2130903311;
		public static final int umeng_socialize_failed_load_page = 2130903312;
		public static final int umeng_socialize_full_alert_dialog = 2130903313;
		public static final int umeng_socialize_full_alert_dialog_item = 2130903314;
		public static final int umeng_socialize_full_curtain = 2130903315;
		public static final int umeng_socialize_oauth_dialog = 2130903316;
		public static final int umeng_socialize_post_share = 2130903317;
		public static final int umeng_socialize_shareboard_item = 2130903318;
		public static final int umeng_socialize_simple_spinner_item = 2130903319;
		public static final int umeng_socialize_titile_bar = 2130903320;

		static {
			share_item = 2130903277;
			share_layout = 2130903279;
		}
	}
}
