/*
 * Restricts query results to what the requesting user may see by asking the connectors resource
 * for a security filter keyed by the context's collection and the request's user name, then
 * appending that filter and its nested clauses as request parameters. The collection and user must
 * both be present before any remote call is made, and a missing connectors client or a failing
 * REST call ends the stage with an exception instead of letting the query run unfiltered.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.SecurityTrimmingConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.client.resources.ConnectorsClientResource;
import com.ixsadex.common.models.SecurityFilter;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class SecurityTrimmingStage extends QueryStage<SecurityTrimmingConfig> {

    private static Logger LOG = LoggerFactory.getLogger(SecurityTrimmingStage.class);
    private ClientComponent clientComponent;

    @Inject
    public SecurityTrimmingStage(ClientComponent clientComponent) {
        this.clientComponent = clientComponent;
    }

    @Override
    public QueryRequestAndResponse process(final PipelineContext context, final SecurityTrimmingConfig config, final QueryRequestAndResponse message, final StageCallback<QueryRequestAndResponse> callback) throws Exception {
        // The collection id comes from the pipeline context, not from the request; without it the
        // stage fails immediately.
        String collectionId = context.getProperty("collection", String.class);
        if (collectionId == null) {
            throw new IllegalArgumentException("Missing required 'collection' property");
        }

        String username = getUsername(message.request);

        try {
            Optional<ConnectorsClientResource> maybeResource = clientComponent.getResourceClient(ConnectorsClientResource.class);
            if (maybeResource.isPresent()) {
                ConnectorsClientResource res = maybeResource.get();
                SecurityFilter filter = res.buildSecurityFilter(collectionId, username);
                LOG.info("Security filter for user " + username + " : " + filter);
                // A null filter leaves the request unchanged; otherwise the main filter becomes an
                // added fq and each nested clause is added as its own parameter under its key.
                if (filter != null) {
                    message.request.addParam("fq", filter.getFilter());
                    for (Map.Entry<String, String> entry : filter.getNestedClauses().entrySet()) {
                        message.request.addParam(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                throw new IllegalStateException("Connectors service is not available, unable to complete security trimming");
            }

            return message;
        } catch (RESTError e) {
            String error = "Could not retrieve security filter from connectors component";
            LOG.error(error, e);
            throw new RuntimeException(error, e);
        }
    }

    public Class<SecurityTrimmingConfig> getStageConfigClass() {
        return SecurityTrimmingConfig.class;
    }

    /**
     * Reads the user from the request header first and falls back to the "username" query
     * parameter, so the header wins when both are set; throws if neither supplies a value.
     */
    public static String getUsername(Request request) {
        String username = null;
        if (request.headers != null) {
            username = request.headers.getFirst("fusion-user-name");
        }

        if (username == null) {
            username = request.getFirstParam("username");
        }

        if (username == null) {
            throw new IllegalArgumentException("Missing required 'username' request parameter");
        }

        return username;
    }

}
