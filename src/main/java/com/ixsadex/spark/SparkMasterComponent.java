/*
 * Runs a Spark standalone master inside this service and advertises it through the ZooKeeper
 * service registry. When the service is ready, it sets up ZooKeeper recovery mode from the curator
 * connection and applies the shared Spark properties. It then starts the master actor system on
 * the configured host and ports and records the ports it reports back. Finally it registers the
 * master's address and web UI URL; the actor system stays available through a getter.
 */
package com.ixsadex.spark;

import akka.actor.ActorSystem;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;

import org.apache.spark.SparkConf;
import org.apache.spark.deploy.master.Master;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.Tuple4;

@AutoBindSingleton
public class SparkMasterComponent extends BaseSparkComponent {
  private static final Logger log = LoggerFactory.getLogger(SparkMasterComponent.class);

  private ActorSystem actorSystem;

  @Inject
  public SparkMasterComponent(ConfigurationComponent configurationComponent) {
    super(configurationComponent);
  }

  @WhenReady
  public void init(CuratorComponent curatorComponent, CuratorServiceRegistryComponent serviceRegistry) {
    SparkConf conf = new SparkConf(true);

    // configure Spark to use Zk for recovery mode
    conf.set("spark.deploy.recoveryMode", "ZOOKEEPER");
    conf.set("spark.deploy.zookeeper.url", curatorComponent.getZkConnect());
    conf.set("spark.deploy.zookeeper.dir", "/lucid/spark");

    setSparkProperties(conf);

    String host = configurationComponent.getAppHostname();
    // Ports default to 8766 and 8767 when the configuration sets none.
    Integer port = configurationComponent.getInt("fusion.spark.master.port", 8766);
    Integer webUIPort = configurationComponent.getInt("fusion.spark.master.ui.port", 8767);

    Tuple4<ActorSystem, Object, Object, Option<Object>> actorPortWebPort =
            Master.startSystemAndActor(host, port, webUIPort, conf);

    actorSystem = actorPortWebPort._1();
    // The tuple returns the ports as Object, so they are read through toString. The stored ports
    // are the ones the master reports, not the ones requested.
    this.port = Integer.valueOf(actorPortWebPort._2().toString());
    this.webUIPort = Integer.valueOf(actorPortWebPort._3().toString());
    log.info("Started Spark master on "+host+" listening on port "+this.port+" with a web UI on "+this.webUIPort);

    // register with Zookeeper
    try {
      registerInZookeeper(serviceRegistry, host, this.port, this.webUIPort);
    } catch (Exception e) {
      log.error("Error registering Spark Master in Zookeeper: ", e);
    }
  }

  private void registerInZookeeper(CuratorServiceRegistryComponent serviceRegistry, String host, int port, int webUIPort) throws Exception {
    serviceRegistry.register(
            DefaultSparkClusterRegistrar.SPARK_MASTER_SERVICE_NAME,
            host, port,
            new ResourceDescriptor(
                    DefaultSparkClusterRegistrar.SPARK_MASTER_SERVICE_NAME,
                    "http://"+host+":"+webUIPort,
                    "",
                    Collections.<String>emptyList()),
            "spark://{address}:{port}");
  }


  public ActorSystem getActorSystem() {
    return actorSystem;
  }
}
