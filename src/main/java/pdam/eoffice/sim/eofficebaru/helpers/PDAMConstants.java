/*
 * Builds every server address once, when the class loads, from one optional base or the fixed
 * fallbacks. Callers append endpoint names, for example URL_PUBLIC + "login".
 */
package pdam.eoffice.sim.eofficebaru.helpers;

/**
 * Server addresses and shared keys. The server's base address comes from the system property
 * "eoffice.server" (for example http://127.0.0.1:18080); without it the fixed addresses are used.
 */
public class PDAMConstants {
    /**
     * The property is read only once, during class initialisation, so setting it later has no
     * effect.
     */
    private static final String SERVER = System.getProperty("eoffice.server");

    public static final String URL_SERVER = SERVER != null ? SERVER : "http://203.0.113.10:1003";
    public static final String URL_PUBLIC = URL_SERVER + "/e-office-new/office_new/index.php/api_eoffice/";
    public static final String URL_ATTACHMENT = URL_SERVER + "/e-office-new/office_new/attachment/";
    /**
     * When the property is set, URL_FILE and URL_FOTO use the same base and path and so are the
     * same string.
     */
    public static final String URL_FILE = (SERVER != null ? SERVER : "http://203.0.113.10") + "/kpi/static/foto/";
    public static final String URL_FOTO = (SERVER != null ? SERVER : "http://203.0.113.18") + "/kpi/static/foto/";
    public static final String URL_BACKGROUND = (SERVER != null ? SERVER : "http://203.0.113.22:1003") + "/e-office-new/file/background.jpg";

    /** SharedPreferences key: "1" when a list must reload. */
    public static final String REFRESH_STATUS = "REFRESH_STATUS";

    public static final String APP_VERSION = "1.0";
}
