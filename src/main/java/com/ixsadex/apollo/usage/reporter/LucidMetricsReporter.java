/*
 * Sends one heartbeat per report call. It builds a form of name/value pairs from a fixed key, the
 * cluster id and the metric list, and posts it over a shared HTTP client. The target address is
 * looked up in configuration on every call, falling back to the default constant. A non-200 status
 * or any exception inside the send step is only logged.
 */
package com.ixsadex.apollo.usage.reporter;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.usage.ServerInfo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts all metrics as one URL-encoded form to the collector at the address set in
 * {@value #COLLECTOR_URL}. Failures are logged and never thrown to the caller.
 */
@Singleton
public class LucidMetricsReporter implements MetricsReporter {

    private static final Logger LOG = LoggerFactory.getLogger(LucidMetricsReporter.class);
    /**
     * The collector's address, read at each report.
     */
    public static final String COLLECTOR_URL = "com.ixsadex.apollo.usage.collectorUrl";
    public static final String DEFAULT_COLLECTOR_URL = "https://metrics-collector.example/heartbeat.rb";
    /**
     * Sent as the form field named mac on every report.
     */
    private static final String MAC = "YOUR_MAC_KEY";

    private final ServerInfo serverInfo;
    private final ConfigurationComponent config;
    private final HttpClient httpClient;

    @Inject
    public LucidMetricsReporter(ServerInfo serverInfo, ConfigurationComponent config) {
        this.serverInfo = serverInfo;
        this.config = config;
        // Built once and reused for all reports; useSystemProperties makes it honour the JVM's
        // standard proxy and TLS system properties.
        this.httpClient = HttpClientBuilder.create().useSystemProperties().build();
    }

    @Override
    public void report(List<MetricValue> metrics) {
        LOG.info("Running LucidMetricsReporter.report...");
        HttpPost post = new HttpPost(config.getString(COLLECTOR_URL, DEFAULT_COLLECTOR_URL));
        List<NameValuePair> data = new ArrayList<>();

        // Fields go into the body in insertion order: key, cluster id, then metrics.
        data.add(new BasicNameValuePair("mac", MAC));

        // UUID
        data.add(new BasicNameValuePair("uuid", serverInfo.getClusterId()));

        // Iterate over metrics
        for (MetricValue metric : metrics) {
            // Metrics with a null value are left out of the form entirely, because their toString
            // cannot be called. A name that repeats yields repeated fields.
            if (metric.getValue() == null) continue;
            data.add(new BasicNameValuePair(metric.getName(), metric.getValue().toString()));
        }

        HttpResponse response = null;
        HttpEntity entity = null;
        try {
            post.setEntity(new UrlEncodedFormEntity(data, Charset.forName("UTF-8")));
            response = httpClient.execute(post);
            entity = response.getEntity();
            // Only exactly 200 counts as success; any other status, including other 2xx codes, is
            // logged and otherwise ignored.
            if (response.getStatusLine().getStatusCode() != 200) {
                LOG.warn("Could not send usage statistics to Acme server: {}", response.getStatusLine());
            }
        } catch (Exception e) {
            LOG.warn("Could not send usage statistics to Acme server:", e);
        } finally {
            try {
                // Draining the entity frees the connection for reuse. Consume does nothing when
                // entity is still null because execute threw.
                EntityUtils.consume(entity);
            } catch (IOException e) {
                // Don't do anything
            }
        }
    }
}
