/*
 * Gathers the app's constants in one singleton object. These are server endpoints, the database
 * file name and version, table and column names, and numeric codes for menu buttons, server and
 * login replies, form field types and attributes, work order sorting, coordinate systems, function
 * types and object database data types. It also holds date and time patterns, value separators,
 * timeouts and notification codes. Every member except the Status enum is a const val, so Kotlin
 * copies the value into each place that uses it. Several number groups have gaps, out-of-order
 * entries or a repeated value, so check the whole group before adding a number.
 */
package no.qualebex.collectorpro

object Config {
    const val SERVER_URL="https://api.example/MobileApi/"
    const val SERVER_URL_RESET_PASSWORD="https://api.example/ClientPortal/reset-link.html"
    /**
     * The database file name and version number sit next to each other, and the table and column
     * names below are all plain strings.
     */
    const val DB_DATABASE_NAME="fzapp.db"
    const val DB_DATABASE_VERSION=64
    const val DB_ROADTYPE_TABLE="roadtypestoshow"
    /**
     * Android's CursorAdapter requires a row id column named "_id", which is the name used here
     * and in the mapdata and datalookup tables.
     */
    const val DB_ROADTYPE_ID = "_id"
    const val DB_ROADTYPE_NAME = "name"
    const val DB_ROADTYPE_SHOULDSHOW = "shouldshow"
    const val DB_ROADTYPE_VNR_VEGKATEGORI = "VNR_VEGKATEGORI"
    const val DB_ROADTYPE_VNR_VEGSTATUS = "VNR_VEGSTATUS"
    //main menu buttons
    const val MM_BTN_REGISTRATION = 1
    const val MM_BTN_QUICKREGISTRATION = 2
    const val MM_BTN_STATUS = 3
    const val MM_BTN_ACTIVITY = 4
    const val MM_BTN_WORKORDER = 5
    const val MM_BTN_MAP = 6
    const val MM_BTN_SEARCH = 7
    const val MM_BTN_INSPECTION = 8
    const val MM_BTN_PROJECT=9
    const val MM_BTN_OBJECTDB=11
    const val MM_BTN_DYNAMICFUNCTION=12

    /**
     * Server reply codes and login codes are numbered separately and do not line up. Both use 1
     * for success, but 0 means a general error here and wrong credentials for login. User
     * deactivated is 3 here and 2 for login.
     */
    const val RESPONSE_ERROR=0
    const val RESPONSE_SUCCESS=1
    const val RESPONSE_UNKNOWN=2
    const val RESPONSE_USER_DEACTIVATED=3
    const val RESPONSE_SESSION_INVALID=4

    const val LOGIN_INCORRECT_USERNAME_OR_PASSWORD=0
    const val LOGIN_SUCCESSFUL=1
    const val LOGIN_USER_DEACTIVATED=2
    const val LOGIN_COMPANY_DEACTIVATED=3
    const val LOGIN_ERROR=9

    const val ACTIVITY_START=0
    const val ACTIVITY_UPLOAD_VOICEMESSAGE=1
    const val ACTIVITY_STOP=2
    const val DATETIME_ATTRIB_DATETIME = 0
    const val DATETIME_ATTRIB_DATE = 1
    const val DATETIME_ATTRIB_TIME = 2
    const val DB_MAPDATA_TABLE = "mapdata"
    const val DB_MAPDATA_ID = "_id"
    const val DB_MAPDATA_MAPINFO = "mapinfo"
    const val DB_MAPDATA_SAVEDATE= "savedate"
    const val DB_MAPDATA_DATAID = "dataid"
    const val DB_MAPDATA_OWNREG = "ownreg"
    const val DB_MAPDATA_FUNCID = "funcid"
    const val DB_MAPDATA_FROMSEARCH = "fromsearch"
    const val DB_MAPDATA_LAT = "lat"
    const val DB_MAPDATA_LON = "lon"
    const val DB_MAPDATA_STATUS = "status"
    const val DB_MAPDATA_LOOKUPID = "lookupid"
    /**
     * Both this column and DB_DATALOOKUP_FUNCTYPE use the name "functype", but each belongs to its
     * own table.
     */
    const val DB_MAPDATA_FUNCTYPE = "functype"
    const val DB_MAPDATA_GUID="guid"
    const val DB_MAPDATA_COMPANYID="companyid"
    const val DB_MAPDATA_USERNAME="username"

