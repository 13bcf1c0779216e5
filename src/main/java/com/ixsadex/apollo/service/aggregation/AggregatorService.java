/*
 * Creates and holds the process-wide state for aggregation work. That state is a bounded thread
 * pool whose threads are named aggregator-thread-N, plus concurrent maps of active workers,
 * status, cursor-mark flags and Spark responses, and the unsavedJobs queue with a lock beside it.
 * Nothing here reads or changes that state. Each getter hands out the live object itself, so
 * callers share one copy. The pool is stopped when the container destroys the singleton.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.SignalAggregatorResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.spark.SparkClient;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class AggregatorService extends AbstractService {

    private final static Logger LOG = LoggerFactory.getLogger(AggregatorService.class);

    /**
     * Upper bound on pool threads; the pool grows past its core size only when the bounded queue
     * is full.
     */
    public static final int MAXIMUM_POOL_SIZE = 10;
    /**
     * Used both as the pool's core size and as its queue capacity. With 2 core threads, a 2-slot
     * queue and 10 maximum threads, up to 12 tasks fit (10 running, 2 waiting). A 13th is rejected
     * by the executor's default abort policy.
     */
    public static final int POOL_QUEUE_SIZE = 2;

    private final ThreadPoolExecutor threadPool;
    
    /**
     * Concurrent maps and queue so that request threads and pool threads can share them without
     * extra locking. The getters expose these exact instances.
     */
    private final Map<String, AggregatorWorker> activeWorkers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Map<String, Object>> status = new ConcurrentHashMap<>();
    private final Map<String, Boolean> useCursorMarks = new ConcurrentHashMap<>();
    private final Queue<String[]> unsavedJobs = Queues.newConcurrentLinkedQueue();
    /**
     * Handed out through getQueueLock and never taken here; callers that need several steps on
     * unsavedJobs to act as one must coordinate through it.
     */
    private final Lock queueLock = new ReentrantLock();
    private ConcurrentMap<String, SparkClient.SparkResponse<?>> sparkJobs = new ConcurrentHashMap<>();
    
    @Inject
    public AggregatorService(CuratorServiceRegistryComponent serviceRegistry,
                             ConfigurationComponent config,
                             HistoryStore historyStore,
                             ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);

        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("aggregator-thread-%d").build();
        
        // Arguments in order are core 2, max 10, keep-alive 600 seconds for threads above core,
        // and an array-backed queue of 2. Task 1 and task 2 get new threads, tasks 3 and 4 wait in
        // the queue, and tasks 5 to 12 start extra threads.
        threadPool = new ThreadPoolExecutor(POOL_QUEUE_SIZE, MAXIMUM_POOL_SIZE, 10 * 60, TimeUnit.SECONDS, 
                new ArrayBlockingQueue<Runnable>(POOL_QUEUE_SIZE), threadFactory);
    }

    public static Logger getLog() {
        return LOG;
    }

    public Map<String, AggregatorWorker> getActiveWorkers() {
        return activeWorkers;
    }

    public ConcurrentHashMap<String, Map<String, Object>> getStatus() {
        return status;
    }

    public Map<String, Boolean> getUseCursorMarks() {
        return useCursorMarks;
    }

    public Queue<String[]> getUnsavedJobs() {
        return unsavedJobs;
    }

    public Lock getQueueLock() {
        return queueLock;
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    public ConcurrentMap<String, SparkClient.SparkResponse<?>> getSparkJobs() {
        return sparkJobs;
    }

    @PreDestroy
    public void shutdown() throws Exception {
        // shutdownNow interrupts running workers and drops tasks still waiting in the queue,
        // rather than letting them finish.
        threadPool.shutdownNow();
    }

    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        // Collects the instances the factory creates for SignalAggregatorResource into a new hash
        // set for registration by the base service.
        return Sets.newHashSet(serviceFactory.create(SignalAggregatorResource.class));
    }

}
