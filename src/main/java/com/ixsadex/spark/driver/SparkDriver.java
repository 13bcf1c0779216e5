/*
 * Entry point for a standalone driver process whose components are wired through one Guice module.
 * main reads the command-line arguments, constructs the driver, registers a shutdown hook that
 * closes it, then blocks in awaitClose. Exit status 0 follows a normal return from awaitClose, and
 * 1 follows any exception during startup or while waiting.
 */
package com.ixsadex.spark.driver;

import com.google.inject.AbstractModule;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.service.CLIMain;
import com.ixsadex.spark.CLIUtils;
import com.ixsadex.spark.DefaultSparkClusterRegistrar;
import com.ixsadex.spark.SparkClientLocal;

import java.util.Arrays;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkDriver extends CLIMain {
    private static final Logger log = LoggerFactory.getLogger(SparkDriver.class);

    public SparkDriver() throws Exception {
        // Each class binding is an eager singleton, so these components are created when the
        // injector is created rather than on first use.
        super(Arrays.asList(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ZooKeeperConfigurationComponent.class).asEagerSingleton();
                bind(DefaultSparkClusterRegistrar.class).asEagerSingleton();
                bind(CuratorComponent.class).asEagerSingleton();
                // One ObjectMapper instance from ObjectMapperFactory is shared by everything that
                // injects it.
                bind(ObjectMapper.class).toInstance(ObjectMapperFactory.create());
                bind(ConfigurationComponent.class).asEagerSingleton();
                bind(CuratorServiceRegistryComponent.class).asEagerSingleton();
                bind(SparkClientLocal.class).asEagerSingleton();
                bind(SparkDriverService.class).asEagerSingleton();
            }
        }));
    }

    public static void main(String[] args) {
        try {
            CLIUtils.readCommandlineArgs(args);
            final SparkDriver driver = new SparkDriver();
            // the driver runs until shut down (a ShutdownRequest, or this JVM stopped)
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    driver.close();
                }
            });
            driver.awaitClose();
            // The explicit exit ends the JVM even if non-daemon threads started by components are
            // still running.
            System.exit(0);
        } catch (Exception e) {
            log.error("Failed to start SparkDriver. Error was: ", e);
            e.printStackTrace();
            // Exit status 1 signals failure to whatever launched this process.
            System.exit(1);
        }
    }
}