    const val DB_DATALOOKUP_TABLE = "datalookup"
    const val DB_DATALOOKUP_ID = "_id"
    const val DB_DATALOOKUP_DESCRIPTION = "description"
    const val DB_DATALOOKUP_FUNCTYPE = "functype"
    const val DB_DATALOOKUP_ENABLED = "enabled"
    const val DB_DATALOOKUP_FUNCTYPEID = "functypeid"
    const val DB_DATALOOKUP_CRITERIA = "criteria"
    const val DB_DATALOOKUP_USER_ID = "userId"

    //data field types
    const val DATA_FIELD_TEXTBOX=1
    /**
     * DATA_FIELD_REQUEST_CODE has the same value, 1, as DATA_FIELD_TEXTBOX, so the two cannot be
     * told apart by value.
     */
    const val DATA_FIELD_REQUEST_CODE=1
    const val DATA_FIELD_CHECKBOX=2
    const val DATA_FIELD_GPS=3
    const val DATA_FIELD_DATETIME=4
    const val DATA_FIELD_PHOTO=6
    const val DATA_FIELD_DROPDOWN = 7
    const val DATA_FIELD_VIDEO = 14
    const val DATA_FIELD_VOICE = 18
    const val DATA_FIELD_ATTACHMENT=35
    const val DATA_FIELD_TEXTAREA = 19
    const val DATA_FIELD_PRICE = 28
    const val DATA_FIELD_LINE = 20
    const val DATA_FIELD_DOUBLE_DROPDOWN = 11
    const val DATA_FIELD_CHECKBOX_LIST = 12
    const val DATA_FIELD_SUBFORM = 13
    const val DATA_FIELD_GPSTRAIL = 10
    const val DATA_FIELD_SIGNATURE = 27
    const val DATA_FIELD_SIGNATURE_V2 = 36
    const val DATA_FIELD_RADIOBUTTON_LIST = 16
    const val DATA_FIELD_DISTANCE = 15
    const val DATA_FIELD_MGPS = 22
    const val DATA_FIELD_DATETIME_RANGE = 17
    const val DATA_FIELD_REPORT = 31
    const val DATA_FIELD_BILLABLE_OBJECT = 29
    const val DATA_FIELD_TRIP = 30
    const val DATA_FIELD_OBJECT_DB = 21
    const val DATA_FIELD_TIMELOG = 26
    const val DATA_FIELD_PROJECT = 23
    const val DATA_FIELD_NVDB_OBJECT = 33
    const val DATA_FIELD_WORK_DAY_SHORTCUT = 32
    //attribute ids
    const val DATA_FIELD_ATTRIB_TIME_LOG_HAS_PAUSE = 34
    const val DATA_FIELD_ATTRIB_IS_REQ = 1
    const val DATA_FIELD_ATTRIB_IS_NUM = 2
    const val DATA_FIELD_ATTRIB_MAX = 3
    const val DATA_FIELD_ATTRIB_CGPSI = 4
    const val DATA_FIELD_ATTRIB_RETAIN = 5
    const val DATA_FIELD_ATTRIB_IS_REQ_2 = 6
    const val DATA_FIELD_ATTRIB_SUBFORMID = 12
    const val DATA_FIELD_ATTRIB_REPEATABLE = 13
    const val DATA_FIELD_ATTRIB_VIEW_TYPE_2 = 37
    const val DATA_FIELD_ATTRIB_HEIGHT = 15
    const val DATA_FIELD_ATTRIB_DATETIME_FORMAT = 9
    const val DATA_FIELD_ATTRIB_CONVERTED_LOCATION = 10
    const val DATA_FIELD_ATTRIB_DATA_PREVIEW = 18
    const val DATA_FIELD_ATTRIB_DEFAULT_VALUE = 20
    const val DATA_FIELD_ATTRIB_INDEPENDENT_GPS = 21
    const val DATA_FIELD_ATTRIB_OBJECT_COLLECTION_ID = 22
    const val DATA_FIELD_ATTRIB_DATETIME_CURRENT = 25
    const val DATA_FIELD_ATTRIB_FONT_SIZE = 26
    const val DATA_FIELD_ATTRIB_FONT_COLOR = 27
    const val DATA_FIELD_ATTRIB_BACK_COLOR = 28
    const val DATA_FIELD_ATTRIB_OVERRIDE_UI = 29
    const val DATA_FIELD_ATTRIB_READONLY_MOBILE = 32
    const val DATA_FIELD_ATTRIB_FORM_INDEX_ORDER = 44
    const val DATA_FIELD_ATTRIB_REMEMBER_LAST_VALUE = 43
    const val DATA_FIELD_ATTRIB_ALLOW_NUMERIC_SYMBOLS = 45
    const val DATA_FIELD_ATTRIB_NO_PAVER=50
    const val DATA_FIELD_ATTRIB_IS_FORMATTED_TEXT=53
    const val DATA_FIELD_ATTRIB_NO_PAUSE = 55
    const val DATA_FIELD_ATTRIB_NOMINATED_TEXTBOX_ID = 39
    const val DATA_FIELD_ATTRIB_IS_DIGITAL_SIGNATURE = 58
    const val DATA_FIELD_ATTRIB_SIGNATURE_USE_LOCATION = 59
    const val DATA_FIELD_ATTRIB_SMART_GPS_ACCELERATION = 60
    const val DATA_FIELD_ATTRIB_SMART_GPS_DISTANCE = 61
    const val DATA_FIELD_ATTRIB_SMART_GPS_BEARING = 62
    const val DATA_FIELD_ATTRIB_SMART_GPS_IS_ENABLED = 63

