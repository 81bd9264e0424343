/*
 * Manages product licensing by pairing Java logic with a native library. initialize loads and sets
 * up that library once and must run before any client is constructed, because the constructor
 * calls into it right away. Each client registers under a numeric id, and eventFromNative routes
 * comma-separated event data back to it to update status fields. Manual activation (activate,
 * getSygnature, offlineActivate) and the timer-driven auto activation share a per-instance flag
 * lock. They send natively built upload data by HTTP POST to a primary or fallback server and pass
 * the form-encoded reply to checkLicense0, while raiseEvent uses latched flags to keep alerts from
 * repeating.
 */
package com.galvetix.license;

import com.galvetix.util.CharUtil;
import com.galvetix.util.IOUtil;
import com.galvetix.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * event and alert are empty overridable hooks, and the many public static fields act as
 * process-wide settings shared by every client.
 */
public class LicenseClient {

    /**
     * When true, a library already marked as loaded through the loadLibrary.brlic system property
     * is not loaded again by initialize.
     */
    public static boolean LOAD_ONCE = false;
    /**
     * Selects whether initialize loads the native library by name from the library path (true) or
     * from an explicit file under the given folder (false).
     */
    public static boolean LOAD_FROM_LIB = false;
    /**
     * Set once by initialize under the class lock; a second initialize call sees it and throws
     * IllegalStateException.
     */
    public static boolean bInit = false;

    public static boolean bLoaded = false;
    /**
     * Shared timer on which every client's auto-activation tasks run; assigned by initialize and
     * used without a null check, so it must be set before auto mode starts.
     */
    public static Timer timer;

    public static boolean DEBUG = false;
    /**
     * Shared logger; logging is skipped when it is null, and the error details in activate are
     * logged only when DEBUG is also true.
     */
    public static Logger logger = null;

    protected final String vcode;
    protected final String pcode;
    protected final String number;
    protected final String folder;
    /**
     * Key that links this instance to its native counterpart; eventFromNative looks clients up by
     * it.
     */
    protected final int id;
    /**
     * Next id to hand out, starting at 1; read and incremented under the class lock so concurrent
     * constructors never share an id.
     */
    protected static int sid = 1;

    /**
     * Registry of constructed clients, added to and scanned under the class lock; eventFromNative
     * searches it to route events.
     */
    protected static ArrayList alLc = new ArrayList(4);
    // Event types
    protected static final short ET_ERROR = 0;
    /**
     * The only event type whose data eventProc parses to update the fields below; every type is
     * still passed on to raiseEvent.
     */
    protected static final short ET_LICENSE_STATUS_CHANGED =
            1;
    protected static final short ET_AUTO_ACTIVATE_OK =
            2;
    protected static final short ET_AUTO_ACTIVATE_FAILED =
            3;
    protected static final short ET_AUTO_ACTIVATE_STOPPED =
            4;
    protected static final short ET_START_AUTO_ACTIVATE =
            10;
    protected static final short ET_STOP_AUTO_ACTIVATE =
            11;

    /**
     * Initial status before any status event arrives; getStatusString has no case for it and shows
     * its number.
     */
    public static final short STATUS_NOT_INITIALIZED =
            -1;
    public static final short STATUS_NO_LICENSE = 0;
    public static final short STATUS_LICENSE_OK =
            1;
    public static final short STATUS_LICENSE_TEMPORARY =
            3;
    public static final short STATUS_WRONG_BRAND = 4;
    public static final short STATUS_WRONG_VERSION =
            5;
    public static final short STATUS_WRONG_PRODUCTCODE =
            6;
    public static final short STATUS_UNKNOWN_ERROR =
            8;
    public static final short STATUS_LICENSE_EXPIRED =
            9;
    public static final short STATUS_LICENSE_UNMATCH_SG =
            10;
    public static final short STATUS_LICENSE_VOIDED =
            11;
    public static final short STATUS_WRONG_SYSTEMTIME =
            12;
    public static final short STATUS_PRDAT_FILE_ERROR =
            13;
    public static final short STATUS_NETWORK_ERROR =
            14;
    public static final short STATUS_TRY_FORCE = 15;
    public static final short STATUS_UPLOADDATA_ERROR =
            16;
    public static final short STATUS_FILE_READ_ERROR =
            17;
    public static final short STATUS_FILE_WRITE_ERROR =
            18;
    public static final short STATUS_FAILED_CHECK_SG =
            19;

    /**
     * Values of lastresult; a nonzero one takes precedence over status in getLastActivationStatus.
     */
    public static final short RESULT_NONE = 0;
    public static final short RESULT_CANNOT_EXTEND =
            60;

    public static final short MODE_MANUAL = 0;
    public static final short MODE_AUTO = 1;

    /**
     * Holds one of the STATUS_ codes, written by eventLicenseStatusChanged and resetStatus; starts
     * as STATUS_NOT_INITIALIZED.
     */
    protected short status = -1;
    protected short lastresult = 0;
    protected short mode = MODE_MANUAL;
    /**
     * Expiry instant truncated to local midnight, or zero or less when the license has no expiry.
     */
    protected long expire = 0;
    /**
     * Set when auto activation gives up and cleared on the next read through stopLicenseByAuto, so
     * a caller sees true once per stop.
     */
    protected boolean stopLicenseAuto = false;
    protected String modelcode, optioncode;
    protected int limiter, limiter2;
    protected String version;
    protected String currentVersion;
    protected String note = "";
    protected String lasterror = "";
    /**
     * Flag that lock and unlock toggle under this instance's monitor to serialize activation work.
     */
    private boolean bLock = false;
    protected String productid = "";

    // Auto Activation

    public static final short AUTOACTIVATION_STATUS_IDLE = 0;
    public static final short AUTOACTIVATION_STATUS_STARTED = 1;
    public static final short AUTOACTIVATION_STATUS_FAILED = 2;
    public static final short AUTOACTIVATION_STATUS_STOPPED = 3;

    public static String UT_ENCODE = "UTF8";

    /**
     * Moves from IDLE to STARTED on start, to FAILED or STOPPED after unsuccessful attempts, and
     * back to IDLE when stopAutoActivation runs.
     */
    protected short autoactivation_status = AUTOACTIVATION_STATUS_IDLE;
    protected boolean autoactivate_result = false;

    /**
     * Generation counter for scheduled tasks: each start or stop increments it, and a
     * TimerTaskAutoActivate created with an older value exits without doing anything.
     */
    private short autoactivation_id = 0;

    /**
     * Shared by all clients; holds the day auto activation will give up while attempts keep
     * failing, and is reset to null on success or stop.
     */
    protected static Date dateStop = null;

    /**
     * Only a main-process client starts auto activation when a status change puts it in auto mode.
     */
    protected final boolean mainprocess;
    /**
     * Primary activation endpoint; getLicenseFromServer falls back to LMURL2 when a request here
     * throws.
     */
    public static String LMURL = "http://license1.example/license/autoactivate.php";
    public static String LMURL2 = "http://license2.example/license/autoactivate.php";
    /**
     * Used for both connect and read timeouts, in milliseconds; the default is two minutes.
     */
    public static int HTTP_ACTIVATE_TIMEOUT = 120000;
    public static String ACTIVATE_ENCODE = "UTF8";
    /**
     * Time units used throughout scheduling; they are not final, and startAutoActivation shrinks
     * them when AUTOACTIVATE_TEST is set.
     */
    public static long ONE_DAY = 24 * 60 * 60 * 1000L;
    public static long ONE_HOUR = 60 * 60 * 1000L;

