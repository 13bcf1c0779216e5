package com.ixsadex.common.models;

/**
 * Fields in an interface are implicitly public static final, whether or not the modifiers are
 * written.
 */
public interface DataSourceConstants {
    /**
     * Connector-specific settings sit under this key rather than at the top level.
     */
    static final String PROPERTIES = "properties";

    // connector categories
    static final String
            CATEGORY = "category",
            CATEGORY_FS = "Filesystem",
            CATEGORY_DB = "Database",
            CATEGORY_REPO = "Repository",
            CATEGORY_HADOOP = "Hadoop cluster",
            CATEGORY_WEB = "Web",
            CATEGORY_PUSH = "Push content",
            CATEGORY_TWITTER = "Twitter",
            CATEGORY_SCRIPT = "Script",
            CATEGORY_SOCIAL = "Social",
            CATEGORY_LOGGING = "Logging";

    /**
     * DS_TYPE and DB_TYPE share the string "type", so they must live in different maps or they
     * collide.
     */
    static final String
            NAME = "name",
            TITLE = "title",
            TYPE_DESCRIPTION = "type_description",
            URL = "url",
            EXCLUDE_PATHS = "exclude_paths",
            INCLUDE_PATHS = "include_paths",
            INCLUDE_EXTENSIONS = "include_extensions",
            CRAWL_BOUNDS = "bounds",
            MAX_BYTES = "max_bytes",
            MAX_THREADS = "max_threads",
            INDEX_DIRECTORIES = "index_directories",
            REMOVE_OLD_DOCS = "remove_old_docs",
            MAX_DOCS = "max_docs",
            CRAWL_DEPTH = "crawl_depth",
            DESCRIPTION = "description",
            DS_TYPE = "type",
            CONNECTOR_TYPE = "connector",
            COLLECTION = "collection",
            INITIAL_MAPPING = "initial_mapping",
            ID = "id",
            PATH = "path",
            // configuration entries
            USERNAME = "username",
            PASSWORD = "password",
            WINDOWSDOMAIN = "windows_domain",
            AUTHENTICATION = "auth",
            PROXY_HOST = "proxy_host",
            PROXY_PORT = "proxy_port",
            PROXY_USERNAME = "proxy_username",
            PROXY_PASSWORD = "proxy_password",
            COMMIT_ON_FINISH = "commit_on_finish",
            VERIFY_ACCESS = "verify_access",
            FS_CRAWL_HOME = "filesystem.crawl.home",
            IGNORE_ROBOTS = "ignore_robots",
            FOLLOW_LINKS = "follow_links",
            ADD_FAILED_DOCS = "add_failed_docs",
            ENABLE_SECURITY_TRIMMING = "enable_security_trimming",
            MAX_RETRIES = "max_retries",
            PIPELINE = "pipeline",
            // db-related strings
            DB = "db",
            DB_TYPE = "type",
            DB_INLINKS = "inlinks",
            DB_ALIASES = "aliases",
            DB_INV_ALIASES = "inv_aliases";

    public static final String
            SPLITTER = "splitter";

    /**
     * The constant names are lowercase, so name() returns "tree", "host", "domain" and "none"
     * exactly.
     */
    public enum Bounds {
        tree,   // crawl unlimited, within a dir, or path
        host,   // crawl on same host only. Hosts have to match exactly on the host part of the URL - including subdomains
        domain, // crawl unlimited, within the same domain. Hosts can have a different subdomain, subject to the WebGraph limitations (A.domain -> B.domain. A.domain -/-> C.domain)
        /**
         * This does not follow links at all; only the seed URL is fetched.
         */
        none   // crawl only on the URL specified in the seed itself
    }

    public static final String BATCH_ID = "batch_id";
}
