/*
 * Serves REST endpoints that list, run and page through reports for a collection. Injected reports
 * are indexed by name once, and every request first resolves the collection through the cache and
 * checks that the report is available under that collection's "searchLogs" or "signals" feature
 * flags. Running a report parses the JSON body into that report's own params class. From those
 * params it builds an aggregation context and an aggregation, then hands both to the Aggregator.
 * The target is the Solr collection that backs the report type. getDocuments follows the same
 * lookup path, then passes a token and paging values to the Aggregator.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.ReportClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.reports.Bucket;
import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.report.ReportErrors;
import com.ixsadex.apollo.service.report.impl.Aggregation;
import com.ixsadex.apollo.service.report.impl.AggregationContext;
import com.ixsadex.apollo.service.report.impl.Aggregator;
import com.ixsadex.apollo.service.report.reports.Report;
import com.ixsadex.apollo.service.report.reports.SearchLogsReport;
import com.ixsadex.apollo.service.report.reports.SignalsReport;
import com.ixsadex.apollo.solr.client.SearchAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

@ServiceName("reports")
@Path("/reports")
public class ReportResource extends AbstractResource implements ReportClientResource {
  private final Aggregator aggregator;
  /**
   * Reports keyed by Report.getName(); if two injected reports share a name, the one iterated
   * later in the set replaces the earlier.
   */
  private final Map<String, Report> reports;
  private final CollectionComponent cache;
  private final ConfigurationComponent config;

  @Inject
  public ReportResource(ConfigurationComponent config, CollectionComponent cache, Set<Report> searchLogsReport, ServiceInstanceFactory serviceInstanceFactory, Aggregator aggregator) throws Exception {
    super(serviceInstanceFactory);

    this.aggregator = aggregator;
    this.cache = cache;
    this.config = config;

    reports = new HashMap<>();

    // The name index is filled only here and is not modified afterwards, so requests only read it.
    for (Report report : searchLogsReport) {
      reports.put(report.getName(), report);
    }
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{collection}")
  @Timed
  public List<String> list(@PathParam("collection") String collectionName) throws Exception, RESTError {
    // An unknown collection yields 404 before any feature filtering happens.
    Collection collection = checkCollection(collectionName);
    return getAvailableReports(collection);
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @Path("{collection}/{report}")
  @Timed
  public List<Bucket> run(@PathParam("collection") String collectionName, @PathParam("report") String reportName, String entityAsString) throws Exception, RESTError {
    Collection collection = checkCollection(collectionName);

    // Must run before reports.get: a name that is unknown or gated off for this collection yields
    // 404 here instead of a null report further down.
    checkReport(collection, reportName);

    Report report = reports.get(reportName);

    Class<? extends ReportParams> clazz = report.getParamsClass();

    ObjectMapper objectMapper = new ObjectMapper();

    // Each report declares its own ReportParams subtype, so the same endpoint accepts a different
    // body shape per report; malformed JSON surfaces as an exception from readValue.
    ReportParams params = objectMapper.readValue(entityAsString, clazz);

    AggregationContext context = report.getAggregationContext(params);

    Aggregation aggregation = report.getAggregation(params);

    // The aggregation runs against the backing search-logs or signals collection derived from the
    // requested name, not the requested collection itself; checking it again makes a missing
    // backing collection a 404 too.
    Collection reportCollection = checkCollection(getCollectionName(report, collectionName));

    // Execute the reports
    return aggregator.getReport(reportCollection, context, aggregation);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{collection}/{report}/{token}")
  @Timed
  public SearchAPI.SearchResponse.Response getDocuments(@PathParam("collection") String collectionName, @PathParam("report") String reportName, @PathParam("token") String token, @QueryParam("rows") @DefaultValue("10") Integer rows, @QueryParam("start") @DefaultValue("0") Integer start) throws Exception, RESTError {
    Collection collection = checkCollection(collectionName);

    checkReport(collection, reportName);

    Report report = reports.get(reportName);

    Collection reportCollection = checkCollection(getCollectionName(report, collectionName));

    // rows and start default to 10 and 0 when absent from the query string and are passed through
    // unchanged.
    return aggregator.getDocuments(reportCollection, token, rows, start);
  }

  private Collection checkCollection(String collectionName) throws RESTError {
    try {
      Optional<Collection> collection = cache.getCollection(collectionName);
      if (!collection.isPresent()) {
        throw new RESTError(Response.Status.NOT_FOUND, ReportErrors.CollectionNotFound);
      }
      return collection.get();
    }
    catch (RESTError e) {
      // Rethrown as is so the 404 raised above is not swallowed by the generic catch and turned
      // into a 500.
      throw e;
    }
    catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ReportErrors.CollectionNotFound, "Could not read collection settings from cache", e);
    }
  }

  /**
   * SearchLogsReport instances are listed only when the "searchLogs" feature exists and is
   * enabled, SignalsReport only for "signals", and every other report always; for example, with
   * searchLogs enabled and signals missing, search-log and ungated reports appear. Order follows
   * HashMap iteration and is unspecified.
   */
  private List<String> getAvailableReports(Collection collection) {
    Optional<Feature> feature = collection.getFeature("searchLogs");
    boolean searchLogsFeatureEnabled = feature.isPresent() && feature.get().enabled;

    feature = collection.getFeature("signals");
    boolean signalsFeatureEnabled = feature.isPresent() && feature.get().enabled;

    List<String> res = new ArrayList<>();

    for (Report report : reports.values()) {
      if (report instanceof SearchLogsReport) {
        if (searchLogsFeatureEnabled) {
          res.add(report.getName());
        }
      } else if (report instanceof SignalsReport) {
        if (signalsFeatureEnabled) {
          res.add(report.getName());
        }
      } else {
        res.add(report.getName());
      }
    }

    return res;
  }

  private void checkReport(Collection collection, String reportName) throws RESTError {
    List<String> reports = getAvailableReports(collection);
    if (!reports.contains(reportName)) {
      throw new RESTError(Response.Status.NOT_FOUND, ReportErrors.ReportNotFound);
    }
  }

  /**
   * Returns null for any report that is neither a SearchLogsReport nor a SignalsReport.
   */
  private String getCollectionName(Report report, String collectionName) {
    String solrCollectionName = null;

    if (report instanceof SearchLogsReport) {
      solrCollectionName = config.getSearchLogsCollectionName(collectionName);
    }
    else if (report instanceof SignalsReport) {
      solrCollectionName = config.getSolrSignalCollection(collectionName);
    }

    return solrCollectionName;
  }
}
