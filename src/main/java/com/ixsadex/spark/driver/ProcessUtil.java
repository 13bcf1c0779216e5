/*
 * Starts a class's main method in a new JVM and reports the child's output through SLF4J. spawnJVM
 * builds the command line in a fixed order: classpath, JVM arguments, system properties, main
 * class, program arguments. It uses the running JVM's java binary and a classpath rebuilt from the
 * context class loader. It then starts the process asynchronously, passing completion to the
 * caller's result handler and returning a watchdog that can kill the process. Child stdout lines
 * are logged at info and stderr lines at error, under a logger named after the class plus
 * ".remote".
 */
package com.ixsadex.spark.driver;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterators;
import com.ixsadex.spark.JarUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.xbean.finder.UrlSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtil {
    /**
     * Null jvmArgs, systemProperties or args are skipped. The watchdog has no timeout, so the
     * child runs until it exits, is destroyed through the watchdog, or this JVM shuts down.
     */
    public static ExecuteWatchdog spawnJVM(Class clazz, List<String> jvmArgs, Map<String, String> systemProperties, List<String> args, List<String> jarExclusionPatterns,
                                           ExecuteResultHandler resultHandler) throws IOException {
        String javaHome = System.getProperty("java.home");
        String javaBin = javaHome + File.separator + "bin" + File.separator + "java";

        CommandLine commandLine;
        commandLine = new CommandLine(javaBin);

        String classpath = createClasspathString(jarExclusionPatterns);
        commandLine.addArgument("-cp");
        // Passing true lets commons-exec quote the classpath, so entries containing spaces stay a
        // single argument.
        commandLine.addArgument(classpath, true);

        if (jvmArgs != null) {
            for (String arg : jvmArgs) {
                commandLine.addArgument(arg);
            }
        }

        if (systemProperties != null) {
            for (Map.Entry<String, String> entry : systemProperties.entrySet()) {
                // Each entry becomes -Dkey=value; options must come before the class name, because
                // the java launcher treats everything after it as program arguments.
                commandLine.addArgument("-D" + entry.getKey() + "=" + entry.getValue());
            }
        }

        Logger log = LoggerFactory.getLogger(clazz.getName() + ".remote");

        String className = clazz.getName();

        commandLine.addArgument(className);

        if (args != null) {
            for (String arg : args) {
                commandLine.addArgument(arg);
            }
        }

        log.debug("command line to execute: " + commandLine.toString());

        Executor executor = new DefaultExecutor();
        // The shutdown hook destroys the child when this JVM exits.
        executor.setProcessDestroyer(new ShutdownHookProcessDestroyer());

        ExecuteWatchdog watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
        executor.setWatchdog(watchdog);

        PumpStreamHandler pump = createPumpStreamHandler(log);

        executor.setStreamHandler(pump);
        // Returns at once; the exit code or failure is delivered later to resultHandler.
        executor.execute(commandLine, resultHandler);

        return watchdog;
    }

    /**
     * Exclusion patterns are passed on to JarUtil. The file path of each resulting URL is joined
     * with the platform path separator (':' or ';'), and null entries are dropped.
     */
    public static String createClasspathString(List<String> jarExclusionPatterns) throws IOException {
        // URL escaping is undone through the URI, so paths containing spaces appear as plain file
        // paths in the classpath string.
        UrlSet urls = JarUtil.getClasspathUrls(Thread.currentThread().getContextClassLoader(), jarExclusionPatterns, true);
        String classpath = Joiner.on(File.pathSeparatorChar).skipNulls().join(Iterators.transform(urls.iterator(), new Function<URL, String>() {
            @Nullable
            @Override
            public String apply(URL url) {
                try {
                    return new File(url.toURI()).getPath();
                } catch (URISyntaxException e) {
                    // Fallback for URLs that are not valid URIs or are not file URIs, for which
                    // File(URI) throws IllegalArgumentException. It uses the raw path part, which
                    // may still be URL-escaped.
                    return url.getFile();
                } catch (IllegalArgumentException e) {
                    return url.getFile();
                }
            }
        }));
        return classpath;
    }

    public static PumpStreamHandler createPumpStreamHandler(final Logger log) {
        // LogOutputStream splits the stream into lines and calls processLine once per line; the
        // level argument is ignored here.
        LogOutputStream stdout = new LogOutputStream() {
            @Override
            protected void processLine(String line, int level) {
                log.info(line);
            }
        };
        LogOutputStream stderr = new LogOutputStream() {
            @Override
            protected void processLine(String line, int level) {
                log.error(line);
            }
        };

        return new PumpStreamHandler(stdout, stderr);
    }
}
