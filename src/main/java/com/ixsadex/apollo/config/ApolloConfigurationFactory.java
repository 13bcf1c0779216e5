package com.ixsadex.apollo.config;

import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConcurrentMapConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicConfiguration;
import com.netflix.config.FixedDelayPollingScheduler;
import com.netflix.config.sources.URLConfigurationSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Enumeration;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import org.apache.commons.configuration.EnvironmentConfiguration;
import org.apache.commons.configuration.JNDIConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for creating a system-wide Configuration object.
 */
public class ApolloConfigurationFactory {
  private static final Logger log = LoggerFactory.getLogger(ApolloConfigurationFactory.class);


  public static final String CLASSPATH_DEFAULT_PROPERTIES = "classpath:defaults";

  public static final String ZK_CONFIG_PLACEHOLDER = "zk.placeholder";

  public static final String ENV_CONFIG_NAME = "environment variables";

  public static final String JNDI_CONFIG_NAME = "JNDI properties";

  public static final String SYS_CONFIG_NAME = "system properties";

  public static final String DEFAULT_GLOBAL_FILENAME_BASE = "config-local";

  public static final String DEFAULT_CONF_DIR = "META-INF/conf";

  public static final String DEFAULT_FILENAME_BASE = "config";

  public static final String HARD_CODED_DEFAULT_CONFIG_NAME = "hard-coded default";

  public static final String PROJECT_NAME = "apollo";

  public ConcurrentCompositeConfiguration createConfiguration() {
    return createConfiguration(DEFAULT_GLOBAL_FILENAME_BASE, DEFAULT_CONF_DIR, DEFAULT_FILENAME_BASE);
  }

  /**
   * Load Apollo configuration from several places, in order of precedence:
   *
   * SYSTEM PROPERTIES, unless archaius.dynamicProperty.disableSystemConfig is set.
   *
   * ENVIRONMENT VARIABLES, unless archaius.dynamicProperty.disableEnvironmentConfig is set.
   *
   * JNDI properties, if available.
   *
   * LOCAL OVERRIDES. Files globalFilenameBase-&lt;env&gt;.properties and globalFilenameBase.properties
   * in the configuration directory (apollo.conf.dir, conf.dir or apollo.home/conf).
   *
   * ZK placeholder.
   *
   * CLASSPATH DEFAULTS. For each filename base, looked for at the root of the classpath and in defaultConfDir.
   *
   * HARD-CODED DEFAULTS.
   *
   * @param globalFilenameBase base filename (without environment) for the local override properties files
   * @param defaultConfDir the classpath directory where default properties can be found
   * @param filenameBase base filenames (without environment) of the classpath default properties files
   * @return a populated ConcurrentCompositeConfiguration
   */
  public ConcurrentCompositeConfiguration createConfiguration(String globalFilenameBase, String defaultConfDir, String... filenameBase) {
    // Sources are consulted in the order they are added, so each earlier add takes precedence over
    // later ones; keep the add order in step with the javadoc.
    ConcurrentCompositeConfiguration config = new ConcurrentCompositeConfiguration();
    if (!Boolean.getBoolean("archaius.dynamicProperty.disableSystemConfig")) {
      addSystemConfiguration(config);
    }
    if (!Boolean.getBoolean("archaius.dynamicProperty.disableEnvironmentConfig")) {
      addEnvConfiguration(config);
    }
    addJndiConfiguration(config);

    // priority 1: add local overrides.
    // Gather the initial config customizations first
    String home = config.getString("apollo.home", "/opt/ixsadex/apollo");
    String globalConfDir = config.getString("apollo.conf.dir", config.getString("conf.dir", new File(home, "conf").getPath()));

    addLocalOverrides(config, globalConfDir, globalFilenameBase);

    // Added empty so it holds its precedence slot between local overrides and classpath defaults.
    addZKPlaceholders(config);

    // priority 2: add classpath defaults
    // priority 2: cascaded deployment-specific classpath values first
    // priority 2: non-deployment-specific defaults next
    ConcurrentCompositeConfiguration compositeConfiguration = new ConcurrentCompositeConfiguration();
    // The classpath container is registered before being filled, so every default added below
    // shares this single slot, ranked after the ZK placeholder and before the hard-coded defaults.
    config.addConfiguration(compositeConfiguration, CLASSPATH_DEFAULT_PROPERTIES);
    for (String s : filenameBase) {
      addClasspathDefaults(compositeConfiguration, defaultConfDir, s);
    }
    // priority 3: hard-coded default
    config.addConfiguration(new ConcurrentMapConfiguration(), HARD_CODED_DEFAULT_CONFIG_NAME);
    return config;
  }

