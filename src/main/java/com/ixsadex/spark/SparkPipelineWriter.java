/*
 * Sends pipeline documents from a Spark partition to index pipeline services over HTTP in batches.
 * The URIs are looked up once when the writer is built, and the instance is serializable so it can
 * be shipped to executors. The Jersey client and Jackson mapper are static and created lazily, so
 * each JVM builds its own on first use instead of serializing them. write and commit turn the URIs
 * into an endlessly cycling list of targets and hand each batch to sendBatch, which posts to the
 * next target and retries once on connection-type failures.
 */
package com.ixsadex.spark;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.google.common.collect.Iterators;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.ClientResourceProxy;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.JerseyClientFactory;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.rest.ExtraMediaTypes;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.solr.common.SolrException;
import org.apache.spark.Accumulator;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkPipelineWriter implements Serializable {

    /**
     * Fixed version id for Java serialization of this class.
     */
    private static final long serialVersionUID = -9083622204964919139L;
    private static final Logger log = LoggerFactory.getLogger(SparkPipelineWriter.class);

    /**
     * Built on the driver by getUris and serialized with the writer; empty when the lookup
     * returned no instances.
     */
    private final List<String> pipelineServiceURIs;
    private final int batchSize;
    private final String name;
    /**
     * Static, so not serialized; shared by all writers in one JVM and created on first use.
     */
    private static Client jerseyClient;
    private static ObjectMapper objectMapper;

    public SparkPipelineWriter(ServiceCache serviceCache, String pipelineName, String collectionName, int batchSize) {
        // A lookup failure propagates, so the constructor throws instead of building a writer
        // without targets.
        this.pipelineServiceURIs = getUris(serviceCache, pipelineName, collectionName);
        this.name = collectionName + ":" + pipelineName;
        this.batchSize = batchSize;
    }

    /**
     * Sends documents in groups of batchSize: with 100 and 250 documents, batches of 100, 100 and
     * 50 go out, rotating over targets, e.g. A, B, A for two URIs.
     */
    public void write(Iterator<PipelineDocument> docs, Accumulator<Integer> addedCount) {

        // Created before the URI check, so even a writer with no targets sets up the shared
        // client.
        ObjectMapper objectMapper = getOrCreateObjectMapper();
        Client jerseyClient = getOrCreateJerseyClient(objectMapper);

        // With no targets the documents are neither read nor counted.
        if (pipelineServiceURIs == null || pipelineServiceURIs.isEmpty()) {
            log.error("no output URIs to send results to. We won't be able to write results!");
            return;
        }

        Iterator<WebTarget> clientIterator = getJerseyResourceIterator(jerseyClient, pipelineServiceURIs);

        // A negative batchSize makes this ArrayList constructor throw; with 0 every document is
        // sent on its own, since the size check is then always true.
        List<PipelineDocument> batch = new ArrayList<>(batchSize);
        while (docs.hasNext()) {
            PipelineDocument doc = docs.next();
            // The accumulator counts each document read, before its batch is sent, so a failed
            // send does not undo the count.
            if (addedCount != null)
                addedCount.add(1);
            batch.add(doc);
            if (batch.size() >= batchSize) {
                sendBatch(clientIterator, batch, objectMapper);
                // Clearing is safe because sendBatch has already serialized and posted the batch,
                // or thrown.
                batch.clear(); // batch is safe to re-use here
            }
        }

        // send the last one if there is unsent docs
        if (!batch.isEmpty())
            sendBatch(clientIterator, batch, objectMapper);
    }

    private List<String> getUris(ServiceCache serviceCache, String pipelineName, String collection) {
        // Each URI has the form instance URI spec + "/" + pipeline + "/collections/" + collection
        // + "/index", e.g. ".../p1/collections/c1/index".
        List<String> uris = new ArrayList<>();

        try {
            // A lookup failure is thrown to the caller; an empty instance list makes writes into
            // no-ops.
            Collection<ServiceInstance<ResourceDescriptor>> instances = serviceCache.getServiceInstances(ClientResourceFactory.getServiceName(IndexPipelineClientResource.class), "v1");
            for (ServiceInstance<ResourceDescriptor> instance : instances) {
                // Null entries from the cache are skipped instead of failing the lookup.
                if (instance != null) {
                    uris.add(instance.buildUriSpec() +
                            "/" + pipelineName +
                            "/collections/" + collection +
                            "/index");
                }
            }
        } catch (Exception e) {
            log.error("Failed to look up index pipeline URIs for " + collection + ":" + pipelineName, e);
            throw new RuntimeException("Failed to look up index pipeline URIs", e);
        }

        log.info("Returning the following index pipeline URIs: " + uris);
        return uris;
    }

    public synchronized Iterator<WebTarget> getJerseyResourceIterator(Client jerseyClient, List<String> outputUris) {

        List<WebTarget> resources = new ArrayList<>(outputUris.size());

        // Every target gets echo=false and bufferDocsForSolr=true added to its query string.
        MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
        queryParams.putSingle("echo", "false");
        queryParams.putSingle("bufferDocsForSolr", "true");

        try {
            for (String outputUri : outputUris)
                resources.add(jerseyClient.target(ClientResourceProxy.addQueryParams(queryParams, outputUri)));
        } catch (UnsupportedEncodingException e) {
            log.error("Unsupported encoding UTF-8: seriously, what kind of JVM are you running on?");
        }

        // The cycle never ends while resources is non-empty, so each next() hands out the
        // following URI and wraps back to the first.
        return Iterators.cycle(resources);
    }

    public synchronized Client getOrCreateJerseyClient(ObjectMapper objectMapper) {
        // Static cache, so the first caller's objectMapper is the one the client keeps.
        if (jerseyClient != null) {
            return jerseyClient;
        }

        log.info("Creating a new Jersey client");
        // A fresh registry whose metrics the reporter below logs, prefixed with this writer's
        // collection:pipeline name.
        MetricRegistry metricRegistry = new MetricRegistry();
        jerseyClient = JerseyClientFactory.create(metricRegistry, objectMapper, null);
        Slf4jReporter.forRegistry(metricRegistry)
                .outputTo(log)
                .prefixedWith(name)
                .withLoggingLevel(Slf4jReporter.LoggingLevel.INFO).build();

        return jerseyClient;
    }

    private synchronized ObjectMapper getOrCreateObjectMapper() {
        // Read through a local so the static field is checked and set once per call.
        ObjectMapper objectMapper = SparkPipelineWriter.objectMapper;
        if (objectMapper != null)
            return objectMapper;

        objectMapper = ObjectMapperFactory.create();
        SparkPipelineWriter.objectMapper = objectMapper;
        return objectMapper;
    }

    private void sendBatch(Iterator<WebTarget> resources, List<PipelineDocument> batch, ObjectMapper objectMapper) {
        if (batch.isEmpty()) {
            return;
        }
        // Stays null if serialization itself throws, so the retry path serializes again.
        byte[] bytes = null;
        // The target is taken outside the try so the error messages can name it.
        WebTarget resource = resources.next();
        try {
            bytes = objectMapper.writeValueAsBytes(batch);
            post(resource, bytes);
        } catch (Exception e) {
            // Only network failures are retried, once, after a 2 second pause and against the next
            // target, which with one URI is the same target.
            if (shouldRetry(e)) {
                log.error("Send batch to " + resource.getUri() + " failed due to " + e + "; will retry ...");

                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException ie) {
                    Thread.interrupted();
                }

                try {
                    resource = resources.next();
                    if (bytes == null) // on retry, get the bytes if we don't have it yet
                        bytes = objectMapper.writeValueAsBytes(batch);

                    post(resource, bytes);

                } catch (Exception e1) {
                    log.error("Retry send batch to " + resource.getUri() + " failed due to: " + e1, e1);
                    // Runtime exceptions pass through unchanged; checked ones are wrapped in a
                    // RuntimeException.
                    if (e1 instanceof RuntimeException) {
                        throw (RuntimeException) e1;
                    } else {
                        throw new RuntimeException(e1);
                    }
                }

            } else {
                // Non-network failures, such as an error status from post, fail at once with no
                // retry.
                log.error("Send batch to " + resource.getUri() + " failed due to: " + e, e);
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    // Post docs to the given jersey resource
    private static void post(WebTarget resource, byte[] bytes) {
        // The body is the already serialized batch, sent with the pipeline document media type.
        final Response response = resource.request().post(Entity.entity(bytes, ExtraMediaTypes.PIPELINE_DOCUMENT_TYPE));
        try {
            // Any status outside 2xx, e.g. 503, becomes a RuntimeException, which shouldRetry does
            // not accept, so the batch fails at once.
            if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                throw new RuntimeException("Error posting documents: " + response.getStatusInfo());
            }
        } finally {
            // Closed in finally so the connection is released on success and on error.
            response.close();
        }
    }

    private static boolean shouldRetry(Exception exc) {
        // Judged on the innermost cause, so wrapped socket errors still count.
        Throwable rootCause = SolrException.getRootCause(exc);
        return (rootCause instanceof ConnectException ||
                rootCause instanceof ConnectTimeoutException ||
                rootCause instanceof NoHttpResponseException ||
                rootCause instanceof SocketException);
    }

    public void commit() {
        // With no targets the commit is skipped silently.
        if (pipelineServiceURIs == null || pipelineServiceURIs.isEmpty()) {
            return;
        }
        ObjectMapper objectMapper = getOrCreateObjectMapper();
        Client jerseyClient = getOrCreateJerseyClient(objectMapper);
        // A fresh cycle starts at the first URI, so the commit document, sent as a one-element
        // batch, goes there first and to the next target only on retry.
        sendBatch(getJerseyResourceIterator(jerseyClient, pipelineServiceURIs), Collections.singletonList(PipelineDocument.newCommit()), objectMapper);
    }
}
