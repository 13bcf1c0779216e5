/*
 * Starts a Spark standalone worker against the cluster's master URL and then advertises it in
 * ZooKeeper. init builds a SparkConf that uses ZooKeeper for recovery, turns application settings
 * into worker arguments through getArguments, and starts the worker actor system. It then records
 * the bound ports in fields inherited from BaseSparkComponent. Host, ports, memory and cores are
 * written as JSON through WorkerConfig to an ephemeral node, which ZooKeeper removes when the
 * client session ends.
 */
package com.ixsadex.spark;

import akka.actor.ActorSystem;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.deploy.worker.Worker;
import org.apache.spark.deploy.worker.WorkerArguments;
import org.apache.spark.util.SignalLogger;
import org.apache.zookeeper.CreateMode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.Tuple2;

@AutoBindSingleton
public class SparkWorkerComponent extends BaseSparkComponent {

    private static final Logger log = LoggerFactory.getLogger(SparkWorkerComponent.class);

    private final ObjectMapper objectMapper;

    @Inject
    public SparkWorkerComponent(ConfigurationComponent configurationComponent, ObjectMapper mapper) {
        super(configurationComponent);
        objectMapper = mapper;
    }

    @WhenReady
    public void init(final DefaultSparkClusterRegistrar.DefaultSparkCluster sparkCluster, CuratorComponent
            curatorComponent) {
        String sparkURL = sparkCluster.getMasterURL();
        log.info("Starting Spark worker connecting to master " + sparkURL);

        // TODO: wire up to logback
        SignalLogger.register(log);

        // Set up some configuration for launching Spark components.
        SparkConf conf = new SparkConf(true);
        conf.set("spark.deploy.recoveryMode", "ZOOKEEPER");
        conf.set("spark.deploy.zookeeper.url", curatorComponent.getZkConnect());
        conf.set("spark.deploy.zookeeper.dir", "/lucid/spark");
        setSparkProperties(conf);

        // The arguments are parsed against a fresh SparkConf rather than conf, so the ZooKeeper
        // settings above reach only the started actor system.
        WorkerArguments args = new WorkerArguments(getArguments(sparkURL), new SparkConf(true));
        int workerMemory = args.memory();

        Tuple2<ActorSystem, Object> startResult = Worker.startSystemAndActor(args.host(), args.port(), args.webUiPort(),
                args.cores(), args.memory(), args.masters(), args.workDir(), Option.empty(), conf);
        log.info("Spark worker started on port " + startResult._2());

        this.webUIPort = args.webUiPort();
        // The second tuple element is the port the worker actually bound, typed as Object, so it
        // is converted through its string form.
        this.port = Integer.parseInt(startResult._2().toString());
        WorkerConfig config = new WorkerConfig(
                args.host(), this.port, this.webUIPort,
                workerMemory, args.cores());

        try {
            byte[] data = objectMapper.writeValueAsBytes(config);
            // The node name is host and bound port, for example /spark-workers/node1:7078. Any
            // failure here is only logged, so the worker keeps running without an entry.
            curatorComponent.get().create().creatingParentsIfNeeded()
                    .withMode(CreateMode.EPHEMERAL)
                    .forPath("/spark-workers/" + args.host() + ":" + this.port, data);
        } catch (Exception e) {
            log.error("Could not register our worker in Zookeeper: ", e);
        }
    }

    /**
     * Builds the argument array that WorkerArguments parses. Host, port (default 7078) and web UI
     * port (default 8082) are always present, and the optional flags follow only when configured.
     */
    private String[] getArguments(String sparkUrl) {
        List<String> args = Lists.newArrayList(
                "--host", configurationComponent.getAppHostname(),
                "--port", configurationComponent.getString("fusion.spark.worker.port", "7078"),
                "--webui-port", configurationComponent.getString("fusion.spark.worker.ui.port", "8082")
        );
        // TODO: consider adding a spark.properties file

        int cores = configurationComponent.getInt("spark.cores.max", -1);
        // The -1 default means unset and adds no flag. For example, spark.cores.max=4 appends
        // "--cores", "4".
        if (cores > -1) {
            args.add("--cores");
            args.add(Integer.toString(cores));
        }

        // A missing memory setting leaves the choice of worker memory to WorkerArguments.
        String mem = configurationComponent.getString("spark.executor.memory", null);
        if (mem != null) {
            args.add("--memory");
            args.add(mem);
        }

        // The master URL goes last as the one positional argument, after all flags.
        args.add(sparkUrl);

        return args.toArray(new String[args.size()]);
    }

    /**
     * Immutable JSON record stored in ZooKeeper. The JsonCreator constructor lets readers rebuild
     * it from the same property names the getters write.
     */
    private static class WorkerConfig {

        final String host;
        final int port;
        final int webUIPort;
        final int memory;
        final int cores;

        @JsonCreator
        public WorkerConfig(@JsonProperty("host") String host, @JsonProperty("port") int port, @JsonProperty("webUIPort") int webUIPort, @JsonProperty("memory") int memory, @JsonProperty("cores") int cores) {
            this.host = host;
            this.port = port;
            this.webUIPort = webUIPort;
            this.memory = memory;
            this.cores = cores;
        }

        @JsonProperty("host")
        public String getHost() {
            return host;
        }

        @JsonProperty("port")
        public int getPort() {
            return port;
        }

        @JsonProperty("webUIPort")
        public int getWebUIPort() {
            return webUIPort;
        }

        @JsonProperty("memory")
        public int getMemory() {
            return memory;
        }

        @JsonProperty("cores")
        public int getCores() {
            return cores;
        }
    }
}
