/*
 * Holds the app's global constants: host URLs and image paths derived from them, key strings,
 * request and loader codes, delays, cache timeouts and page sizes. Every field is static final and
 * set by a constant expression, so the Java compiler copies the values into the classes that read
 * them. After changing one, those classes must be recompiled too. DEBUG follows BuildConfig.DEBUG
 * in the same way.
 */
package de.priderio.app;

/**
 * This class contains all global constants for the application
 *
 */
public class Constants {

	/** constants for all the pictures displayed in the profile **/
	public static final String TU_MAIN_URL = "https://www.portal.example";
	/**
	 * None of the image paths below build on this host; they all use TU_MAIN_URL.
	 */
	public static final String TU_BETA_URL = "https://beta.portal.example";
	/**
	 * These paths are joined at compile time from TU_MAIN_URL, so changing the host moves all
	 * four. Each ends with a slash so a file name can be appended directly.
	 */
	public static final String TU_IMAGE_NORMAL = TU_MAIN_URL + "/fotos/profil/";
	public static final String TU_IMAGE_MEDIUM = TU_MAIN_URL + "/fotos/profil/medium/";
	public static final String TU_IMAGE_SMALL = TU_MAIN_URL + "/fotos/profil/small/";
	public static final String TU_IMAGE_MOBILE = TU_MAIN_URL + "/fotos/profil/mobile/";
	/**
	 * A bare directory name with no leading or trailing slash.
	 */
	public static final String PHOTO_DIR = "TUPictures";
	
	/**
	 * These key strings are matched exactly, so changing one stops it matching entries written
	 * under the old text.
	 */
	public static final String PREF_FIRST_USAGE = "tu_first_usage";
	public static final String PREF_LAST_SEARCHED = "tu_last_searched";
	public static final String LAST_PHOTO = "tu_last_photo";
	public static final String PREF_IMAGE_CACHE = "prefImageCache";
	/**
	 * Unlike the short keys above, these two carry the package name as a prefix.
	 */
	public static final String PREF_NETWORK_FAILED_MSG = "de.priderio.app.network.failed.message";
	public static final String PREF_LAST_APP_VERSION = "de.priderio.app.last_app_version";
	
	/**
	 * Key strings are namespaced as the package name followed by a feature path.
	 */
	public static final String F_USER_ID = "de.priderio.app.user.id";
	public static final String F_IMAGE_URL = "de.priderio.app.image_url";
	
	/**
	 * F_IMAGE_THUMBS_URLS begins with this string but is a different key, because keys are
	 * compared as whole strings.
	 */
	public static final String F_IMAGE_URLS = "de.priderio.app.images";
	public static final String F_IMAGE_THUMBS_URLS = "de.priderio.app.images.thumbs";
	public static final String F_MESSAGE_ID = "de.priderio.app.message.id";
	public static final String F_MESSAGE_TO_CHAT = "de.priderio.app.message.to_chat";
	public static final String F_MESSAGE_PUSH = "de.priderio.app.message.push";
	public static final String F_MESSAGE_SHARE = "de.priderio.app.message.share";
	public static final String F_MESSAGE_TEXT = "de.priderio.app.message.text";
	
	public static final String F_MOVIE_ID = "de.priderio.app.movie.id";
	public static final String F_MOVIE_TITLE = "de.priderio.app.movie.title";
	public static final String F_MOVIE_DESCRIPTION = "de.priderio.app.movie.description";
	
	/**
	 * Keys for one forum flow share the prefix ".forum.", then thread, topic, post or compose.
	 */
	public static final String F_FORUM_TOPIC_ID = "de.priderio.app.forum.topic.id";
	public static final String F_FORUM_TOPIC_TITLE = "de.priderio.app.forum.topic.title";
	public static final String F_FORUM_THREAD_ID = "de.priderio.app.forum.thread.id";
	public static final String F_FORUM_THREAD_TITLE = "de.priderio.app.forum.thread.title";
	public static final String F_FORUM_THREAD_CLOSED = "de.priderio.app.forum.thread.closed";
	public static final String F_FORUM_POST_USER_ID = "de.priderio.app.forum.post.user.id";
	public static final String F_FORUM_POST_ID = "de.priderio.app.forum.post.id";
	public static final String F_FORUM_POST_QUOTE_TEXT = "de.priderio.app.forum.post.quoteText";
	public static final String F_FORUM_POST_EDIT_TEXT = "de.priderio.app.forum.post.editText";
	public static final String F_FORUM_POST_EDIT_SUBJECT = "de.priderio.app.forum.post.editSubject";
	public static final String F_FORUM_COMPOSE_MODE = "de.priderio.app.forum.compose_mode";
	
