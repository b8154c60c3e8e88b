/*
 * Holds reader-wide settings as static fields: final error codes, plus resource ids, flags and
 * paths that are not final and can be assigned at run time. Other classes read them:
 * MozzoFileProxy uses the storage directory, and MozzoAlphaAnimation uses the filtering default.
 */
package com.melvarex.mozzo;

public class MozzoConsts {

  /**
   * The twelve final codes from here to ERROR_LOADING_IA are all distinct and lie within 0x03F2 to
   * 0x03FD, so each code identifies one case.
   */
  public static final int    NO_CONNEXION                         = 0x03F8;

  public static final int    SERVER_DOWN                          = 0x03F7;

  public static final int    DIAG_ERROR_DL_MZ                     = 0x03F3;

  public static final int    DIAG_ERROR_LOAD_MZ                   = 0x03FD;

  public static final int    BAD_LOGIN                            = 0x03F6;

  public static final int    NO_LOGIN                             = 0x03F4;

  public static final int    NO_PWD                               = 0x03F5;

  public static final int    DIAG_NOT_ENOUGH_SPACE_MZ             = 0x03F2;

  public static final int    DIAG_SERVER_BAD_DATA                 = 0x03FB;

  public static final int    DIAG_VIDEO_ERROR                     = 0x03F9;

  public static final int    ERROR_INIT_MAG                       = 0x03FA;

  public static final int    ERROR_LOADING_IA                     = 0x03FC;

  /**
   * These seven ids have no initializer, so they hold 0 until assigned.
   */
  public static int          RES_ID_FULLSCREEN_WEBVIEW;

  public static int          RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON;

  public static int          RES_ID_FULLSCREEN_WEBVIEW_LOADER;

  public static int          RES_RELATIVE_LAYOUT_FULLSCREEN_WEBVIEW;

  public static int          RES_WEBVIEW_VIDEO_FULLSCREEN;

  public static int          RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT;

  public static int          RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT;

  /**
   * Here -1 marks an id that has not been assigned yet.
   */
  public static int          RES_DRAW_CLOSE_SEL                   = -1;

  public static int          RES_DRAW_CLOSE_BMP                   = -1;

  public static int          RES_DRAW_BACKGROUND                  = -1;

  public static int          RES_DRAW_PAGECOUNT                   = -1;

  public static boolean      FILTER_BITMAP                        = true;

  public static String       kewegoKey                            = "";

  /**
   * MozzoAlphaAnimation copies this into filteringOn for the last tenth of its animation.
   */
  public static boolean      FILTER_BITMAP_DEFAULT                = true;

  /**
   * MozzoFileProxy appends this to the external storage path whenever overloadedDir is null or
   * empty.
   */
  public static String       MOZZO_DIR                            = "/Android/data/com.melvarex.mozzo/Mozzo";

  public static String       MOZZO_OLD_DIR                        = "/Mozzo";

  public static int          RES_LAYOUT_MOZZOREADER               = -1;

  public static int          RES_ID_PAGE_BUTTON                   = -1;

  public static int          RES_ID_READER_CONTROLLER             = -1;

  public static int          RES_ID_PAGE_BAR                      = -1;

  public static int          RES_ID_CURRENT_PAGE_LABEL            = -1;

  public static int          RES_ID_PAGE_NAV_BAR                  = -1;

  public static boolean      POWERPOINT_MODE                      = false;

  public static String       VERSION                              = "1.0.3";

}
