/*
 * Builds and runs a child java process. Builder collects JVM arguments, system properties, jar
 * exclusions and extra jars, and build() assembles "java -cp <classpath> <jvm args> <-D
 * properties> <main class>" with this JVM's java binary. start() launches the process
 * asynchronously through commons-exec, with its output pumped to a logger, and reports its exit to
 * the result handler. terminate() uses the watchdog that start() sets, so before start() it does
 * nothing.
 */
package com.ixsadex.spark.driver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.xbean.finder.UrlSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A child JVM running a main class with the java and classpath of this JVM (less the excluded jars,
 * plus extra jars). Its output goes to the log "&lt;main class&gt;.remote"; it is destroyed when this
 * JVM exits.
 */
public class JVM {

  private final CommandLine commandLine;
  private final String classpath;
  private final ExecuteResultHandler resultHandler;
  private final Logger log;
  /**
   * Set by start(); both start() and terminate() are synchronized, so they see the same watchdog.
   */
  private ExecuteWatchdog watchdog;

  private JVM(CommandLine commandLine, String classpath, ExecuteResultHandler resultHandler, Logger log) {
    this.commandLine = commandLine;
    this.classpath = classpath;
    this.resultHandler = resultHandler;
    this.log = log;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getClasspath() {
    return classpath;
  }

  public String[] getCommandLine() {
    return commandLine.toStrings();
  }

  /**
   * Starts the process; its exit is reported to the result handler.
   */
  public synchronized void start() throws IOException {
    Executor executor = new DefaultExecutor();
    executor.setProcessDestroyer(new ShutdownHookProcessDestroyer());
    // With an infinite timeout the watchdog never ends the process on its own; it is kept only so
    // that terminate() can destroy it.
    watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
    executor.setWatchdog(watchdog);
    executor.setStreamHandler(ProcessUtil.createPumpStreamHandler(log));
    // With a result handler this call returns at once; the exit code or failure reaches the
    // handler later.
    executor.execute(commandLine, resultHandler);
  }

  /**
   * Destroys the process, if started.
   */
  public synchronized void terminate() {
    if (watchdog != null) {
      watchdog.destroyProcess();
    }
  }

  public static class Builder {
    private final List<String> jvmArgs = new ArrayList<>();
    /**
     * A LinkedHashMap keeps the properties in the order added; adding a key again keeps its first
     * place with the new value.
     */
    private final Map<String, String> systemProperties = new LinkedHashMap<>();
    private final List<String> jarExclusionPatterns = new ArrayList<>();
    private final List<URL> extraJars = new ArrayList<>();
    private Class<?> mainClass;
    private ExecuteResultHandler resultHandler;

    /**
     * A null value sets nothing.
     */
    public Builder addSystemProperty(String key, String value) {
      if (value != null) {
        systemProperties.put(key, value);
      }
      return this;
    }

    public Builder addJvmArg(String arg) {
      jvmArgs.add(arg);
      return this;
    }

    public Builder addJvmArgs(Collection<String> args) {
      jvmArgs.addAll(args);
      return this;
    }

    /**
     * A regular expression on the external form of a classpath URL, e.g. ".*servlet-api-2.5.*".
     */
    public Builder addJarExclusionPattern(String pattern) {
      jarExclusionPatterns.add(pattern);
      return this;
    }

    public Builder addJarExclusionPatterns(Collection<String> patterns) {
      jarExclusionPatterns.addAll(patterns);
      return this;
    }

    /**
     * Jars appended to the classpath.
     */
    public Builder addExtraJars(UrlSet jars) {
      for (URL jar : jars) {
        // Null URLs are skipped, so they add no empty classpath entries.
        if (jar != null) {
          extraJars.add(jar);
        }
      }
      return this;
    }

    public Builder setMainClass(Class<?> mainClass) {
      this.mainClass = mainClass;
      return this;
    }

    public Builder setResultHandler(ExecuteResultHandler resultHandler) {
      this.resultHandler = resultHandler;
      return this;
    }

    public JVM build() throws IOException {
      StringBuilder classpath = new StringBuilder(ProcessUtil.createClasspathString(jarExclusionPatterns));
      for (URL jar : extraJars) {
        // Each URL must be a file URL, because File(URI) takes only those; for example
        // "file:/opt/x.jar" becomes "/opt/x.jar", appended after the base classpath.
        classpath.append(File.pathSeparatorChar).append(new File(URI.create(jar.toExternalForm())).getPath());
      }
      // arguments are passed as they are, spaces included
      CommandLine commandLine = new CommandLine(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
      // The option and its value are separate arguments.
      commandLine.addArgument("-cp", false);
      commandLine.addArgument(classpath.toString(), false);
      for (String arg : jvmArgs) {
        commandLine.addArgument(arg, false);
      }
      for (Map.Entry<String, String> property : systemProperties.entrySet()) {
        commandLine.addArgument("-D" + property.getKey() + "=" + property.getValue(), false);
      }
      // setMainClass must have been called, or this throws NullPointerException.
      commandLine.addArgument(mainClass.getName(), false);
      // The logger is named after the main class plus ".remote", so the child's output can be
      // configured apart from this class's logs.
      return new JVM(commandLine, classpath.toString(), resultHandler, LoggerFactory.getLogger(mainClass.getName() + ".remote"));
    }
  }
}