  private void addJndiConfiguration(ConcurrentCompositeConfiguration config) {
    // Check if JNDI is configured. Unfortunately, we can't see if it's configured without an exception
    try {
      // If the environment is not set a NamingException
      // is thrown which is therefore caught in this case and silently ignored
      Context c = new InitialContext();
      // The lookup is what triggers NamingException when no JNDI environment exists; without it
      // the JNDI source would be added even when unusable.
      c.lookup("java:comp/env");

      JNDIConfiguration jndiConfiguration = new JNDIConfiguration("java:comp/env");
      config.addConfiguration(jndiConfiguration, JNDI_CONFIG_NAME);
    } catch (NoInitialContextException e) {
      // log at debug to avoid cluttering output
      log.debug("JNDI not configured");
    } catch (NamingException e) {
      // log at debug to avoid cluttering output
      log.debug("Nothing under comp/env to load from JNDI.");
    } catch (RuntimeException ex) {
      // Don't bail here, keep bootstrapping without JNDI properties.
      log.warn("Exception while attempting to load properties from JNDI: " + ex.getMessage());
    }
  }

  private void addEnvConfiguration(ConcurrentCompositeConfiguration config) {
    EnvironmentConfiguration envConfig = new EnvironmentConfiguration();
    config.addConfiguration(envConfig, ENV_CONFIG_NAME);
  }

  private void addSystemConfiguration(ConcurrentCompositeConfiguration config) {
    SystemConfiguration sysConfig = new SystemConfiguration();
    config.addConfiguration(sysConfig, SYS_CONFIG_NAME);
  }

  private void addZKPlaceholders(ConcurrentCompositeConfiguration config) {
    // Placeholder for properties from ZK.
    config.addConfiguration(new ConcurrentCompositeConfiguration(), ZK_CONFIG_PLACEHOLDER);
  }

  private void addLocalOverrides(ConcurrentCompositeConfiguration config, String confDir, String filenameBase) {
    ConcurrentCompositeConfiguration localOverrideConfig = buildConfiguration(confDir, filenameBase);
    config.addConfiguration(localOverrideConfig, getFileURL(confDir, filenameBase));
  }

  private void addClasspathDefaults(ConcurrentCompositeConfiguration config, String defaultConfDir, String filenameBase) {
    // default config files (non-configurable names) at the root of the classpath
    config.addConfiguration(loadCascadedProperties(filenameBase), "classpath:" + filenameBase);

    // default config files in defaultConfDir (/META-INF/conf/) (non-configurable names)
    String basePathAndFilename = defaultConfDir + "/" + filenameBase;
    config.addConfiguration(loadCascadedProperties(basePathAndFilename), "classpath:" + basePathAndFilename);
  }


  /**
   * The environment-specific file is added first, so it overrides the plain file; with no
   * deployment environment only the plain file is loaded.
   */
  private ConcurrentCompositeConfiguration buildConfiguration(String confDir, String filenameBase) {
    ConcurrentCompositeConfiguration localOverrideConfig = new ConcurrentCompositeConfiguration();

    String environment = ConfigurationManager.getDeploymentContext().getDeploymentEnvironment();
    if (environment != null && environment.length() > 0) {
      String envConfigFileName = filenameBase + "-" + environment + ".properties";
      String fileURL = getFileURL(confDir, envConfigFileName);
      tryLoadConfiguration(localOverrideConfig, fileURL);
    }
    String configFileName = getFileURL(confDir, filenameBase + ".properties");

    tryLoadConfiguration(localOverrideConfig, configFileName);
    return localOverrideConfig;
  }

