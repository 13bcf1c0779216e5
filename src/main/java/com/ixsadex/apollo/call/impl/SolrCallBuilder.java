package com.ixsadex.apollo.call.impl;

import com.google.inject.Inject;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStreamBase;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton(baseClass = CallBuilder.class, multiple = true)
public class SolrCallBuilder implements CallBuilder {

  private static final Logger LOG = LoggerFactory.getLogger(SolrCallBuilder.class);

  private final SearchClusterComponent searchClusterComponent;
  ConfigurationComponent config;
  ObjectMapper mapper;

  @Inject
  public SolrCallBuilder(ConfigurationComponent config, SearchClusterComponent searchClusterComponent, ObjectMapper mapper) {
    this.config = config;
    this.searchClusterComponent = searchClusterComponent;
    this.mapper = mapper;
  }

  @Override
  public Call build(CallParams callParams) throws Exception {
    URI u = new URI(callParams.uri);
    // solr://<collection>/<path>?&param=value[&moreParams]

    String collection = u.getHost();
    if (collection == null) {
      // getHost returns null when the authority is not a valid host name (for example, a
      // collection name with an underscore), so the raw authority is used instead.
      collection = u.getAuthority();
    }
    String path = u.getPath();
    // getPath is null for opaque URIs; fall back to the root path.
    if (path == null) {
      path = "/";
    }
    LOG.info("-collection="+collection);
    LOG.info("-path="+path);

    SolrClient solrServer = searchClusterComponent.getSolrServer(collection);

    ModifiableSolrParams solrParams = new ModifiableSolrParams();
    if (callParams.queryParams != null) {
      for (Map.Entry<String, String> e : callParams.queryParams.entrySet()) {
        // add, not set, so a key given both here and in the URI query keeps every value.
        solrParams.add(e.getKey(), e.getValue());
      }
    }
    String query = u.getRawQuery();
    if (query != null) {
      String[] pars = query.split("&");
      if (pars.length > 0) {
        for (String par : pars) {
          // Limit 2 keeps any further '=' inside the value; a bare "flag" becomes key "flag" with
          // an empty value.
          String[] kv = par.split("=", 2);
          if (kv.length > 0) {
            String v;
            if (kv.length > 1) {
              v = decodeQueryPart(kv[1]);
            } else {
              v = "";
            }
            solrParams.add(decodeQueryPart(kv[0]), v);
          }
        }
      }
    }
    // set replaces any wt passed by the caller or the URI.
    solrParams.set("wt", "xml"); // always use XML

    CallMethod m = callParams.method;
    if (m == null) {
      m = CallMethod.GET;
    }
    SolrRequest o;
    switch (m) {
      case GET:
        o = new QueryRequest(solrParams, SolrRequest.METHOD.GET);
        break;
      case POST:
        if (callParams.entity != null) {
          o = new SolrPayloadRequest();
          o.setMethod(SolrRequest.METHOD.POST);
          ((SolrPayloadRequest)o).addContentStream(new ContentStreamBase.StringStream(String.valueOf(callParams.entity)));
          ((ModifiableSolrParams)o.getParams()).add(solrParams);
        } else {
          o = new QueryRequest(solrParams, SolrRequest.METHOD.POST);
        }
        break;
      default:
        throw new Exception("Method " + callParams.method + " not supported, only GET and POST are supported for solr://");
    }
    o.setPath(path);
    LOG.info("Solr request params: " + o.getParams());
    LOG.info("Solr request path: " + o.getPath());
    LOG.info("Solr request method: " + o.getMethod());
    LOG.info("Solr content streams: " + o.getContentStreams());

    return new SolrCall(solrServer, o, mapper);
  }

  private static String decodeQueryPart(String s) throws UnsupportedEncodingException {
    // '+' is escaped first so it stays a literal plus instead of becoming a space: "a+b%20c"
    // decodes to "a+b c".
    return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
  }

  @Override
  public String[] getSchemes() {
    return new String[] {"solr"};
  }
}