	/**
	 * Every key in this block begins with ".redaktion.", then article or shortnews.
	 */
	public static final String F_REDAKTION_ARTICLE_ID = "de.priderio.app.redaktion.article.id";
	public static final String F_REDAKTION_ARTICLE_IMAGES = "de.priderio.app.redaktion.article.images";
	public static final String F_REDAKTION_ARTICLE_IMAGES_POSITION = "de.priderio.app.redaktion.article.images.position";
	public static final String F_REDAKTION_ARTICLE_COMMENTS_NUM = "de.priderio.app.redaktion.article.comments_num";
	public static final String F_REDAKTION_ARTICLE_COMMENT_REPLY_TO = "de.priderio.app.redaktion.article.comment.reply_to";
	public static final String F_REDAKTION_ARTICLE_COMMENTS_ALLOWED = "de.priderio.app.redaktion.article.comments_allowed";
	public static final String F_REDAKTION_ARTICLE_DATE = "de.priderio.app.redaktion.article.date";
	public static final String F_REDAKTION_ARTICLE_TITLE = "de.priderio.app.redaktion.article.title";
	public static final String F_REDAKTION_ARTICLE_TEXT = "de.priderio.app.redaktion.article.text";
	public static final String F_REDAKTION_ARTICLE_AUTHOR = "de.priderio.app.redaktion.article.author";
	public static final String F_REDAKTION_SHORTNEWS_ID = "de.priderio.app.redaktion.shortnews.id";
	/**
	 * The F_EMEETING keys and the PREF_EMEETING keys below are different strings, so values under
	 * one cannot overwrite the other.
	 */
	public static final String F_EMEETING_GENDER = "de.priderio.app.emeeting.gender";
	public static final String F_EMEETING_AGE = "de.priderio.app.emeeting.age";
	public static final String F_EMEETING_MESSAGE = "de.priderio.app.emeeting.message";
	public static final String PREF_EMEETING_GENDER = "de.priderio.app.emeeting.last_choosen_gender";
	public static final String PREF_EMEETING_AGE = "de.priderio.app.emeeting.last_choosen_age";
	
	public static final String F_PHOTOS_GALLERY_ID = "de.priderio.app.photos.gallery_id";
	public static final String F_PHOTOS_GALLERY_SHOULD_COUNT = "de.priderio.app.photos.count";
	
	/**
	 * These three keys have no package prefix and use plain short names.
	 */
	public static final String CURRENT_FRAGMENT_NAME = "current_fragment_name";
	public static final String CURRENT_FRAGMENT_TYPE = "current_type";
	public static final String CURRENT_FRAGMENT_BUNDLE = "current_bundle";
	
	/**
	 * Only the value string acts as the key. For some fields here it differs from the field name:
	 * PREF_TIMEOUT_SHORTNEWS_FETCH holds a REDAKTION key, and the EMEETINGS one has a different
	 * spelling.
	 */
	public static final String PREF_TIMEOUT_NETWORK_ERROR_MSG = "PREF_TIMEOUT_NETWORK_ERROR_MSG";
	public static final String PREF_REDAKTION_SHORTNEWS_SWITCH = "PREF_REDAKTION_SHORTNEWS_SWITCH";
	public static final String PREF_TIMEOUT_SHORTNEWS_FETCH = "PREF_REDAKTION_SHORTNEWS_TIMEOUT";
	public static final String PREF_TIMEOUT_EMEETINGS_UPDATE_FETCH = "TIMEOUT_EMEETUNGS_UPDATE_FETCH";
	public static final String PREF_TIMEOUT_CINEMA_TIMEOUT = "PREF_TIMEOUT_CINEMA_TIMEOUT";
	
	/**
	 * Loader ids must differ from one another; here they are 501 and 502.
	 */
	public static final int LOADER_ARTICLES = 501;
	public static final int LOADER_ARTICLE = 502;
	
	public static final String EXTRA_MESSAGE = "message";
	/** Proprty name for C2DM registration id **/
    public static final String PROPERTY_REG_ID = "registration_id";
    /** Property name for Application version **/
    public static final String PROPERTY_APP_VERSION = "appVersion";
    /** Property name for expiration time of C2DM token **/
    public static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "onServerExpirationTimeMs";
    /** Property name to determine activated/deActivated GCM notifications **/
    public static final String PREF_GCM_ACTIVE =
            "gcm_active_user";