    /**
     * Test switch: shortens ONE_DAY to one minute and ONE_HOUR to 2.5 seconds and makes
     * beginningOfTheDay truncate to the minute, so a ten-day interval passes in about ten minutes.
     */
    public static boolean AUTOACTIVATE_TEST = false;
    /**
     * Days between successful auto activations; getNextActivateDate adds it to the day of the last
     * activation.
     */
    public static int DAYS_AUTOACTIVATE_INTERVAL = 10;
    /**
     * Hours between retries after a failed or aborted attempt.
     */
    public static int HOURS_AUTOACTIVATE_RETRY_INTERVAL = 4;
    /**
     * Grace period after a failure: the stop date is the start of the failure day plus this value
     * plus one day.
     */
    public static int DAYS_STOP_AFTER_FAILURE_ON_AUTOACTIVATE = 10;
    /**
     * getMsecOfDayAutoActivate shifts any time of day above this by MSEC_BRAKE_AUTOACTIVATE, so
     * with defaults no attempt is scheduled after 5:00 up to 6:00.
     */
    public static long MSEC_OF_DAY_BRAKE_AUTOACTIVATE = 5 * ONE_HOUR;
    public static long MSEC_BRAKE_AUTOACTIVATE = 1 * ONE_HOUR;
    /**
     * Time-of-day offset added to the scheduled date; shared by every client, recomputed on each
     * startAutoActivation, and -1 until then.
     */
    public static long MSEC_OF_DAY_AUTOACITIVATE = -1;

    /**
     * Number of auto-activation failures counted before a will-stop alert is raised.
     */
    public static short ALERT_COUNT_AUTO_FAILED = 5;
    /**
     * Alert latches: countAutoFailed counts failures and becomes -1 once the failure alert is
     * sent, and the booleans keep stop and will-expire alerts from repeating until reset.
     */
    public boolean raisedAutoStopped = false;
    public short countAutoFailed = 0;
    public boolean raisedExpired = false;
    public boolean raisedWillExpire = false;

    /**
     * Alert templates; raiseEvent substitutes %host% and %days% and turns "days" into "day" for a
     * count of one or less, while in LICENSE_STOPPED only %host% is replaced.
     */
    public static String LICENSE_WILL_STOP = "Your license(Host:%host%) will be expiring in %days% days.";
    public static String LICENSE_STOPPED = "Your license(Host:%host%) is not available on the machine. %product% is stopped. Please check your license";

    public static final short ALERT_WILLSTOP = 1;
    public static final short ALERT_STOP = 2;

    /**
     * Normal license request.
     */
    public static final short TYPE_MANUAL = 0;
    /**
     * Request types passed to the native upload-data builder; activate and getSygnature choose
     * among them from their boolean flags, and execAutoActivate uses TYPE_AUTO.
     */
    public static final short TYPE_FORCE = 1;
    public static final short TYPE_AUTO = 2;
    public static final short TYPE_FILE = 3;
    public static final short TYPE_MANUAL_TYPE1 = 4;
    public static final short TYPE_FILE_TYPE1 = 5;
    public static final short TYPE_FORCE_TYPE1 = 6;

    /**
     * Constructor.
     * 
     * @param folder the folder where the license files exist.
     * @param vcode the vender code. Parameters from the program.
     * @param pcode The product code. Parameters from the program.
     * @param number The serial number. Parameters from the program.
     * @param mainprocess can execute Auto Activation if mainprocess is <code>true</code>
     * @param serverversion the current version
     * @exception UnsatisfiedLinkError if <code>initialize(String, Properties, Logger, Timer)</code> is not called.
     */
    public LicenseClient(String folder, String vcode, String pcode, String number, boolean mainprocess,
            String serverversion) {
        this.folder = folder;
        this.vcode = vcode;
        this.pcode = pcode;
        this.number = number;
        this.mainprocess = mainprocess;
        // The id is taken and the instance registered under the class lock before init0 runs, so a
        // lookup by this id already succeeds during native initialization.
        synchronized (LicenseClient.class) {
            id = sid++;
            alLc.add(this);
        }
        currentVersion = serverversion;
        init0(id, folder, vcode, pcode, number, serverversion);
    }

    public LicenseClient(String folder, String vcode, String pcode, String number, String version) {
        // Convenience constructor for a main process, so this client may start auto activation.
        this(folder, vcode, pcode, number, true, version);
    }