    //work order list sorting
    const val WORK_ORDER_LIST_SORT_BY_ID = 0
    const val WORK_ORDER_LIST_SORT_BY_STATUS = 1
    const val WORK_ORDER_LIST_SORT_BY_EST_START_DATE = 2
    const val WORK_ORDER_LIST_SORT_BY_EST_END_DATE = 3
    /**
     * Ascending is 1 and descending is 0, so a stored 1 or 0 reads as true for ascending.
     */
    const val WORK_ORDER_LIST_SORT_ORDER_ASC = 1
    const val WORK_ORDER_LIST_SORT_ORDER_DESC = 0
    const val COORDINATE_TYPE_LATLON = 0
    const val COORDINATE_TYPE_HP = 1
    const val COORDINATE_TYPE_SWEREF99= 2
    const val COORDINATE_TYPE_GREEK = 3

    /**
     * GPS_MIN_ACCURACY is 200 and GPS_EXPECTED_MIN_ACCURACY is 35. Both are stored with the same
     * number type.
     */
    const val GPS_MIN_ACCURACY = 200
    const val GPS_EXPECTED_MIN_ACCURACY = 35

    //date and time formats
    const val DATETIME_FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ss"
    const val DATE_FORMAT = "dd-MM-yyyy"
    const val TIME_FORMAT = "HH:mm"
    const val DATETIME_FORMAT_WITH_SEC = "dd-MM-yyyy HH:mm:ss"
    const val DATETIME_FORMAT_ISO_WITH_MILLISECONDS = "yyyy-MM-dd'T'HH:mm:ss.SSS"
    const val DATETIME_FORMAT_WITHOUT_SEC = "dd-MM-yyyy HH:mm"
    /**
     * The quoted '\n' inserts a literal line break, so the date prints on one line and the hours
     * and minutes on the next.
     */
    const val DATETIME_FORMAT_WITHOUT_SEC_DOUBLE_LINE = "dd-MM-yyyy'\n'HH:mm"
    /**
     * Colons separate the parts of the date here, which matches the layout of the EXIF DateTime
     * tag in image metadata.
     */
    const val DATETIME_FORMAT_EXIF = "yyyy:MM:dd HH:mm:ss"
    /**
     * The separator is three characters long. Joining the values a and b gives a#%#b, and
     * splitting on the whole string gives back the two values.
     */
    const val VALUE_SEPARATOR = "#%#"
    const val ATTACHMENT_FILE_NAME_UUID_SEPARATOR="_-_"
    /**
     * Function type codes run from 0 to 5 without gaps, a range separate from the menu button ids.
     */
    const val FUNC_TYPE_REG = 0
    const val FUNC_TYPE_INSPECTION = 1
    const val FUNC_TYPE_QUICK_REG = 2
    const val FUNC_TYPE_WORKORDER = 3
    const val FUNC_TYPE_SEARCH = 4
    const val FUNC_TYPE_DYNAMIC_FUNCTION=5

