package com.zaltatro.rainbirdlib.common;

/**
 * Holds mutable static environment selection; changing these fields affects every later lookup.
 */
public class Config {

    /**
     * The server address comes from serverEnvironment.URL. PRODUCTION is the default.
     */
    public static ServerEnvironment serverEnvironment = ServerEnvironment.PRODUCTION;

    public static AppEnvironment appEnvironment = AppEnvironment.PRODUCTION;

    private static final String TEST_SERVER_ADDRESS = "https://api-test.sprinkler.example/phone-api";
    private static final String SERVER_ADDRESS = "https://api.sprinkler.example/phone-api";
    private static final String STAGING_SERVER_ADDRESS = "https://api-stg.sprinkler.example/phone-api";

    /**
     * A flag to use mock controllers for testing.
     */
    public static boolean useMockControllers = false;

    /**
     * When set, discovery is sent to this host and the access-point fallback uses it, instead of
     * the subnet broadcast and 192.168.0.1.
     */
    public static String controllerHost = null;

    /**
     * Represents an enumeration of backend environments.
     */
    public enum ServerEnvironment {
        /**
         * The trailing semicolon after the last constant ends the constant list.
         */
        TEST(TEST_SERVER_ADDRESS),
        PRODUCTION(SERVER_ADDRESS),
        STAGING(STAGING_SERVER_ADDRESS), ;

        public String URL;

        ServerEnvironment(String url) {this.URL = url;}

    }

    /**
     * Represents an enumeration associated with environmental data.
     */
    public enum AppEnvironment {

        /**
         * The production environment.
         */
        PRODUCTION("ZaltaTro", "com.zaltatro.fileprovider", "com.zaltatro.filerequestprovider"),

        /**
         * The staging environment.
         */
        STAGING("Staging", "com.zaltatro.Staging.fileprovider", "com.zaltatro.Staging.filerequestprovider"),;

        /**
         * These fields are public and not final, so callers can change them at runtime.
         */
        public String dataDirectory;
        public String uriAuthority;
        public String shareAuthority;

        /**
         * Initializes the enumeration.
         *
         * @param dataDirectory the name of the location in which to store context-related data within the
         *                      model.
         * @param uriAuthority  the file provider authority.
         * @param shareAuthority the file request provider authority.
         */
        AppEnvironment(String dataDirectory, String uriAuthority, String shareAuthority) {
            // uriAuthority and shareAuthority have to match the provider authorities the app
            // declares, or file URIs will not resolve.
            this.dataDirectory = dataDirectory;
            this.uriAuthority = uriAuthority;
            this.shareAuthority = shareAuthority;
        }

        @Override
        public String toString() {
            return "AppEnvironment dataDirectory " + this.dataDirectory + " uriAuthority " + this.uriAuthority;
        }

    }

}