    /**
     * returns the status. If the license is activated, the status is 1(STATUS_LICENSE_OK).
     * 
     * @return status.
     */
    public short getStatus() {
        return status;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void resetStatus() {
        // Sets STATUS_NO_LICENSE locally only; mode, expiry and the native side are left as they
        // are.
        status = 0;
    }

    public short getLastActivationStatus() {
        // lastresult is set only by activate: 60 when the server answered that the license cannot
        // be extended, otherwise 0, in which case the plain status is returned.
        if (lastresult == 0) {
            return status;
        }
        return lastresult;
    }

    /**
     * Set the "NOTE" string that is sent to the license server when activation is being made.
     * 
     * @param string Should not contain confidential information.
     */
    public void setNote(String string) {
        note = string;
    }

    /**
     * returns the activation mode.
     * 
     * @return The activation mode. (LicenseClient.MODE_MANUAL or LicenseClient.MODE_AUTO)
     */
    public short getMode() {
        return mode;
    }

    /**
     * returns the activated product id.
     * 
     * @return The product id. (if not activated, empty string)
     */
    public String getProductID() {
        return productid;
    }

    /**
     * returns the model code.
     * 
     * @return The model code.
     */
    public String getModelCode() {
        return modelcode;
    }

    /**
     * returns the option code.
     * 
     * @return The option code.
     */
    public String getOptionCode() {
        return optioncode;
    }

    /**
     * returns the limiter. (if unknown, 0)
     * 
     * @return The limiter.
     */
    public int getLimiter() {
        return limiter;
    }

    /**
     * returns the limiter2. (if unknown, 0)
     * 
     * @return The limiter2.
     */
    public int getLimiter2() {
        return limiter2;
    }

    /**
     * returns the version.
     * 
     * @return The version.
     */
    public String getVersion() {
        return version;
    }

    /**
     * returns the status as string.
     * 
     * @return The status string.
     */
    public String getStatusString() {
        String s;
        // NO_LICENSE and VOIDED share one text; codes without a case, such as
        // STATUS_NOT_INITIALIZED or STATUS_UPLOADDATA_ERROR, fall to the default and show the
        // number, e.g. "License is invalid. (16)".
        switch (getStatus()) {
            case STATUS_LICENSE_OK:
                s = "License is activated.";
                break;

            case STATUS_LICENSE_EXPIRED:
                s = "License is invalid. (Expired)";
                break;

            case STATUS_LICENSE_TEMPORARY:
                s = "Temporary License";
                break;

            case STATUS_NO_LICENSE:
            case STATUS_LICENSE_VOIDED:
                s = "License is invalid. (No License)";
                break;

            case STATUS_WRONG_BRAND:
                s = "License is invalid. (Wrong Product)";
                break;

            case STATUS_TRY_FORCE:
                s = "License is invalid. (Multiple installation)";
                break;

            case STATUS_UNKNOWN_ERROR:
                s = "License is invalid. (Unknown Error)";
                break;

            case STATUS_WRONG_VERSION:
                s = "License is invalid. (Version Error)";
                break;

            case STATUS_WRONG_SYSTEMTIME:
                s = "License is invalid. (System Error)";
                break;

            case STATUS_PRDAT_FILE_ERROR:
                s = "License is invalid. (pr.dat is invalid)";
                break;

            case STATUS_LICENSE_UNMATCH_SG:
                s = "License is invalid. (Does not match the machine signature)";
                break;

            case STATUS_FAILED_CHECK_SG:
                s = "License is invalid. (Failed to get the machine signature)";
                break;

            case STATUS_NETWORK_ERROR:
                s = "License is invalid. (Network Error)";
                break;

            case STATUS_WRONG_PRODUCTCODE:
                s = "License is invalid. (Wrong product code)";
                break;

            case STATUS_FILE_READ_ERROR:
                s = "License is invalid. (File read error)";
                break;

            case STATUS_FILE_WRITE_ERROR:
                s = "License is invalid. (File write error)";
                break;

            default:
                s = "License is invalid. (" + getStatus() + ")";
                break;
        }
        return s;
    }

    /**
     * get the Auto Activation status.
     * 
     * @return Auto Activation status. <br>
     *         <code>LicenseClient.AUTOACTIVATION_STATUS_IDLE</code> <br>
     *         <code>LicenseClient.AUTOACTIVATION_STATUS_STARTED</code> <br>
     *         <code>LicenseClient.AUTOACTIVATION_STATUS_FAILED</code> <br>
     *         <code>LicenseClient.AUTOACTIVATION_STATUS_STOPPED</code>
     */
    public short getAutoActivationStatus() {
        return autoactivation_status;
    }

    /**
     * refresh the license status.
     */
    public void updateLicenseStatus() {
        if (enabled()) {
            // The boolean result is ignored; the fields here change only when a status-changed
            // event arrives.
            checkLicense0(id, "checkexpires", "", "", true);
        }
    }

    /**
     * returns the days until expire.
     * 
     * @return int The days until expire. (if
     *         <code>(hasExpires() == false)</code>, return -1) <br>
     *         if already expired, return 0
     */
    public int getDaysUntilExpire() {
        // expire is stored at local midnight, so the comparison below is midnight against
        // midnight.
        if (expire <= 0) {
            return -1;
        }
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        now = cal.getTimeInMillis();
        if (now > expire) {
            // A license that expired before today reports 0, the same as one expiring today.
            return 0;
        }
        // Adding 23 hours before the integer division rounds a shortened day up: expiry 3 days
        // ahead gives (72+23)/24 = 3, a 71-hour gap across a clock change gives (71+23)/24 = 3 as
        // well, and expiring today gives 23/24 = 0.
        return (int) ((expire - now + ((3600 * 1000) * 23)) / (24 * 3600 * 1000));
    }

    /**
     * returns the license is expired or not.
     * 
     * @return <code>TRUE</code> if the license is expired.
     */
    public boolean isExpired() {
        return status == STATUS_LICENSE_EXPIRED;
    }

    /**
     * returns the license has expires or not.
     * 
     * @return <code>TRUE</code> if the license has expires.
     */
    public boolean hasExpires() {
        return expire > 0;
    }

    /**
     * returns the license is temporary or not.
     * 
     * @return <code>TRUE</code> if the license is temporary.
     */
    public boolean isTemporary() {
        return status == STATUS_LICENSE_TEMPORARY;
    }

    public String getProductCode() {
        return pcode;
    }

    public String getVenderCode() {
        return vcode;
    }

    public boolean stopLicenseByAuto() {
        // Read-and-clear: returns true once after auto activation has stopped, then false until it
        // stops again.
        boolean r = stopLicenseAuto;
        stopLicenseAuto = false;
        return r;
    }

    /**
     * check the product id.
     * 
     * @param prdid The product Id.
     * @return <code>TRUE</code> or <code>FALSE</code>
     */
    public boolean checkProductId(String prdid) {
        if (prdid == null) {
            return false;
        }
        // Surrounding whitespace is ignored, but the inner text must be exactly 16 characters that
        // pass CharUtil.isHalfLetterOrDigit.
        prdid = prdid.trim();
        if (prdid.length() != 16) {
            return false;
        }
        if (false == CharUtil.isHalfLetterOrDigit(prdid)) {
            return false;
        }
        return true;
    }

    /**
     * get the Sygnature. (You'll enable method <code>offlineActivate(string)</code>)
     * 
     * @return The string of Sygnature or null. (if getSygnature return null, call
     *         <code>getLastError()</code>)
     * @see LicenseClient#getLastError()
     * @see LicenseClient#offlineActivate(String)
     */
    public String getSygnature(String productid, boolean stopexpired, String version) {
        // lock can wait a long time; on timeout the failure is reported through lasterror with a
        // null result.
        if (false == lock()) {
            lasterror = "File IO Error (lock file)";
            return null;
        }
        try {
            // stopexpired picks TYPE_FILE_TYPE1 over TYPE_FILE; the result is either the upload
            // data or a message starting with "Error:", which goes to lasterror.
            String s = getUploadData(
                    productid,
                    stopexpired ? LicenseClient.TYPE_FILE_TYPE1
                            : LicenseClient.TYPE_FILE, version);
            if (s.startsWith("Error:")) {
                lasterror = s;
                return null;
            }
            return s;
        } finally {
            // unlock runs only after lock succeeded, because the failed-lock path returns before
            // the try.
            unlock();
        }
    }

    /**
     * Offline Activation. (You'll enable method <code>getSygnature(string)</code>)
     * 
     * @param s License to be imported.
     * @return <code>TRUE</code> if Offline Activation is successful.
     */
    public boolean offlineActivate(String s) {
        if (false == lock()) {
            lasterror = "File IO Error (lock file)";
            return false;
        }
        try {
            // A null license is passed to the native check as an empty string.
            if (s == null) {
                s = "";
            }
            // The text is checked as if the server had answered "success", with autostop true as
            // in manual activation.
            return checkLicense0(id, "success", s, "", true);
        } catch (Exception e) {
            // Reports the failure to the native side as a network error before recording the
            // message.
            checkLicense0(id, "networkerror", "", e.getMessage(), true);
            lasterror = "Exception:" + e.getMessage();
            return false;
        } finally {
            unlock();
        }
    }

    /**
     * Online Activation. You'll enable method <code>getLastError()</code>.
     * 
     * @param productid If productid is empty string, or null, the current product id is
     *            used.
     * @param stopexpired selects the forced request type.
     */
    public boolean activate(String productid, boolean stopexpired, boolean withsygnature, String version) {
        if (false == lock()) {
            lasterror = "File IO Error (lock file)";
            return false;
        }
        // An empty or null argument reuses the product id from the last status event, which is
        // empty before any event.
        if (productid == null || productid.length() == 0) {
            productid = this.productid;
        }
        lasterror = "";
        String licdata = "";
        try {
            // The two flags select one of four request types: both give TYPE_FORCE_TYPE1,
            // stopexpired alone TYPE_FORCE, withsygnature alone TYPE_MANUAL_TYPE1, and neither
            // TYPE_MANUAL.
            String data = getUploadData(
                    productid,
                    stopexpired ? (withsygnature ? LicenseClient.TYPE_FORCE_TYPE1
                            : LicenseClient.TYPE_FORCE)
                            : (withsygnature ? LicenseClient.TYPE_MANUAL_TYPE1
                                    : LicenseClient.TYPE_MANUAL), version);
            if (data.startsWith("Error:")) {
                lasterror = data;
                if (DEBUG && logger != null) {
                    logger.error("activate() Could not get uploadData:" + data);
                }
                return false;
            }
            Properties prop = new Properties();
            // An empty Properties means only the fixed fields, userdata and operation, are posted;
            // the reply is a form-encoded string.
            licdata = getLicenseFromServer(LMURL, LMURL2, data, prop);
            HashMap h = new HashMap();
            stringToHashParam(licdata, h);
            // The reply's license, result and message parameters drive the native check; a missing
            // license becomes an empty string.
            String license = (String) h.get("license");
            if (license == null) {
                license = "";
            }
            String result = (String) h.get("result");
            // Only this exact result value sets RESULT_CANNOT_EXTEND; any other answer resets
            // lastresult so an earlier code does not linger.
            if ("cannnotextend".equals(result)) {
                lastresult = RESULT_CANNOT_EXTEND;
            } else {
                lastresult = RESULT_NONE;
            }

            // The native check receives the raw result string and decides success; autostop is
            // true here and false in execAutoActivate.
            return checkLicense0(id, result, license, (String) h.get("message"), true);
        } catch (Exception e) {
            if (DEBUG && logger != null) {
                logger.error("licdata=" + licdata, e);
            }
            // Any exception, whether from the network, parsing or the native call, is reported to
            // the native side as a network error with its message.
            checkLicense0(id, "networkerror", "", e.getMessage(), true);
            lasterror = "Exception:" + e.getMessage();
            return false;
        } finally {
            unlock();
        }
    }

    /**
     * Get Error String.
     * 
     * @return Error String.
     * @see LicenseClient#activate(String, boolean, boolean, String)
     */
    public String getLastError() {
        return lasterror;
    }

    protected String getLicenseFromServer(String LMURL, String LMURL2, String data, Properties prop)
            throws Exception {
        try {
            // Any exception from the primary server is logged and the same request goes to LMURL2;
            // an exception there propagates to the caller.
            return getLicenseFromServer(LMURL, data, prop);
        } catch (Exception e) {
            if (logger != null) {
                logger.error("", e);
            }
            return getLicenseFromServer(LMURL2, data, prop);
        }
    }

    protected String getLicenseFromServer(String LMURL, String data, Properties prop) throws Exception {
        InputStream is = null;
        Reader sr = null;
        Reader sr2 = null;
        try {
            URL u = new URL(LMURL);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            // Both timeouts use the same value so neither a stalled connect nor a stalled response
            // blocks longer than HTTP_ACTIVATE_TIMEOUT.
            con.setConnectTimeout(HTTP_ACTIVATE_TIMEOUT);
            con.setReadTimeout(HTTP_ACTIVATE_TIMEOUT);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con
                    .setRequestProperty("User-Agent",
                            "Sample License Client 2.0-" + pcode + "");
            // The body is form-encoded: a fixed bean field, each entry of prop, the encoded upload
            // data and the operation; e.g. data "a b" is posted as userdata=a+b.
            String param = "bean=blicense.web.BLActivate";
            if (prop != null) {
                for (Map.Entry en : prop.entrySet()) {
                    param += "&" + en.getKey() + "="
                            + encodeURLParam((String) en.getValue(), ACTIVATE_ENCODE);
                }
            }
            param += "&userdata="
                    + encodeURLParam(data, ACTIVATE_ENCODE)
                    + "&operation=activate";
            // The body bytes use ACTIVATE_ENCODE, the same charset used for percent-encoding and
            // for reading the reply.
            byte[] postdata = param.getBytes(ACTIVATE_ENCODE);
            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            dos.write(postdata, 0, postdata.length);
            is = con.getInputStream();
            // getInputStream completes the request; the reply body is read to end of stream and
            // decoded in ACTIVATE_ENCODE.
            return IOUtil.readFromInputStreamUntilEOF(is, ACTIVATE_ENCODE);
        } finally {
            IOUtil.close(sr2);
            IOUtil.close(sr);
            IOUtil.close(is);
        }
    }

    protected String getUploadData(String string, short stopExpired, String version) {
        // Rejects an id that is not 16 characters or does not begin with this client's vendor
        // code; a null id throws NullPointerException.
        if (string.length() != 16) {
            return "Error:Wrong Product ID";
        } else if (false == string.startsWith(vcode)) {
            return "Error:Wrong Product ID (VCODE)";
        } else {
            // Side effect: the version sent becomes currentVersion, which auto activation reuses
            // for its own requests.
            currentVersion = version;
            return getUploadData0(id, string, stopExpired, version, note);
        }
    }

    public boolean idEnabled() {
        // Unlike enabled, auto mode alone is enough here, whatever the status or auto-activation
        // state.
        switch (status) {
            case STATUS_LICENSE_OK:
            case STATUS_LICENSE_TEMPORARY:
                return true;
            default:
                if (mode == MODE_AUTO) {
                    return true;
                }
        }
        return false;
    }

    public boolean enabled() {
        switch (status) {
            case STATUS_LICENSE_OK:
            case STATUS_LICENSE_TEMPORARY:
                // In auto mode a valid license counts as usable only until auto activation has
                // stopped.
                if (mode == MODE_AUTO) {
                    return (autoactivation_status != AUTOACTIVATION_STATUS_STOPPED);
                } else {
                    return true;
                }
        }
        return false;
    }

    // lock
    protected boolean lock() {
        // A non-reentrant mutex built on the instance monitor: a second call from the same thread
        // also waits. Up to 2000 waits of at most a second each are tried, so a caller can block
        // for over half an hour before getting false; an interrupt also ends in false.
        try {
            synchronized (this) {
                for (int i = 0; i < 2000; i++) {
                    if (bLock == false) {
                        bLock = true;
                        return true;
                    } else {
                        // wait releases the monitor so unlock can run on another thread and notify
                        // this one.
                        wait(1000);
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    protected void unlock() {
        synchronized (this) {
            bLock = false;
            // Wakes one waiting lock call; callers must unlock only after their own successful
            // lock.
            notify();
        }
    }

    // Event

    private void
            eventLicenseStatusChanged(String productid, short status, short mode, long expire,
                    String serial, String optioncode, String modelcode, int limiter, int limiter2,
                    String version) {
        // Every field is overwritten from the event, including the productid that activate falls
        // back on.
        this.productid = productid;
        this.expire = expire;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(expire);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Truncation to local midnight never moves a value forward, so an expire of 0 stays at or
        // below zero and hasExpires still reports no expiry.
        this.expire = cal.getTimeInMillis();
        this.status = status;
        this.mode = mode;
        this.optioncode = optioncode;
        this.modelcode = modelcode;
        this.limiter = limiter;
        this.limiter2 = limiter2;
        this.version = version;
        // Leaving auto mode or losing a usable license stops auto activation; entering it starts
        // the timer cycle only in the main process and only when idle, so repeated events do not
        // schedule duplicate tasks.
        if (this.mode == LicenseClient.MODE_AUTO && enabled()) {
            if (mainprocess) {
                if (autoactivation_status == AUTOACTIVATION_STATUS_IDLE) {
                    startAutoActivation();
                }
            }
        } else {
            stopAutoActivation();
        }
    }

    /**
     * returns the days until the license stops after Auto Activation has failed.
     * 
     * @return int The days until stop. (if Auto Activation has not failed, return -1)
     */
    public int getDaysUntilStopForAutoActivation() {

        long ta = getTimeActivationFailed();
        // No recorded failure time, shown as zero or less, means no failure countdown is running.
        if (ta <= 0) {
            return -1;
        }
        Date dtimeActivation = beginningOfTheDay(new Date(ta));

        Date dtimeExpire =
                new Date(dtimeActivation.getTime() + (DAYS_STOP_AFTER_FAILURE_ON_AUTOACTIVATE + 1)
                        * ONE_DAY);
        Date today = beginningOfTheDay(new Date());
        // Counts days to the same stop date autoActivate uses: a failure three days ago with the
        // default grace of 10 gives (10+1) - 3 = 8.
        int ret = (int) ((dtimeExpire.getTime() - today.getTime()) / ONE_DAY);

        int ret2 = getDaysUntilExpire();

        // A positive license expiry that comes sooner wins, e.g. 5 days instead of 8.
        if (ret2 > 0 && ret2 < ret) {
            return ret2;
        }
        return ret;
    }

    protected void eventProc(int type, String data) {
        switch (type) {
            case ET_LICENSE_STATUS_CHANGED:
                // Status data has ten comma-separated fields: product id, status, mode, expire,
                // serial, option code, model code, limiter, limiter2 and version. Unparsable
                // numbers fall back to STATUS_UNKNOWN_ERROR, manual mode, no expiry and zero
                // limits; fewer than ten fields throw ArrayIndexOutOfBoundsException, which
                // eventFromNative catches.
                String[] el =
                        separateToArrayWithTrim(data, ',');
                eventLicenseStatusChanged(el[0], toShort(el[1],
                        STATUS_UNKNOWN_ERROR), toShort(el[2], (short) 0),
                        toLong(el[3], 0), el[4], el[5], el[6], StringUtil.toInt(el[7], 0),
                        StringUtil.toInt(el[8], 0), el[9]);
                break;
        }

        // Every event, parsed or not, goes on to raiseEvent after the fields are updated, so the
        // alert checks see the new status.
        raiseEvent((short) type, data);
    }

    /**
     * Dispatches by id, newest client first, and ignores an unknown id. Any Throwable, including
     * one from overridden hooks, is logged and swallowed so nothing propagates to the caller.
     */
    protected static void eventFromNative(int id, int type, String data) {
        try {
            LicenseClient lc = null;
            // The class lock is held only for the scan; eventProc runs outside it.
            synchronized (LicenseClient.class) {
                for (int i = alLc.size() - 1; i >= 0; i--) {
                    LicenseClient lc2 = (LicenseClient) alLc.get(i);
                    if (lc2.id == id) {
                        lc = lc2;
                        break;
                    }
                }
            }
            if (lc != null) {
                lc.eventProc(type, data);
            }
        } catch (Throwable t) {
            try {
                if (logger != null) {
                    logger.error("", t);
                }
            } catch (Throwable t2) {
            }
        }
    }

    /**
     * stop Auto Activation.
     * 
     */
    private void stopAutoActivation() {

        synchronized (this) {
            // Already idle means nothing is scheduled to cancel.
            if (autoactivation_status == AUTOACTIVATION_STATUS_IDLE) {
                return;
            }
            autoactivation_status = AUTOACTIVATION_STATUS_IDLE;
            // Bumping the generation makes every pending TimerTaskAutoActivate for this client
            // exit when it fires.
            autoactivation_id++;
            stopLicenseAuto = false;
        }
    }

    /**
     * start Auto Activation.
     * 
     */
    private void startAutoActivation() {

        // Test mode rewrites the shared time units for the whole process before the schedule is
        // computed.
        if (AUTOACTIVATE_TEST) {
            ONE_DAY = 60 * 1000;
            ONE_HOUR = 2500;

            MSEC_OF_DAY_BRAKE_AUTOACTIVATE = 5 * ONE_HOUR;
            MSEC_BRAKE_AUTOACTIVATE = 1 * ONE_HOUR;
        }

        synchronized (this) {
            try {
                // A second start while STARTED, FAILED or STOPPED is logged and ignored.
                if (autoactivation_status != AUTOACTIVATION_STATUS_IDLE) {
                    if (logger != null) {
                        logger.error("Auto Activation has already been started .");
                    }
                    return;
                }
                autoactivation_status = AUTOACTIVATION_STATUS_STARTED;
                stopLicenseAuto = false;
                short id2;
                synchronized (LicenseClient.class) {
                    autoactivation_id++;
                    id2 = autoactivation_id;
                }
                
                // The offset is shared by all clients, so a later start on another client also
                // moves this client's time of day.
                MSEC_OF_DAY_AUTOACITIVATE = getMsecOfDayAutoActivate(productid);

                Date dtime = getNextActivateDate();
                Date today = beginningOfTheDay(new Date());
                // If the next activation day is still ahead, the task runs at that day plus the
                // time-of-day offset; otherwise an attempt runs after 100 ms.
                if (today.before(dtime)) {
                    TimerTaskAutoActivate tt = new TimerTaskAutoActivate(id2);
                    long a = (dtime.getTime() + MSEC_OF_DAY_AUTOACITIVATE)
                            - System.currentTimeMillis();
                    // The delay is clamped between 0 and the offset plus 11 days; with defaults
                    // and an offset of 3 hours, at most 11 days and 3 hours.
                    if (a < 0) {
                        a = 0;
                    }
                    if (a > MSEC_OF_DAY_AUTOACITIVATE
                            + (DAYS_AUTOACTIVATE_INTERVAL + 1) * ONE_DAY) {
                        a = (long) (MSEC_OF_DAY_AUTOACITIVATE + (DAYS_AUTOACTIVATE_INTERVAL + 1.0)
                                * ONE_DAY);
                    }
                    timer.schedule(tt, a);
                } else {
                    TimerTaskAutoActivate tt = new TimerTaskAutoActivate(id2);
                    timer.schedule(tt, 100);
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.error("", e);
                }
            }
        }
    }

    /**
     * Exec Auto Activate.
     * 
     * @return boolean The Auto Activate result.
     */
    private boolean execAutoActivate() {
        if (false == lock()) {
            lasterror = "File IO Error (lock file)";
            return false;
        }
        try {
            // Uses the product id and version from earlier status events and activation calls,
            // with the auto request type.
            String data = getUploadData(productid, LicenseClient.TYPE_AUTO, currentVersion);
            if (data.startsWith("Error:")) {
                lasterror = data;
                return false;
            } else {
                Properties prop = new Properties();
                String licdata = getLicenseFromServer(LMURL, LMURL2, data, prop);
                HashMap h = new HashMap();
                stringToHashParam(licdata, h);
                String license = (String) h.get("license");
                if (license == null) {
                    license = "";
                }
                // autostop is false here, unlike manual activation; the native result decides
                // success.
                return checkLicense0(id, (String) h.get("result"), license, (String) h.get("message"), false);
            }
        } catch (Exception e) {
            lasterror = "Exception:" + e.getMessage();
            if (logger != null) {
                logger.error("", e);
            }
            // A network or parse failure is still reported to the native side as a network error.
            checkLicense0(id, "networkerror", "", e.getMessage(), false);
            return false;
        } finally {
            unlock();
        }
    }

    /**
     * Runs one attempt under the instance monitor and schedules the next task with the same
     * generation id, so a stop issued meanwhile still cancels it.
     */
    protected void autoActivate(final short id2) {

        synchronized (this) {
            try {
                if (execAutoActivate()) {
                    dateStop = null;
                    autoactivation_status = AUTOACTIVATION_STATUS_STARTED;
                    stopLicenseAuto = false;

                    raiseEvent((short) ET_AUTO_ACTIVATE_OK, "");

                    // After success the next run is the next activation day after the new last
                    // activation, at the shared time-of-day offset, clamped as in
                    // startAutoActivation.
                    Date dtime = getNextActivateDate();
                    TimerTaskAutoActivate tt = new TimerTaskAutoActivate(id2);
                    long a =
                            (dtime.getTime() + MSEC_OF_DAY_AUTOACITIVATE)
                                    - System.currentTimeMillis();
                    if (a < 0) {
                        a = 0;
                    }
                    if (a > MSEC_OF_DAY_AUTOACITIVATE
                            + (DAYS_AUTOACTIVATE_INTERVAL + 1) * ONE_DAY) {
                        a = (long) (MSEC_OF_DAY_AUTOACITIVATE + (DAYS_AUTOACTIVATE_INTERVAL + 1.0)
                                * ONE_DAY);
                    }
                    timer.schedule(tt, a);
                    Thread.sleep(1);
                } else {
                    // Failure grace: the stop date is the start of the failure day plus
                    // DAYS_STOP_AFTER_FAILURE_ON_AUTOACTIVATE + 1 days. With a failure on day D
                    // and defaults, attempts keep retrying every 4 hours through day D+11, and the
                    // first failure from D+12 on sets STOPPED.
                    long tatime = getTimeActivationFailed();
                    Date dtimeActivation = beginningOfTheDay(new Date(tatime));
                    Date dtimeExpire =
                            new Date(dtimeActivation.getTime()
                                    + (DAYS_STOP_AFTER_FAILURE_ON_AUTOACTIVATE + 1) * ONE_DAY);
                    Date today = beginningOfTheDay(new Date());
                    if (today.after(dtimeExpire)) {
                        dateStop = null;
                        autoactivation_status = AUTOACTIVATION_STATUS_STOPPED;
                        stopLicenseAuto = true;

                        raiseEvent((short) ET_AUTO_ACTIVATE_STOPPED, "");

                        Thread.sleep(1);
                    } else {
                        dateStop = dtimeExpire;
                        autoactivation_status = AUTOACTIVATION_STATUS_FAILED;

                        raiseEvent((short) ET_AUTO_ACTIVATE_FAILED, "");

                        TimerTaskAutoActivate tt = new TimerTaskAutoActivate(id2);
                        timer.schedule(tt, HOURS_AUTOACTIVATE_RETRY_INTERVAL * ((long) ONE_HOUR));
                        Thread.sleep(1);
                    }
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.error("", e);
                }
                // An exception in this cycle marks auto activation stopped and raises the stop
                // event, and another attempt is still scheduled after the retry interval.
                autoactivation_status = AUTOACTIVATION_STATUS_STOPPED;
                stopLicenseAuto = true;

                raiseEvent((short) ET_AUTO_ACTIVATE_STOPPED, "");
                try {
                    TimerTaskAutoActivate tt = new TimerTaskAutoActivate(id2);
                    timer.schedule(tt, HOURS_AUTOACTIVATE_RETRY_INTERVAL * ((long) ONE_HOUR));
                    Thread.sleep(100);
                } catch (Exception e2) {
                    if (logger != null) {
                        logger.error("", e2);
                    }
                }
            }
        }
    }

    /**
     * Timer task bound to one generation id; run either reschedules itself until the next
     * activation day or hands off to autoActivate.
     */
    class TimerTaskAutoActivate extends TimerTask {
        protected final short id;

        public TimerTaskAutoActivate(short id2) {
            id = id2;
        }

        @Override
        public void run() {
            try {
                synchronized (LicenseClient.this) {
                    // A task from before a stop or restart does nothing.
                    if (id != autoactivation_id) {
                        return;
                    }
                    Date dtime = getNextActivateDate();
                    Date today = beginningOfTheDay(new Date());
                    // In FAILED state the date check is skipped, so the retry interval set by
                    // autoActivate takes effect.
                    if (today.before(dtime) && AUTOACTIVATION_STATUS_FAILED != autoactivation_status) {
                        long a =
                                (dtime.getTime() + MSEC_OF_DAY_AUTOACITIVATE)
                                        - System.currentTimeMillis();
                        if (a < 0) {
                            a = 0;
                        }
                        if (a > MSEC_OF_DAY_AUTOACITIVATE
                                + (DAYS_AUTOACTIVATE_INTERVAL + 1) * ONE_DAY) {
                            a =
                                    (long) (MSEC_OF_DAY_AUTOACITIVATE + (DAYS_AUTOACTIVATE_INTERVAL + 1.0)
                                            * ONE_DAY);
                        }
                        TimerTaskAutoActivate tt = new TimerTaskAutoActivate(id);
                        timer.schedule(tt, a);
                    } else {
                        autoActivate(id);
                        return;
                    }
                }
                Thread.sleep(30000);
            } catch (Throwable t) {
            }
        }
    }

    // static
    public static String getHost() {
        try {
            // Falls back to "unknown" when the local host name cannot be resolved, so alert texts
            // always get a host.
            InetAddress host = InetAddress.getLocalHost();
            return host.getHostName();
        } catch (Exception e) {
            return "unknown";
        }
    }

    // Events

    public void raiseEvent(short typ, String msg) {

        // The hook receives the current license status, not the event type.
        event(status, msg);

        // check the event for alerts
        switch (typ) {
            case ET_ERROR:
            case ET_LICENSE_STATUS_CHANGED:
                // raisedExpired latches the stop alert: while the license stays unusable nothing
                // more is raised, and once it is usable again the latch clears.
                if (raisedExpired) {
                    if (enabled()) {
                        raisedExpired = false;
                    } else {
                        return;
                    }
                }
                // After the stop alert the code falls through to the will-expire check below.
                if (enabled() == false) {
                    raisedExpired = true;
                    alert(LicenseClient.ALERT_STOP,
                            StringUtil.replace(LICENSE_STOPPED, "%host%", getHost()));
                }
                if (raisedWillExpire) {
                    return;
                }
                int a = getDaysUntilExpire();
                // A negative count means no expiry date. With the failure alert already sent
                // (countAutoFailed -1), the expiry alert is skipped when the auto-activation stop
                // comes no later; e.g. a stop in 3 days and expiry in 7 gives no second alert.
                if (a < 0) {
                    // No expiration date
                    return;
                } else if (countAutoFailed < 0) {
                    int days = getDaysUntilStopForAutoActivation();
                    if (days <= a) {
                        // the auto activation alert has already been raised
                        return;
                    }
                }
                // Raised once per latch; e.g. expiry in 1 day gives "...will be expiring in 1
                // day."
                raisedWillExpire = true;
                String sdays = StringUtil.replace(LICENSE_WILL_STOP, "%host%", getHost());
                sdays = StringUtil.replace(sdays, "%days%", String.valueOf(a));
                if (a <= 1) {
                    sdays = StringUtil.replace(sdays, "days", "day");
                }
                alert(LicenseClient.ALERT_WILLSTOP, sdays);
                break;

            case ET_AUTO_ACTIVATE_OK:
                raisedAutoStopped = false;
                countAutoFailed = 0;
                break;
            case ET_AUTO_ACTIVATE_FAILED:
                // Failures are counted and only the fifth one, by default, alerts; with 4-hour
                // retries that is about 16 hours after the first failure. ET_AUTO_ACTIVATE_OK
                // resets the counter.
                if (countAutoFailed < 0) {
                    // alert has been raised
                    return;
                }
                countAutoFailed++;
                if (countAutoFailed < ALERT_COUNT_AUTO_FAILED) {
                    return;
                }
                int daystostop = getDaysUntilStopForAutoActivation();
                if (raisedWillExpire) {
                    int expire_days = getDaysUntilExpire();
                    // If the expiry alert already went out and expiry is sooner, this returns
                    // without marking, so later failures check again.
                    if (expire_days < daystostop) {
                        // the expiry alert comes first
                        return;
                    }
                }
                // -1 marks the failure alert as sent; the expiry branch above reads it.
                countAutoFailed = -1;
                sdays = StringUtil.replace(LICENSE_WILL_STOP, "%host%", getHost());
                sdays = StringUtil.replace(sdays, "%days%", String.valueOf(daystostop));
                if (daystostop <= 1) {
                    sdays = StringUtil.replace(sdays, "days", "day");
                }
                alert(LicenseClient.ALERT_WILLSTOP, sdays);
                break;
            case ET_AUTO_ACTIVATE_STOPPED:
                // One stop alert per stopped period, and none when the expiry path already raised
                // one.
                if (raisedAutoStopped) {
                    // alert has been raised
                    return;
                }
                raisedAutoStopped = true;
                if (raisedExpired) {
                    // the stop alert has already been raised
                    return;
                }
                alert(LicenseClient.ALERT_STOP,
                        StringUtil.replace(LICENSE_STOPPED, "%host%", getHost()));
                break;
            default:
                // Other types, such as the start and stop auto-activate codes, are only logged.
                if (logger != null) {
                    logger.error("LicenseClient.raiseEvent() unkonw status:" + status + ";msg="
                            + msg);
                }
                break;
        }
    }

    /**
     * Empty hook called first by raiseEvent for every event, for a subclass to override.
     */
    public void event(short typ, String msg) {
    }

    /**
     * Called when the license will stop (ALERT_WILLSTOP) or has stopped (ALERT_STOP).
     * 
     * @param typ <code>LicenseClient.ALERT_WILLSTOP</code> or
     *            <code>LicenseClient.ALERT_STOP</code>
     */
    public void alert(short typ, String msg) {
    }

    // Auto

    /**
     * Daily time in milliseconds when Auto Activate executes.
     */
    private static long getMsecOfDayAutoActivate(String productId) {
        // Picks a time of day from the clock-derived value: 0 to 22 hours plus 30 minutes gives
        // 0:30 to 22:30, and anything after 5:00 moves one hour later, so with defaults results
        // lie in 0:30–5:00 or after 6:00 up to 23:30. E.g. a raw 5 hours becomes 5:30, then 6:30.
        long a = random(0, ONE_HOUR * 23 - MSEC_BRAKE_AUTOACTIVATE) + ONE_HOUR / 2;
        if (a > MSEC_OF_DAY_BRAKE_AUTOACTIVATE) {
            a += MSEC_BRAKE_AUTOACTIVATE;
        }
        return a;
    }

    public static long random(long min, long max) {
        long tick = System.currentTimeMillis();
        // Uses the current time in milliseconds modulo the width of the range, so for a positive
        // width the result lies in min..max inclusive; e.g. min 0, max 9 and a clock ending in
        // 1234 gives 4.
        return min + (tick % ((max - min) + 1));
    }

    public synchronized Date getNextActivateDate() {
        // The day of the last activation plus DAYS_AUTOACTIVATE_INTERVAL days and one hour,
        // truncated again; the extra hour keeps a day shortened by a clock change from truncating
        // back a day. E.g. a last activation on the 3rd gives the 13th.
        long ret = getTimeLastActivate();
        Date dtime = beginningOfTheDay(new Date(ret));
        return beginningOfTheDay(
                new Date(dtime.getTime() + (DAYS_AUTOACTIVATE_INTERVAL * ONE_DAY + ONE_HOUR)));
    }

    public synchronized long getTimeLastActivate() {
        return getTimeLastActivate0(id);
    }

    public synchronized long getTimeActivationFailed() {
        return getTimeActivationFailed0(id);
    }

    public String getLicenseActivateTimeFile() {
        return folder + "/t.dat";
    }

    public static Date minuteclear(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date beginningOfTheDay(Date d) {
        // In test mode a day starts at the minute, matching the one-minute ONE_DAY.
        if (AUTOACTIVATE_TEST) {
            return minuteclear(d);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }
    }

    // native

    protected static native void initStatic0(Properties props);

    protected static native void init0(int id, String folder, String vcode, String pcode,
            String number, String currentVersion);

    protected static native String getUploadData0(int id, String productid, short stopexpired,
            String version, String note);

    /**
     * Takes the server's result word and license text and returns the success that activate
     * reports; autostop is true for manual and offline activation and false for auto activation.
     */
    protected static native boolean checkLicense0(int id, String result, String license,
            String message, boolean autostop);

    public static native long getTimeLastActivate0(int id);

    /**
     * Milliseconds since the epoch; getDaysUntilStopForAutoActivation treats zero or less as no
     * failure.
     */
    public static native long getTimeActivationFailed0(int id);

    protected static native boolean workthread0();

    public static native String encrypt(String str, String key);

    public static native String decrypt(String value, String key);

    /**
     * Calls workthread0 repeatedly until it returns false; an exception is logged, followed by a
     * one-second pause and a fresh loop.
     */
    static class NativeWorkThread extends Thread {

        public NativeWorkThread() {
        }

        @Override
        public void run() {
            for (;;) {
                try {
                    for (;;) {
                        if (workthread0() == false) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    if (logger != null) {
                        logger.error("", e);
                    }
                    try {
                        sleep(1000);
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    protected static void initStatic(Properties props) {
        initStatic0(props);
    }

    public static String
            encodeURLParam(String string, String e)
    {
        // Room for one character's encoded bytes; the buffer grows if a character needs more.
        int maxBytesPerChar = 10;
        StringBuffer out = new StringBuffer(string.length());
        ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);
        OutputStreamWriter writer = null;
        try {
            // An empty or null charset name, or an unsupported one, falls back to the platform
            // default.
            if (e == null || e.length() == 0) {
                writer = new OutputStreamWriter(buf);
            }
            else {
                writer = new OutputStreamWriter(buf, e);
            }
        }
        catch (UnsupportedEncodingException ex) {
            writer = new OutputStreamWriter(buf);
        }

        for (int i = 0; i < string.length(); i++) {
            int c = (int) string.charAt(i);
            // Letters, digits, space and - _ . * pass unchanged, with space written as '+';
            // everything else goes through the charset and each byte is emitted as %XY.
            if (dontNeedEncoding.get(c)) {
                if (c == ' ') {
                    c = '+';
                }
                out.append((char) c);
            }
            else
            {
                try {
                    writer.write(c);
                    // Flushing pushes the character's bytes into buf at once so they can be
                    // escaped one character at a time.
                    writer.flush();
                }
                catch (IOException ex) {
                    // A character the writer cannot encode is dropped from the output.
                    buf.reset();
                    continue;
                }
                byte[] ba = buf.toByteArray();
                for (int j = 0; j < ba.length; j++) {
                    out.append('%');
                    // forDigit yields lowercase hex letters, and subtracting caseDiff makes them
                    // uppercase; e.g. 'é' in UTF-8 becomes %C3%A9.
                    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                    ch = Character.forDigit(ba[j] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                }
                buf.reset();
            }
        }

        return out.toString();
    }

    public static void
            stringToHashParam(String s, HashMap hash)
    {
        // Each piece is trimmed and split at its first '='; pieces without '=', or starting with
        // it, are skipped, values are URL-decoded as UTF-8 and later duplicates overwrite earlier
        // ones. E.g. "result=success&message=a+b" gives result "success" and message "a b".
        String[] param = StringUtil.separateToArray(s, '&');
        for (int i = 0; i < param.length; i++) {
            String n = param[i].trim();
            int l = n.indexOf('=');
            if (l > 0) {
                try {
                    hash.put(n.substring(0, l), URLDecoder
                            .decode(n.substring(l + 1), "UTF8"));
                } catch (Exception e) {
                    if (logger != null) {
                        logger.error("", e);
                    }
                }
            }
        }
    }

    public static void initialize(String currentfolder, Properties props, Logger logger,
            Timer timer)
            throws IllegalStateException {

        synchronized (LicenseClient.class) {
            // The logger is assigned before the check, so even a rejected second call replaces it.
            LicenseClient.logger = logger;
            if (bInit) {
                throw new IllegalStateException("Already initialized.");
            }
            bInit = true;
        }
        // Assigned after the init flag is set; auto activation schedules its tasks on it.
        LicenseClient.timer = timer;
        String osname = System.getProperty("os.name");
        // The first five characters of os.name identify Windows, e.g. "Windows 10" gives "Windo";
        // "Linux" stays "Linux".
        String ossuffix = osname.substring(0, Math.min(osname.length(), 5));

        if (LOAD_FROM_LIB) {
            // load from java.library.path
            if (false == LOAD_ONCE || false == "true".equals(System.getProperty("loadLibrary.brlic", "false"))) {
                System.loadLibrary("brlic");
                System.setProperty("loadLibrary.brlic", "true");
            }
        } else {
            String osarch = System.getProperty("os.arch");
            // On other architectures the library sits in a subfolder named after os.arch, e.g.
            // currentfolder + "/amd64".
            if (false == "x86".equals(osarch) && false == "i386".equals(osarch)) {
                currentfolder += ("/" + osarch);
            }
            if (!ossuffix.equalsIgnoreCase("Windo")) {
                // jsig is loaded only on non-Windows systems and only when brlic.jsig.load is set
                // to something other than "false".
                boolean jsig_load = !"false".equals(props.getProperty("brlic.jsig.load", "false"));
                if (jsig_load && false == "true".equals(System.getProperty("loadLibrary.jsig", "false"))) {
                    System.loadLibrary("jsig");
                    System.setProperty("loadLibrary.jsig", "true");
                }
            }
            // brlic.path replaces the computed folder entirely, including the architecture
            // subfolder.
            String currentfolder2 = props.getProperty("brlic.path", currentfolder);
            if (false == LOAD_ONCE || false == "true".equals(System.getProperty("loadLibrary.brlic", "false"))) {
                System.load(toLibName(currentfolder2, ossuffix, "brlic"));
                System.setProperty("loadLibrary.brlic", "true");
            }
        }

        // Native static setup runs after the library is loaded, with the same properties.
        initStatic(props);
    }

    public static String toLibName(String path, String ossuffix, String name) {
        // E.g. path "lib" gives "lib/brlic.dll" on Windows and "lib/libbrlic.so" elsewhere.
        if (ossuffix.equalsIgnoreCase("Windo")) {
            return path + "/" + name + ".dll";
        } else {
            return path + "/lib" + name + ".so";
        }
    }

    private static String[] separateToArrayWithTrim(String string, char sep) {
        // null input gives null, and an empty string gives an empty array.
        if (string == null) {
            return null;
        }
        ArrayList al = new ArrayList();
        separateWithTrim(al, string, sep);
        if (al.size() == 0) {
            return new String[0];
        }

        String[] s = new String[al.size()];
        al.toArray(s);
        return s;
    }

    private static void separateWithTrim(List o, String string, char sep) {
        if (string == null || string.length() == 0) {
            return;
        }
        int strt = 0;
        int nxt = 0;
        // Each separator closes a piece trimmed of characters up to ' '; empty pieces are kept and
        // the text after the last separator is always added. E.g. " a , b ,," gives "a", "b", "",
        // "".
        while ((nxt = string.indexOf(sep, strt)) >= 0) {
            int pos = nxt;
            while (strt < nxt && string.charAt(strt) <= ' ') {
                strt++;
            }
            while (nxt > strt && string.charAt(nxt - 1) <= ' ') {
                nxt--;
            }
            o.add(string.substring(strt, nxt));
            // pos keeps the separator index because nxt may have moved back during trimming.
            strt = pos + 1;
        }
        int len = string.length();
        while (strt < len && string.charAt(strt) <= ' ') {
            strt++;
        }
        while (len > strt && string.charAt(len - 1) <= ' ') {
            len--;
        }
        o.add(string.substring(strt, len));
    }

    /**
     * Trimmed parse with the default on null or bad input, e.g. " 12 " gives 12, and "40000",
     * beyond the short range, gives defv.
     */
    private static short toShort(String s, short defv) {
        if (s == null) {
            return defv;
        }
        try {
            return Short.parseShort(s.trim());
        } catch (NumberFormatException e) {
            return defv;
        }
    }

    private static long toLong(String s, long defv) {
        if (s == null) {
            return defv;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defv;
        }
    }

    /**
     * Characters that encodeURLParam copies as they are; the static block fills it.
     */
    private static BitSet dontNeedEncoding = new BitSet(256);
    /**
     * Distance from lowercase to uppercase letters, used to uppercase hex digits.
     */
    private static final int caseDiff = ('a' - 'A');

    static {
        for (int i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (int i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set(' ');
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');
    }

}// class LicenseClient
