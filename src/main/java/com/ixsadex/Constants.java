/*
 * Holds shared constants, fixed once at class load, mostly from JVM system properties:
 * operating-system flags from os.name, the connector directory layout from the apollo.connectors.*
 * properties, a ZooKeeper namespace, document status message prefixes and attribute key names.
 * Each path is built by joining with the platform file separator.
 */
package com.ixsadex;

import java.io.File;

public interface Constants {
    public static final String OS_NAME =
        System.getProperty("os.name");
    public static final boolean IS_WINDOWS =
        OS_NAME.startsWith("Windows");
    public static final boolean IS_OS2 =
        OS_NAME.startsWith("OS/2");

    /**
     * Any OS name that starts with neither "Windows" nor "OS/2" counts as Unix, for example
     * "Linux" or "Mac OS X".
     */
    public static final boolean IS_UNIX =
        !IS_OS2 && !IS_WINDOWS;

    public static final int ONE_MEGABYTE = 1024 * 1024;

    /**
     * 10 × 1,048,576 = 10,485,760 bytes.
     */
    public static final int DEFAULT_MAX_BYTES = 10 * ONE_MEGABYTE;

    public static final String DOC_FAILED_PREFIX = "Doc failed: ";
    public static final String DOC_SUCCEEDED_PREFIX = "Doc succeeded: ";
    public static final String DOC_SKIPPED_PREFIX = "Doc skipped: ";
    public static final String UNKNOWN_KEY_ERROR = "Unknown or dissallowed key found: ";
    public static final String MISSING_KEY_ERROR = "Required key is missing: ";

    /* Connectors directories */

    public static final String CONNECTORS_APP_DIR = System.getProperty("apollo.connectors.app");
    /**
     * Falls back to <app dir>/plugins. If the app property is also unset, the concatenation yields
     * "null/plugins" rather than throwing.
     */
    public static final String CONNECTORS_PLUGINS_DIR = System.getProperty("apollo.connectors.plugins",
            CONNECTORS_APP_DIR + File.separator + "plugins");
    public static final String CONNECTORS_SHARED_DIR = CONNECTORS_PLUGINS_DIR + File.separator + "shared";

    public static final String CONNECTORS_CONF_DIR = System.getProperty("apollo.connectors.conf");

    public static final String CONNECTORS_DATA_DIR = System.getProperty("apollo.connectors.data");

    public static final String CONNECTORS_LOGS_DIR = System.getProperty("apollo.connectors.logs");

    /**
     * Derived from the data dir, as are crawldb and lwe-core below, so an unset data property
     * gives "null"-prefixed paths.
     */
    public static final String CONNECTORS_RESOURCES_DIR = CONNECTORS_DATA_DIR + File.separator + "connector-resources";

    public static final String CONNECTORS_CRAWLDB_DIR = CONNECTORS_DATA_DIR + File.separator + "crawldb";

    public static final String STORAGE_PATH = CONNECTORS_DATA_DIR + File.separator + "lwe-core";

    public static final String ZOOKEEPER_NAMESPACE = System.getProperty("curatorNamespace", "lws");

    public static final String BLOCK_UPDATES_ATTR = "blockUpdates",
            BLOCK_UPDATES_REASON_ATTR = "blockUpdatesReason";

    // The base namespace for the curator client
    public static final String CURATOR_NAMESPACE = "curator.namespace";

    // Curator ZK connection string
    public static final String CURATOR_ZK_CONNECT = "curator.zk.connect";
}