    /**
     * Length of time a registration token is valid before it needs to be renewed.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	/** Tag for the logcat **/
    public static final String TAG ="TUAPP";
	/** GCM Sender id **/
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Holds the same string as GCM_SENDER_ID. The two are separate constants, so changing one
	 * leaves the other as it is.
	 */
	public static final String GCM_NUMBER = "YOUR_GCM_SENDER_ID";
	/** OAuth consumer key and secret of the app **/
	public static final String OAUTH_CONSUMER_KEY = "YOUR_OAUTH_CONSUMER_KEY";
	public static final String OAUTH_CONSUMER_SECRET = "YOUR_OAUTH_CONSUMER_SECRET";
	/** Base URL of the portal's API, unless the preference API_URL_KEY (file API_PREFS) names another **/
	public static final String TU_API_URL = TU_MAIN_URL + "/api/";
	/**
	 * The preference file name and the entry key are separate strings. Changing either one leaves
	 * an earlier stored API URL unread, and TU_API_URL is used again.
	 */
	public static final String API_PREFS = "de.priderio.app.api";
	public static final String API_URL_KEY = "api_url";
	/** Key of the C2DM registration token **/
	public static final String GCM_TOKEN = "C2DM_registration_id";
	/** Intent request code for usage of zoomed profile images **/
	public static final int IMAGEVIEW_CODE = 815;
	/** Intent request code for usage of the camera **/
	public static final int PHOTO_CODE = 481;
	/** Intent request code for usage of the crop library **/
	public static final int CROP_CODE = 386;
	/** Intent request code for the OAuth flow **/
	public static final int OAUTH_CODE = 12371;
	/** Size of the profile picture **/
	public static final int PROFILE_PICTURE_IMAGE_SIZE = 385;
	/** Debug flag taken from the build configuration **/
	public static final boolean DEBUG = BuildConfig.DEBUG;
	
	/** If not received any response within this time frame (ms) the token gets invalid - 6 hrs **/
	public static final long C2DM_TIMEOUT = 1000 * 60 * 60 * 6;
	
	/**
	 * AsyncNotification passes this value as the first argument of Utils.buildNotification.
	 */
	public static final int NOTIFICATION_MSG = 4949;
	
	/** Keys for the savedInstanceStates */
	public static final String STATE_POSITION = "statePositionKey";
	
	/** Delays in ms for fetching */
    public static final int FETCH_DELAY = 30000; // 30 seconds
    /**
     * Same 30000 ms as FETCH_DELAY, but a separate constant that can change on its own.
     */
    public static final int INITIAL_DELAY = 30000; // 30 seconds
    
    /**
     * The three action strings share the prefix "de.priderio.de.app", which is not the
     * "de.priderio.app" prefix of the other keys. Any code matching them must use this exact text.
     */
    public static final String NOTIFICATION_CONVERSATION = "de.priderio.de.app.message.CONVERSATION";
    public static final String NOTIFICATION_READ = "de.priderio.de.app.message.READ";
    public static final String NOTIFICATION_DELETE = "de.priderio.de.app.message.DELETE";
    
    /**
     * Three distinct codes, 1331 to 1333, declared in the order 1332, 1331, 1333.
     */
    public static final int FRAGMENT = 1332;
    public static final int LIST_FRAGMENT = 1331;
    public static final int DUAL_PANE_FRAGMENT = 1333;
    
    /**
     * The request code 1335 and the result code 1334 differ from each other and from the fragment
     * codes above.
     */
    public static final int LOCATION_BUBBLE_REQUEST = 1335;
    public static final int LOCATION_BUBBLE_RESULT = 1334;
    
    // One Hour cache timeout in ms
    public static final int IMAGE_CACHE_TIMEOUT = 60 * 60000;
    /**
     * 1 * 60000 = 60000 ms, so one minute, against the hour of IMAGE_CACHE_TIMEOUT.
     */
    public static final int EMEETINGS_CACHE_TIMEOUT = 1 * 60000;
    
    /**
     * LOCATION_RADIUS and INITIAL_RADIUS both hold 500 but are separate constants.
     * LOCATION_RADIUS_KEY is a key string, not a radius.
     */
    public static final int LOCATION_RADIUS = 500;
	public static final String LOCATION_RADIUS_KEY = "LOCATION_RADIUS";
	public static final int INITIAL_RADIUS = 500;
	
	/**
	 * Page sizes are item counts per request: 10 comments or articles, 20 emeetings, 15 gallery
	 * items or forum posts, 50 forum threads.
	 */
	public static final int REDAKTION_COMMENTS_PER_PAGE = 10;
	public static final int REDAKTION_ARTICLES_PER_PAGE = 10;
	public static final int EMEETINGS_PER_PAGE = 20;
	public static final int GALLERY_PER_PAGE = 15;
	public static final int FORUM_POST_PER_PAGE = 15;
	public static final int FORUM_THREADS_PER_PAGE = 50;
	

}