    const val DB_OBJECTDATABASES_TABLE="ObjectDatabase"
    const val DB_OBJECTDATABASES_ID="_id"
    const val DB_OBJECTDATABASES_NAME="Name"
    const val DB_OBJECTDATABASES_DESCRIPTION="Description"
    const val DB_OBJECTDATABASES_DATABASESYSTEMNAME="DatabaseSystemName"
    const val DB_OBJECTDATABASES_MASTERICONPACKNAME="MasterIconPackName"
    const val DB_OBJECTDATABASES_COMPANY_ID="CompanyId"
    /**
     * These columns are written in PascalCase, while the other tables use lowercase. SQLite
     * compares column names without regard to case.
     */
    const val DB_OBJECTDATABASES_GUID="Guid"


    const val KEY_NEW_APP_DONT_ASK_AGAIN="KEY_NEW_APP_DONT_ASK_AGAIN"
    const val FZ_APP_ROAD_DB_FOLDER_NAME = "fzAppRoadDb"

    //work order statuses; toString gives the display name
    enum class Status(val id: Int, private val statusName: String) {
        CREATED(10, "Registered"),
        ALLOCATED(20, "Allocated"),
        DOWNLOADED(30, "Downloaded"),
        SEEN(40, "Seen"),
        READ(50, "Read"),
        ACCEPTED(60, "Accepted"),
        REJECTED(70, "Rejected"),
        UPDATEDONWEB(80, "Updated on web"),
        REASSIGN(85, "Reassign to another user."),
        CANCEL(90, "Cancel"),
        FINISH(100, "Finish"),
        DELETED(1000, "Deleted");

        /**
         * Because toString is overridden, string templates and adapters show the display text,
         * while name still returns the constant name, such as UPDATEDONWEB.
         */
        override fun toString() = statusName
    }


    /**
     * The binary literals stand for 2, 3, 4 and 5. Since 3 shares a bit with 2, these work as
     * separate codes to compare for equality, not as flags that can be combined.
     */
    const val NOTIFY_LOGIN_FINISHED = 0b00000000000000000000000000000010
    const val NOTIFY_SYSTEM_SYNC_CHECK_METADATA_IN_PROGRESS = 0b00000000000000000000000000000011
    const val NOTIFY_SYSTEM_SYNC_SYSTEM_UPDATE_IN_PROGRESS = 0b00000000000000000000000000000100
    const val NOTIFY_SYSTEM_SYNC_SYSTEM_UPDATE_FINISHED = 0b00000000000000000000000000000101


    //network request timeouts
    const val NETWORK_REQUEST_CONNECTION_TIMEOUT_LIMIT=60L
    const val NETWORK_REQUEST_READ_TIMEOUT_LIMIT=120L
    const val NETWORK_REQUEST_READ_TIMEOUT_LIMIT_LONG=240L


    const val LOG_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"
    /**
     * LOG_FILE_SIZE is a Double (3.0), unlike the other numbers here, so any code comparing it
     * with a Long or Int value has to convert it first.
     */
    const val LOG_FILE_SIZE = 3.0
    const val SEND_USER_DEVICE_DATA_JOB_ID=1000

    /**
     * System data field ids are negative and have gaps: -1000, -1001, -1004, -1006, -1012 and
     * -1013.
     */
    const val SYSTEM_DATA_FIELD_FUNCTION_DATA_ID=-1000
    const val SYSTEM_DATA_FIELD_TITLE=-1001
    const val SYSTEM_DATA_FIELD_CREATED_DATE=-1004
    const val SYSTEM_DATA_FIELD_STATUS=-1006
    const val SYSTEM_DATA_FIELD_EST_START_DATE = -1012
    const val SYSTEM_DATA_FIELD_EST_END_DATE = -1013




    //object database data types
    const val OBJECT_DB_DATA_TYPE_TEXT=0
    const val OBJECT_DB_DATA_TYPE_NUMBER=1
    const val OBJECT_DB_DATA_TYPE_DECIMAL=2
    const val OBJECT_DB_DATA_TYPE_BOOLEAN=3
    const val OBJECT_DB_DATA_TYPE_LIST=4
    const val OBJECT_DB_DATA_TYPE_ATTACHMENT=5
    const val OBJECT_DB_DATA_TYPE_REFERENCE_TABLE = 6
    const val OBJECT_DB_DATA_TYPE_FIXED_GEOFENCE =7
    const val OBJECT_DB_DATA_TYPE_MOVING_GEOFENCE =8
    const val OBJECT_DB_DATA_TYPE_FACTORY_WITHOUT_INTEGRATION =9
    const val OBJECT_DB_DATA_TYPE_DATE =10
    const val OBJECT_DB_DATA_TYPE_SYSTEM_USER=11
    const val OBJECT_DB_DATA_TYPE_EMAIL=12

}
