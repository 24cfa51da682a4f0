package de.lanrara.takecam;

/** Ressourcen-Konstanten. */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_add = 0x7f07006d, ic_back = 0x7f07006e, ic_bars = 0x7f07006f, ic_blur = 0x7f070070;
        public static int ic_check = 0x7f070077, ic_chevron_left = 0x7f070078, ic_chevron_right = 0x7f070079, ic_close = 0x7f07007a;
        public static int ic_delete = 0x7f07007b, ic_drag_handle = 0x7f07007c, ic_dual = 0x7f07007d, ic_edit = 0x7f07007e;
        public static int ic_export = 0x7f07007f, ic_flash_auto = 0x7f070080, ic_flash_off = 0x7f070081, ic_flash_on = 0x7f070082;
        public static int ic_folder = 0x7f070083, ic_format_landscape = 0x7f070084, ic_format_portrait = 0x7f070085, ic_gallery = 0x7f070086;
        public static int ic_launcher_background = 0x7f070087, ic_launcher_foreground = 0x7f070088, ic_list = 0x7f070089, ic_lock = 0x7f07008a;
        public static int ic_lock_open = 0x7f07008b, ic_mic = 0x7f07008c, ic_more = 0x7f07008d, ic_palette = 0x7f07008e;
        public static int ic_pause = 0x7f07008f, ic_photo = 0x7f070090, ic_play = 0x7f070091, ic_qr = 0x7f070092;
        public static int ic_resize = 0x7f070093, ic_rotate = 0x7f070094, ic_selfie = 0x7f070095, ic_settings = 0x7f070096;
        public static int ic_split = 0x7f070097, ic_sun = 0x7f070098, ic_switch_camera = 0x7f070099, ic_trim_end = 0x7f07009a;
        public static int ic_trim_start = 0x7f07009b, ic_undo = 0x7f07009c, ic_videocam = 0x7f07009d, ic_warning = 0x7f07009e;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int take_count = 0x7f0d0000;

        private plurals() {
        }
    }

    public static final class string {
        public static int about_description = 0x7f0f001b, about_developer = 0x7f0f001c, about_developer_name = 0x7f0f001d;
        public static int about_privacy = 0x7f0f001e, about_title = 0x7f0f001f, about_version = 0x7f0f0020, about_website = 0x7f0f0021;
        public static int app_name = 0x7f0f0025, apply = 0x7f0f0026, back = 0x7f0f0027, blur_fill = 0x7f0f0028, blur_fill_note = 0x7f0f0029;
        public static int camera_error = 0x7f0f0031, cancel = 0x7f0f0032;
        public static int copy_banner = 0x7f0f0047, copy_dialog_title = 0x7f0f0048, copy_to_project = 0x7f0f0049;
        public static int create = 0x7f0f004a, cut = 0x7f0f004b;
        public static int delete = 0x7f0f004e, delete_after_export = 0x7f0f004f, delete_last_text = 0x7f0f0050, delete_last_title = 0x7f0f0051;
        public static int delete_project_no = 0x7f0f0052, delete_project_title = 0x7f0f0053, delete_project_yes = 0x7f0f0054;
        public static int dual_failed = 0x7f0f0056, dual_resize = 0x7f0f0057, edit = 0x7f0f0058, edit_no_takes = 0x7f0f0059, edit_takes_info = 0x7f0f005a;
        public static int export = 0x7f0f0064, export_all_single = 0x7f0f0065, export_done_delete_text = 0x7f0f0066, export_done_title = 0x7f0f0067;
        public static int export_failed_text = 0x7f0f0068, export_failed_title = 0x7f0f0069, export_running = 0x7f0f006a, export_saving = 0x7f0f006b;
        public static int export_short = 0x7f0f006c, export_single = 0x7f0f006d, exported = 0x7f0f006e, exposure_lock = 0x7f0f006f, exposure_unlock = 0x7f0f0070;
        public static int flash_auto = 0x7f0f0071, flash_off = 0x7f0f0072, flash_on = 0x7f0f0073, folder_open_failed = 0x7f0f0074;
        public static int format_landscape = 0x7f0f0075, format_portrait = 0x7f0f0076, import_done = 0x7f0f0077, import_failed = 0x7f0f0078;
        public static int import_no_picker = 0x7f0f0079, import_partial = 0x7f0f007a, importing_progress = 0x7f0f007b, importing_title = 0x7f0f007c;
        public static int insert_banner = 0x7f0f007f, insert_banner_start = 0x7f0f0080, insert_camera = 0x7f0f0081, insert_done = 0x7f0f0082, insert_gallery = 0x7f0f0083;
        public static int insert_here = 0x7f0f0084, insert_menu = 0x7f0f0085, menu_rotate = 0x7f0f00c8, mic_auto = 0x7f0f00c9, mic_hint = 0x7f0f00ca, mic_level_failed = 0x7f0f00cb;
        public static int mic_level_hint = 0x7f0f00cc, mic_level_title = 0x7f0f00cd, mic_none_connected = 0x7f0f00ce, mic_refresh = 0x7f0f00cf, mic_status_lost = 0x7f0f00d0, mic_status_ok = 0x7f0f00d1, mic_title = 0x7f0f00d2;
        public static int mirror_front = 0x7f0f00d3, mode_drag = 0x7f0f00d4, mode_dual = 0x7f0f00d5, mode_order_hint = 0x7f0f00d6, mode_order_title = 0x7f0f00d7;
        public static int mode_photo = 0x7f0f00d8, mode_selfie = 0x7f0f00d9, mode_video = 0x7f0f00da, more = 0x7f0f00db, move_banner = 0x7f0f00dc, move_dialog_title = 0x7f0f00dd;
        public static int move_here = 0x7f0f00de, move_no_other = 0x7f0f00df, move_to_project = 0x7f0f00e0, new_project = 0x7f0f00e2, new_project_title = 0x7f0f00e3;
        public static int next_take = 0x7f0f00e4, no_project = 0x7f0f00e5, no_projects = 0x7f0f00e6, ok = 0x7f0f00e8, pause = 0x7f0f00e9, permission_open_settings = 0x7f0f00ea, permission_request = 0x7f0f00eb;
        public static int permission_text = 0x7f0f00ec, permission_title = 0x7f0f00ed, photo_delete = 0x7f0f00ee, photo_delete_failed = 0x7f0f00ef, photo_delete_title = 0x7f0f00f0;
        public static int photo_failed = 0x7f0f00f1, photo_gallery = 0x7f0f00f2, photo_saved = 0x7f0f00f3, photo_separate = 0x7f0f00f4, photo_separate_none = 0x7f0f00f5, play = 0x7f0f00f6;
        public static int playback_close = 0x7f0f00f7, playback_open = 0x7f0f00f8, preview_on_delete = 0x7f0f00f9, previous_take = 0x7f0f00fa, project_landscape = 0x7f0f00fb;
        public static int project_menu = 0x7f0f00fc, project_name = 0x7f0f00fd, project_portrait = 0x7f0f00fe, projects = 0x7f0f00ff, qr_open = 0x7f0f0100, record_start = 0x7f0f0103, record_stop = 0x7f0f0104;
        public static int rename = 0x7f0f0105, rename_title = 0x7f0f0106, reset = 0x7f0f0107, save = 0x7f0f0108, section_projects = 0x7f0f010a, section_recording = 0x7f0f010b;
        public static int selfie_brightness = 0x7f0f010d, selfie_color = 0x7f0f010e, settings = 0x7f0f010f, settings_title = 0x7f0f0110, single_separate = 0x7f0f0111, single_separate_none = 0x7f0f0112, split = 0x7f0f0114;
        public static int split_too_close = 0x7f0f0115, start_in_photo = 0x7f0f0116, storage_choose = 0x7f0f011b, storage_default_photos = 0x7f0f011c, storage_default_single = 0x7f0f011d, storage_default_videos = 0x7f0f011e;
        public static int storage_photos = 0x7f0f011f, storage_reset = 0x7f0f0120, storage_same = 0x7f0f0121, storage_single = 0x7f0f0122, storage_title = 0x7f0f0123, storage_unavailable = 0x7f0f0124;
        public static int storage_videos = 0x7f0f0125, switch_camera = 0x7f0f0126, take_bars = 0x7f0f0129, take_blur = 0x7f0f012a, take_copied = 0x7f0f012b, take_copy_failed = 0x7f0f012c;
        public static int take_deleted = 0x7f0f012d, take_failed = 0x7f0f012e, take_move_failed = 0x7f0f012f, take_moved = 0x7f0f0130, take_photo = 0x7f0f0131, take_rotate = 0x7f0f0132;
        public static int takes_info = 0x7f0f0133, timeline_zoom_hint = 0x7f0f0135, torch_off = 0x7f0f0138, torch_on = 0x7f0f0139, trim_end_here = 0x7f0f013a;
        public static int trim_info = 0x7f0f013b, trim_position = 0x7f0f013c, trim_start_here = 0x7f0f013d, trimmed_suffix = 0x7f0f013e, undo = 0x7f0f013f;

        private string() {
        }
    }
}
