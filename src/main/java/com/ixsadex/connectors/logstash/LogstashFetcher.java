/*
 * Runs Logstash as a child process for a connector job and maps its lifecycle onto the job status.
 * start builds the script path, adds a custom output block to the user's configuration and
 * launches the process asynchronously, keeping a watchdog in a field so that stop, abort and error
 * handling can later destroy it. Output lines are parsed on the stream-pumping threads: error
 * markers and any stderr line switch the job to EXCEPTION and kill the process, while
 * document-count lines feed the job's counters.
 */
package com.ixsadex.connectors.logstash;

import com.ixsadex.Constants;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;
import com.netflix.config.ConfigurationManager;

import java.io.File;
import java.util.Map;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogstashFetcher extends Fetcher {

  private static transient Logger logger = LoggerFactory.getLogger(LogstashFetcher.class);
  protected String script;

  /**
   * Created by start just before launch and kept so killLogstash and setExceptionStatus can
   * destroy the process; it stays null if start fails before that point, which both methods check.
   */
  private ExecuteWatchdog watchdog;
  /**
   * Path to the start script itself, not a folder; when null, start uses the bundled installation,
   * and on Windows .bat is appended either way.
   */
  private String customLogstashInstallation;

  public LogstashFetcher() {
  }

  public LogstashFetcher(String customLogstashInstallation) {
    this.customLogstashInstallation = customLogstashInstallation;
  }

  @Override
  public void stop() throws ConnectorException {
    // Marks the job as stopping first; killLogstash then records STOPPED or EXCEPTION depending on
    // whether the process really ended.
    job.getJobStatus().stopping();
    killLogstash();
  }

  @Override
  public void abort() throws ConnectorException {
    // Kills before recording ABORTED; if the kill throws, this end call is skipped and the job
    // keeps the EXCEPTION state killLogstash set.
    killLogstash();
    job.getJobStatus().end(JobStatus.State.ABORTED);
  }

  @Override
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    job.getJobStatus().starting();
    logger.info("Starting Logstash");

    StringBuilder startScriptPath = new StringBuilder();
    // Bundled layout: the connectors resources dir, a fixed subfolder, the versioned Logstash
    // folder, then bin/logstash.
    if (customLogstashInstallation == null) {
      startScriptPath.append(Constants.CONNECTORS_RESOURCES_DIR).append(File.separator)
          .append("lucid.logstash").append(File.separator)
          .append(LogstashConstants.LOGSTASH_FOLDER_NAME)
          .append(LogstashConstants.LOGSTASH_BIN_FOLDER_PATH);
    } else {
      startScriptPath.append(customLogstashInstallation);
    }

    String configurationString = job.getDataSource().getString("Logstash Configuration");

    try {
      if (Constants.IS_WINDOWS) {
        //on windows, we need the extension otherwise we'll try to run the bash app
        startScriptPath = startScriptPath.append(LogstashConstants.BAT_EXTENSION);
      }
      logger.debug("Starting logstash with script: {}", startScriptPath.toString());

      // verify logstash installation
      File file = new File(startScriptPath.toString());
      // Checked before launch so a wrong path becomes a ConnectorException, which the catch below
      // turns into a failed job status.
      if (!file.exists()) {
        throw new ConnectorException("Logstash installation path does not exist: " + startScriptPath);
      }

      CommandLine commandLine = new CommandLine(startScriptPath.toString());
      commandLine.addArgument(LogstashConstants.CONFIGURATION_STRING_PARAMETER);
      // handleQuoting false keeps commons-exec from wrapping the argument in quotes; the whole
      // configuration goes through as the single value after -e.
      commandLine.addArgument(addPipelineOutputToConfiguration(configurationString), false);

      logger.info("Logstash start command: {}", commandLine.toString());

      DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();

      DefaultExecutor executor = new DefaultExecutor();
      executor.setExitValue(0);

      //do not kill the process - let it run
      watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
      executor.setWatchdog(watchdog);

      LogOutputStream stdout = new LogOutputStream() {
        @Override
        protected void processLine(String line, int level) {
          logger.info("Logstash out: {}", line);
          //Exception in this case
          if (line.startsWith(LogstashConstants.ERROR_PREFIX) || line.startsWith(LogstashConstants.OUTPUT_ERROR_PREFIX)) {
            setExceptionStatus(line);
          } else if (line.startsWith(LogstashConstants.DOCS_INDEXED_PREFIX)) {
            // Example: __docs_indexed=25 splits into two parts and adds 25 to each of the input,
            // new and output counters; __docs_indexed=2=3 has three parts and is skipped.
            String[] splitted = line.split(LogstashConstants.EQUALS);
            if (splitted.length != 2) {
              //line improperly formatted
              return;
            }
            int documentsIndexed = Integer.parseInt(splitted[1]);
            job.getJobStatus().incrementCounter("input", documentsIndexed);
            job.getJobStatus().incrementCounter("new", documentsIndexed);
            job.getJobStatus().incrementCounter("output", documentsIndexed);
          }
        }
      };
      LogOutputStream stderr = new LogOutputStream() {
        @Override
        protected void processLine(String line, int level) {
          logger.info("Logstash error: {}", line);
          // Every stderr line, prefixed or not, is treated as an error and stops the process.
          setExceptionStatus(line);
        }
      };
      PumpStreamHandler pumpStreamHandler = new PumpStreamHandler(stdout, stderr);
      executor.setStreamHandler(pumpStreamHandler);

      // Marked running before launch because execute with a result handler returns at once and the
      // process then runs in the background.
      job.getJobStatus().running();
      // Logstash (its stand-in, stubs/logstash) sends the events to this program's API, wherever it listens
      Map<String, String> env = EnvironmentUtils.getProcEnvironment();
      AbstractConfiguration conf = ConfigurationManager.getConfigInstance();
      if (!env.containsKey("APOLLO_API_URL")) {
        env.put("APOLLO_API_URL", "http://"
            + conf.getString(ConfigurationComponent.APP_HOSTNAME, ConfigurationComponent.DEFAULT_APP_HOSTNAME) + ":"
            + conf.getInt(ConfigurationComponent.APP_PORT, ConfigurationComponent.DEFAULT_APP_PORT)
            + conf.getString(ConfigurationComponent.APP_CONTEXT_PATH, ConfigurationComponent.DEFAULT_APP_CONTEXT_PATH) + "/v1");
      }
      executor.execute(commandLine, env, resultHandler);

    } catch (Exception e) {
      logger.error("Error starting Logstash", e);
      // Covers the missing-path and bad-configuration ConnectorExceptions as well as launch
      // failures; nothing is rethrown.
      job.getJobStatus().failed(e);
    }
  }

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
  }

  /**
   * Records the message and EXCEPTION state, then, when a watchdog exists, destroys the process
   * unless the watchdog already killed it; a failed kill is only logged.
   */
  public void setExceptionStatus(String exceptionMessage) {
    job.getJobStatus().setMessage(exceptionMessage);
    job.getJobStatus().setState(JobStatus.State.EXCEPTION);
    if (watchdog == null) {
      return;
    }
    logger.info("{}{}. Stopping Logstash", LogstashConstants.ERROR_PREFIX, exceptionMessage);
    try {
      if (!watchdog.killedProcess()) {
        watchdog.destroyProcess();
      }
      logger.info("Logstash was stopped");
    } catch (Throwable t) {
      logger.info("Logstash was not stopped");
    }
  }


  //Adds the ixsadex_pipeline configuration into the configuration string from the user
  private String addPipelineOutputToConfiguration(String configurationString) throws ConnectorException {
    //we can allow users to use both single or double quotes for the configuration string
    String originalConfiguration = configurationString.replaceAll(LogstashConstants.DOUBLE_QUOTE, LogstashConstants.SINGLE_QUOTE);
    String pipelineOutputConfiguration = buildPipelineOutputConfiguration();

    //Add our custom output to the configuration
    int lastBraceIndex = originalConfiguration.lastIndexOf(LogstashConstants.END_BRACE);
    // No closing brace means no section to extend; the status message is set before throwing, and
    // start's catch then marks the job failed as well.
    if (lastBraceIndex == -1) {
      setExceptionStatus("Invalid Logstash configuration");
      throw new ConnectorException("Invalid Logstash configuration");
    }
    StringBuilder response = new StringBuilder();
    response.append(originalConfiguration.substring(0, lastBraceIndex))
        .append(LogstashConstants.SPACE)
        .append(pipelineOutputConfiguration)
        .append(LogstashConstants.END_BRACE);

    logger.debug("New configuration: {}", response.toString());
    return response.toString();
  }

  private String buildPipelineOutputConfiguration() {
    String pipelineName = job.getDataSource().getPipeline();
    String collectionName = job.getDataSource().getCollection();
    String bufferSize = job.getDataSource().getString(LogstashConstants.BUFFER_SIZE);

    // Read from a JVM system property; if it is unset, StringBuilder writes the text null into the
    // block.
    String zk_connect = System.getProperty("curator.zk.connect");

    StringBuilder builder = new StringBuilder();
    // Produces e.g. ixsadex_pipeline_output{zk_connect=>'z' pipeline_name=>'p'
    // collection_name=>'c' buffer_size=>100 datasource_id=>'d'}, with buffer_size alone left
    // unquoted.
    builder
        .append(LogstashConstants.IXSADEX_PIPELINE_OUTPUT)
        .append(LogstashConstants.START_BRACE)
        .append(LogstashConstants.ZK_CONNECT).append(LogstashConstants.ASSIGN)
          .append(LogstashConstants.SINGLE_QUOTE)
          .append(zk_connect)
          .append(LogstashConstants.SINGLE_QUOTE)
          .append(LogstashConstants.SPACE)
        .append(LogstashConstants.PIPELINE_NAME).append(LogstashConstants.ASSIGN)
          .append(LogstashConstants.SINGLE_QUOTE)
          .append(pipelineName)
          .append(LogstashConstants.SINGLE_QUOTE)
          .append(LogstashConstants.SPACE)
        .append(LogstashConstants.COLLECTION_NAME).append(LogstashConstants.ASSIGN)
          .append(LogstashConstants.SINGLE_QUOTE)
          .append(collectionName)
          .append(LogstashConstants.SINGLE_QUOTE)
          .append(LogstashConstants.SPACE)
        .append(LogstashConstants.BUFFER_SIZE).append(LogstashConstants.ASSIGN)
          .append(bufferSize)
          .append(LogstashConstants.SPACE)
        .append(LogstashConstants.DATASOURCE_ID).append(LogstashConstants.ASSIGN)
        .append(LogstashConstants.SINGLE_QUOTE)
        .append(job.getDataSource().getId())
        .append(LogstashConstants.SINGLE_QUOTE)
        .append(LogstashConstants.END_BRACE);

    return builder.toString();
  }

  /**
   * Destroys the process through the watchdog, waits ten seconds, then ends the job as STOPPED if
   * the watchdog reports the kill, else as EXCEPTION with a thrown ConnectorException; with no
   * watchdog it ends as STOPPED at once.
   */
  public void killLogstash() throws ConnectorException {
    logger.info("Stopping Logstash");
    if (watchdog == null) {
      logger.info("Watchdog was not created");
      job.getJobStatus().end(JobStatus.State.STOPPED);
      return;
    }
    try {
      logger.info("Is Logstash running: " + !watchdog.killedProcess());

      // Already killed: returns without changing the job status, unlike the other paths.
      if (watchdog.killedProcess()) {
        //then the process is already killed, nothing more to do
        return;
      }
      logger.info("Stopping...");
      watchdog.destroyProcess();
    } catch (Throwable t) {
      logger.error("Logstash can not be stopped, trying", t);
    }
    //just wait for logstash to stop
    try {
      // Fixed wait however fast the process exits; an interrupt only cuts it short and is logged.
      Thread.sleep(10 * 1000);
    } catch (InterruptedException e) {
      logger.info("" + e.getMessage(), e);
    }
    logger.info("Is Logstash still running: " + !watchdog.killedProcess());
    if (watchdog.killedProcess()) {
      logger.info("Logstash stopped");
      job.getJobStatus().end(JobStatus.State.STOPPED);
    } else {
      job.getJobStatus().end(JobStatus.State.EXCEPTION);
      throw new ConnectorException("Logstash was not stopped");
    }
  }
}