  private void tryLoadConfiguration(ConcurrentCompositeConfiguration localOverrideConfig, String configFileURL) {
    try {
      // Each file is polled by its own scheduler, so edits are picked up while running.
      localOverrideConfig.addConfiguration(new DynamicConfiguration(new URLConfigurationSource(configFileURL), new FixedDelayPollingScheduler()), configFileURL);
      log.info("Loaded configuration file at " + configFileURL);
    } catch (RuntimeException e) {
      // A missing file is expected and logged at debug; any other load failure is logged as an
      // error and the file is skipped rather than aborting startup.
      if (e.getCause() != null && e.getCause() instanceof FileNotFoundException) {
        log.debug("file " + configFileURL + " not found. It won't be used. ");
      } else {
        //File not found is an okay case. Other errors less so
        log.error("Error loading configuration file " + configFileURL + ". Attempting to continue, but this file won't be loaded:", e);
      }
    }
  }

  private String getFileURL(String dir, String filename) {
    // Relative dirs starting with "." are returned as plain paths, not file: URLs; other dirs are
    // normalized, e.g. "/opt/x/conf/../conf" with "config.properties" becomes
    // "file:/opt/x/conf/config.properties".
    if (dir.startsWith(".")) {
      return new File(dir, filename).getPath();
    }
    try {
      return Paths.get(dir, filename).normalize().toUri().toURL().toExternalForm();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Error while parsing directory " + dir + " and filename " + filename + ":", e);
    }
  }

  /**
   * Same cascade as the local files: "<base>-<env>.properties" wins over "<base>.properties";
   * lookup errors are logged and leave the result partly or fully empty.
   */
  public ConcurrentCompositeConfiguration loadCascadedProperties(String configNameBase) {
    ConcurrentCompositeConfiguration config = new ConcurrentCompositeConfiguration();
    ClassLoader loader = Thread.currentThread().getContextClassLoader();

    String environment = ConfigurationManager.getDeploymentContext().getDeploymentEnvironment();
    if (environment != null && environment.length() > 0) {
      String envConfigFileName = configNameBase + "-" + environment + ".properties";
      try {
        loadConfigurationFromClasspath(loader, config, envConfigFileName, environment);
      } catch (IOException e) {
        log.warn("Exception while attempting to look for configuration files matching '" + envConfigFileName + "'. Continuing, but some properties may not be loaded. ", e);
      }
    }

    String configFileName = configNameBase + ".properties";
    try {
      log.debug("Looking for files named " + configFileName);
      loadConfigurationFromClasspath(loader, config, configFileName, null);
    } catch (IOException e) {
      log.warn("Exception while attempting to look for configuration files matching '" + configFileName + "'. Continuing, but some properties may not be loaded. ", e);
    }
    return config;
  }

  private void loadConfigurationFromClasspath(ClassLoader loader, ConcurrentCompositeConfiguration config, String configFileName, String environment) throws IOException {
    // Every matching resource on the classpath is loaded, in classloader order, so earlier jars
    // win for a duplicated key.
    Enumeration<URL> resources = loader.getResources(configFileName);
    if (!resources.hasMoreElements()) {
      log.debug("Didn't find any files named " + configFileName + " on the classpath");
    }
    while (resources.hasMoreElements()) {
      URL url = resources.nextElement();
      if (url != null) {
        tryLoadConfiguration(config, url.toExternalForm());
      }
    }
  }

  public static void main(String[] args) {
    String configFileName = null;
    try {
      configFileName = new File("/tmp", "test").toURI().toURL().toExternalForm();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    System.out.println(configFileName );
    System.out.println(new DynamicConfiguration(new URLConfigurationSource(configFileName), new FixedDelayPollingScheduler())
            .getString("results"));
  }

}
