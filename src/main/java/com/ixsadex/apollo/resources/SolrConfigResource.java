/*
 * Serves a collection's Solr configuration files, which live as ZooKeeper nodes under the
 * collection's configset path, as REST resources that can be listed, read and written. Every entry
 * point first runs checkCollection, which requires the collection to exist and run in SolrCloud
 * mode. The configset's ZK path is then resolved through the cloud client's ZkConfManager. Reads
 * walk the ZK tree through getZkConfigNode at one of three depths, then tag files named by synonym
 * or stopword filters in the live schema. Writes go through createOrUpdateFile, which passes the
 * If-Match version to ZooKeeper and can reload the collection; when that reload fails during a
 * validated update, it restores the previous content.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SolrConfigClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SolrZkConfigNode;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.Util;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.ZkConfManager;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;

import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read and write access to Solr Collection's configuration
 */
@ServiceName("solrconfig")
@Path("/collections/{collection}/solr-config")
public class SolrConfigResource extends AbstractResource implements SolrConfigClientResource {

  private static final Logger LOG =
    LoggerFactory.getLogger(SolrConfigResource.class);

  /**
   * Injected per request; getConfigNode uses it to add the ETag header, since its return value is
   * the response entity.
   */
  @Context private HttpServletResponse response;

  private final CollectionManager collectionManager;
  private final SearchClusterComponent searchClusterComponent;

  /**
   * Filter class and attribute pair that parseFieldTypes looks for to learn which files the schema
   * uses as synonym lists; the stopword pair below works the same way.
   */
  private static final String SYNONYM_FILTER_CLASS = "solr.SynonymFilterFactory";
  private static final String SYNONYM_FILTER_FILE_ATTR = "synonyms";

  private static final String STOPWORD_FILTER_CLASS = "solr.StopFilterFactory";
  private static final String STOPWORD_FILTER_FILE_ATTR = "words";

  @Inject
  public SolrConfigResource(
    CollectionManager collectionManager,
    ServiceInstanceFactory serviceInstanceFactory,
    SearchClusterComponent searchClusterComponent)
    throws Exception {
    super(serviceInstanceFactory);
    this.collectionManager = collectionManager;
    this.searchClusterComponent = searchClusterComponent;
  }

  /**
   * Returns the children of the configset root rather than the root itself. Without recursive,
   * each child is read in NODE mode, so subdirectories are listed without their contents.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<SolrZkConfigNode> listConfigNodes(
    @PathParam("collection") String collectionId,
    @QueryParam("recursive") @DefaultValue("false") Boolean recursive,
    @QueryParam("expand") @DefaultValue("false") Boolean expand) throws RESTError {

    checkCollection(collectionId);

    CuratorFramework curator = searchClusterComponent.getCurator(collectionId);

    String basePath = getZKConfigPathForCollection(collectionId);

    Mode mode;
    if (recursive) {
      mode = Mode.RECURSIVE;
    } else {
      mode = Mode.NODE_AND_CHILDREN;
    }

    // Mode.NODE_AND_CHILDREN makes getZkConfigNode read each direct child in Mode.NODE, so the
    // listing stops one level down.
    List<SolrZkConfigNode> res =
      getZkConfigNode(curator, basePath, basePath, mode, expand).get().children;

    // Runs the schema hint pass over the whole returned tree, including nested children in
    // recursive mode.
    addSchemaHints(res, collectionId);

    return res;
  }

  /**
   * The path template matches any remaining text, slashes included, so nested files such as
   * lang/stopwords_en.txt reach this method. Without recursive, a directory is read in Mode.NODE
   * and carries no children.
   */
  @Path("{path:.*}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public SolrZkConfigNode getConfigNode(
    @PathParam("collection") String collectionId,
    @PathParam("path") String path,
    @QueryParam("recursive") @DefaultValue("false") Boolean recursive,
    @QueryParam("expand") @DefaultValue("false") Boolean expand) throws RESTError {

    checkCollection(collectionId);

    path = Util.stripTrailingSlash(path);

    CuratorFramework curator = searchClusterComponent.getCurator(collectionId);

    String basePath = getZKConfigPathForCollection(collectionId);
    // Rejects paths that normalize outside the configset, such as "../other/solrconfig.xml", with
    // a 404 before ZooKeeper is touched.
    String nodePath = resolveConfigPath(basePath, path);
    Mode mode;
    if (recursive) {
      mode = Mode.RECURSIVE;
    } else {
      mode = Mode.NODE;
    }
    Optional<SolrZkConfigNode> node = getZkConfigNode(curator, basePath, nodePath, mode, expand);

    if (node.isPresent()) {

      // A weak ETag built from the ZK data version; a client echoes it in If-Match so that a later
      // write is applied only against that version.
      EntityTag t = new EntityTag(Integer.toString(node.get().version), true);
      response.addHeader("ETag", t.toString());

      SolrZkConfigNode res = node.get();

      // Wrapped in a one-element list so the list-based hint pass can be reused; that pass also
      // descends into the node's children.
      addSchemaHints(Collections.singletonList(res), collectionId);

      return res;
    } else
      throw new RESTError(
        Response.Status.NOT_FOUND,
        CollectionErrors.FileNotExists,
        "Config file '" + nodePath + "' does not exist");
  }

  /**
   * Same URI as the JSON and byte variants; JAX-RS chooses among them by the Accept header. It
   * delegates with expand set so that file data is loaded. A directory has no value, so it yields
   * null.
   */
  @Path("{path:.*}")
  @GET
  @Produces(MediaType.TEXT_PLAIN)
  public String getConfigNodeAsString(
    @PathParam("collection") String collectionId, @PathParam("path") String path)
    throws RESTError {

    path = Util.stripTrailingSlash(path);

    SolrZkConfigNode node = getConfigNode(collectionId, path, false, true);
    // Config bytes are decoded as UTF-8, the same charset the synonym and stopword resources use
    // to write them.
    if (node.value != null) return new String(node.value, Charset.forName("UTF-8"));
    else return null;
  }

  @Override
  @Path("{path:.*}")
  @GET
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  public byte[] getConfigNodeAsBytes(
    @PathParam("collection") String collectionId, @PathParam("path") String path)
    throws RESTError {

    path = Util.stripTrailingSlash(path);

    SolrZkConfigNode node = getConfigNode(collectionId, path, false, true);
    if (node.value != null) return node.value;
    else return null;
  }

  /**
   * POST creates a new file. If-Match defaults to "0", which is the version ZooKeeper gives a
   * newly created node, so the data write right after the create passes the version check.
   */
  @Path("{path:.*}")
  @POST
  @Consumes(MediaType.WILDCARD)
  public void postFile(
    @PathParam("collection") String collectionId,
    @PathParam("path") String path,
    @QueryParam("reload") @DefaultValue("false") Boolean reload,
    @QueryParam("validate") @DefaultValue("true") Boolean validate,
    @HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch,
    byte[] content)
    throws RESTError {

    createOrUpdateFile(collectionId, path, reload, validate, ifMatch, content, true);
  }

  /**
   * PUT updates an existing file. If-Match defaults to "-1", which ZooKeeper's setData treats as
   * any version, so a PUT without the header overwrites unconditionally.
   */
  @Override
  @Path("{path:.*}")
  @PUT
  @Consumes(MediaType.WILDCARD)
  public void putFile(
    @PathParam("collection") String collectionId,
    @PathParam("path") String path,
    @QueryParam("reload") @DefaultValue("false") Boolean reload,
    @QueryParam("validate") @DefaultValue("true") Boolean validate,
    @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
    byte[] content)
    throws RESTError {

    createOrUpdateFile(collectionId, path, reload, validate, ifMatch, content, false);
  }

  /**
   * The create flag selects between POST and PUT behaviour. Validation only happens through a
   * reload, so it has no effect when reload is false.
   */
  private void createOrUpdateFile(
    String collectionId,
    String path,
    Boolean reload,
    Boolean validate,
    IfMatchHeader ifMatch,
    byte[] content,
    boolean create)
    throws RESTError {

    Collection collection = checkCollection(collectionId);

    path = Util.stripTrailingSlash(path);

    CuratorFramework curator = searchClusterComponent.getCurator(collectionId);
    String basePath = getZKConfigPathForCollection(collectionId);

    // get the old node before overwriting
    byte[] oldContent = null;
    // The update path reads the current bytes first so they can be restored after a failed reload.
    // It also throws a 404 when the file is missing, so a PUT never creates a node.
    if (!create) {
      SolrZkConfigNode node = getConfigNode(collectionId, path, false, true);
      oldContent = node.value;
    }

    // The write happens before the reload so that Solr loads the new content. The relative path is
    // resolved and checked against basePath inside this call.
    createOrUpdateZkConfigNode(curator, basePath, path, content, ifMatch.toInt(), create);

    // The cast relies on checkCollection having rejected non-cloud collections.
    SolrCloudClient client =
      (SolrCloudClient) searchClusterComponent.getSolrClientForCollection(collectionId);

    try {
      if (reload) {
        client.reloadCollection(collection.solrParams.name);
      }
    } catch (Exception e) {
      // reload failed, check if Solr cores have any init failures on reload
      if (validate && !create) {
        // Solr is asked for core init failures after the reload. On an update with validate, the
        // old bytes are written back whether or not failures are reported.
        String exception = client.getCoresInitFailures(collection.solrParams.name);
        // restore old node content as current content may not be ok for Solr
        createOrUpdateZkConfigNode(
          curator, basePath, path, oldContent, IfMatchHeader.DEFAULT.toInt(), create);
        // When Solr reports an init failure, it is returned as a validation error. Otherwise
        // execution falls through to the generic 500 below.
        if (exception != null) {
          throw new RESTValidationError(new ValidationError(null, null, exception));
        }
      }
      throw new RESTError(
        Response.Status.INTERNAL_SERVER_ERROR,
        CollectionErrors.SolrAPI,
        "Could not reload Solr collection",
        e);
    }
  }

  /**
   * How far getZkConfigNode descends. NODE reads only the node itself, NODE_AND_CHILDREN adds its
   * direct children read as NODE, and RECURSIVE reads the whole subtree.
   */
  private enum Mode {
    NODE,
    NODE_AND_CHILDREN,
    RECURSIVE
  }

  private Optional<SolrZkConfigNode> getZkConfigNode(
    CuratorFramework curator, String base, String path, Mode mode, boolean expand)
    throws RESTError {

    // Splits the absolute path into its last segment and parent, and makes the parent relative to
    // the configset root. For example, base /configs/c with path /configs/c/lang/stop.txt gives
    // name "stop.txt" and parent "lang", while a direct child gets an empty parent.
    ZKPaths.PathAndNode pathAndNode = ZKPaths.getPathAndNode(path);
    String node = pathAndNode.getNode();
    java.nio.file.Path parentPath = Paths.get(pathAndNode.getPath());
    java.nio.file.Path basePath = Paths.get(base);
    java.nio.file.Path parentPathRel = basePath.relativize(parentPath);

    Stat stat;
    try {
      // Returns an absent Optional rather than throwing when the node does not exist, so callers
      // can choose between a 404 and skipping it.
      stat = curator.checkExists().forPath(path);
    } catch (Exception e) {
      throw new RESTError(
        Response.Status.INTERNAL_SERVER_ERROR,
        CollectionErrors.SolrAPI,
        "Could not read Zk node " + path);
    }

    if (stat != null) {
      SolrZkConfigNode res = new SolrZkConfigNode();
      res.name = node;
      res.parent = parentPathRel.toString();
      res.version = stat.getVersion();
      // A node counts as a directory only when it has children. A childless node is treated as a
      // file even if it was meant as an empty directory, and a directory's own data is never
      // returned.
      res.isDir = stat.getNumChildren() > 0;
      if (res.isDir) {
        // a ZK node can have data and children
        if (mode != Mode.NODE) {
          // get children files and dirs
          List<String> childs;
          try {
            childs = curator.getChildren().forPath(path);
          } catch (Exception e) {
            throw new RESTError(
              Response.Status.INTERNAL_SERVER_ERROR,
              CollectionErrors.SolrAPI,
              "Could not read children for Zk node " + path);
          }

          // walk each child recursively
          List<SolrZkConfigNode> nodes = new ArrayList<>();
          Mode childrenMode;
          // NODE_AND_CHILDREN is downgraded for the children so the walk stops one level below,
          // while RECURSIVE passes itself down.
          if (mode == Mode.NODE_AND_CHILDREN) childrenMode = Mode.NODE;
          else childrenMode = mode;

          for (String name : childs) {
            String childPath = ZKPaths.makePath(path, name);
            Optional<SolrZkConfigNode> childNode =
              getZkConfigNode(curator, base, childPath, childrenMode, expand);

            // A child can disappear between getChildren and its own existence check; it is then
            // left out with a warning instead of failing the whole listing.
            if (childNode.isPresent()) {
              nodes.add(childNode.get());
            } else {
              LOG.warn("Node '" + childPath + "' is not present in ZK, skipping");
            }
          }

          // sort children
          Collections.sort(nodes);

          res.children = nodes;
        }
      } else {
        res.children = Collections.emptyList(); // no children, this is a file
        // read the data if requested
        if (expand) {
          byte[] data;
          try {
            data = curator.getData().forPath(path);
          } catch (Exception e) {
            throw new RESTError(
              Response.Status.INTERNAL_SERVER_ERROR,
              CollectionErrors.SolrAPI,
              "Could not read Zk node " + path);
          }
          res.value = data;
        }
      }
      return Optional.of(res);
    } else return Optional.absent();
  }

  /**
   * nodePath is relative to basePath and is resolved and checked here. When create is set, the
   * node and any missing parents are created first, and then the content is written with a version
   * check. A version mismatch is reported as 409 "Wrong version", and other ZooKeeper failures are
   * reported as 500.
   */
  private void createOrUpdateZkConfigNode(
    CuratorFramework curator,
    String basePath,
    String nodePath,
    byte[] content,
    int version,
    boolean create)
    throws RESTError {

    String path = resolveConfigPath(basePath, nodePath);

    try {
      if (create) {
        try {
          curator.create().creatingParentsIfNeeded().forPath(path);
        } catch (KeeperException.NodeExistsException e) {
          throw new RESTError(Response.Status.CONFLICT, Errors.General, "File exists", e);
        }
      }
      curator.setData().withVersion(version).forPath(path, content);

    } catch (KeeperException.BadVersionException e) {
      throw new RESTError(Response.Status.CONFLICT, Errors.General, "Wrong version", e);
    } catch (Exception e) {
      throw new RESTError(
        Response.Status.INTERNAL_SERVER_ERROR,
        CollectionErrors.SolrAPI,
        "Could not update Zk node " + path,
        e);
    }
  }

  /**
   * Joins the two paths, then requires the normalized result to stay under the normalized base.
   * For example, "/configs/c" with "../d/x" normalizes to "/configs/d/x" and gets a 404.
   * Path.startsWith compares whole segments, so "/configs/c2" does not count as inside
   * "/configs/c". The returned value is the joined path, not the normalized one.
   */
  private static String resolveConfigPath(String basePath, String path) throws RESTError {
    String nodePath = ZKPaths.makePath(basePath, path);
    java.nio.file.Path base = Paths.get(basePath).normalize();
    java.nio.file.Path resolved = Paths.get(nodePath).normalize();
    if (!resolved.startsWith(base)) {
      throw new RESTError(
        Response.Status.NOT_FOUND,
        CollectionErrors.FileNotExists,
        "Config file '" + path + "' does not exist");
    }
    return nodePath;
  }

  /**
   * The configset is looked up by the Solr-side collection name (solrParams.name), not by the REST
   * collection id. That configset name is then mapped to its ZK path.
   */
  private String getZKConfigPathForCollection(String collectionId) throws RESTError {
    SolrClient client = searchClusterComponent.getSolrClientForCollection(collectionId);
    Collection collection = checkCollection(collectionId);
    ZkConfManager zkConfMgr = ((SolrCloudClient) client).getZkConfManager();

    String configSet;
    try {
      configSet = zkConfMgr.getConfigSetForCollection(collection.solrParams.name);
    } catch (Exception e) {
      throw new RESTError(
        Response.Status.INTERNAL_SERVER_ERROR,
        CollectionErrors.SolrAPI,
        "Could not determine the configset for Collection '" + collectionId + "'");
    }
    return zkConfMgr.getPathForConfigSet(configSet);
  }

  /**
   * Checks if the collection exists and is reachable via Solr Cloud Client.
   *
   * @param collectionId Collection ID
   * @return the Collection instance
   * @throws RESTError Thrown if the collection was not found or can't be accessed via Solr Cloud
   *     client
   */
  private Collection checkCollection(String collectionId) throws RESTError {
    ItemReadStore.ItemAndVersion<Collection> collection = collectionManager.getCollection(collectionId);
    if (!collection.isPresent())
      throw new RESTError(
        Response.Status.NOT_FOUND,
        CollectionErrors.NotExists,
        "The Collection with id '" + collectionId + "' does not exist");

    Collection res = collection.get();
    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);

    // Configuration is managed only through ZooKeeper, so a non-cloud collection is refused with a
    // 400 before any caller casts to SolrCloudClient.
    if (!solrClient.isCloud())
      throw new RESTError(
        Response.Status.BAD_REQUEST,
        CollectionErrors.UnsupportedOperationInNonCloudMode,
        "Collection '"
          + collectionId
          + "' must be running in SolrCloud clustering mode in order to manage its configuration");

    return res;
  }

  /**
   * Fetches the field types once per request through the schema API and builds filename indexes
   * for the recursive pass. A schema read failure fails the whole request with a 500.
   */
  private void addSchemaHints(List<SolrZkConfigNode> nodes, String collectionId) throws RESTError {
    Collection collection = checkCollection(collectionId);

    // find the synonym and stopword files according to the schema
    List<SolrFieldType> fieldTypes;
    try {
      fieldTypes =
        searchClusterComponent
          .getSolrClientForCollection(collectionId)
          .getSchemaAPI()
          .getFieldTypes(collection.solrParams.name);
    } catch (Exception e) {
      throw new RESTError(
        Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI, (Throwable) e);
    }
    Map<String, List<String>> synonymFiles = getSynonymFiles(fieldTypes);
    Map<String, List<String>> stopwordFiles = getStopwordFiles(fieldTypes);

    addSchemaHints(nodes, synonymFiles, stopwordFiles);
  }

  /**
   * Each node's name relative to the configset root is compared with the filter attribute values.
   * For example, name "synonyms.txt" with parent "" is checked as "synonyms.txt", and with parent
   * "lang" as "lang/synonyms.txt". The stopword check runs second, so a file used both ways ends
   * up typed as STOPWORDS. Nodes that match neither keep their existing type.
   */
  private void addSchemaHints(
    List<SolrZkConfigNode> nodes,
    Map<String, List<String>> synonymFiles,
    Map<String, List<String>> stopwordFiles) {
    for (SolrZkConfigNode node : nodes) {

      // determine node full name by taking its parent path
      String fullname = node.name;
      if (node.parent != null && (!node.parent.isEmpty())) fullname = node.parent + "/" + fullname;

      if (synonymFiles.get(fullname) != null) {
        node.type = SolrZkConfigNode.ConfigType.SYNONYMS;
      }
      if (stopwordFiles.get(fullname) != null) {
        node.type = SolrZkConfigNode.ConfigType.STOPWORDS;
      }
      if (node.children != null && !node.children.isEmpty()) {
        addSchemaHints(node.children, synonymFiles, stopwordFiles);
      }
    }
  }

  private Map<String, List<String>> getSynonymFiles(List<SolrFieldType> fieldTypes) {
    return parseFieldTypes(fieldTypes, SYNONYM_FILTER_CLASS, SYNONYM_FILTER_FILE_ATTR);
  }

  private Map<String, List<String>> getStopwordFiles(List<SolrFieldType> fieldTypes) {
    return parseFieldTypes(fieldTypes, STOPWORD_FILTER_CLASS, STOPWORD_FILTER_FILE_ATTR);
  }

  /**
   * Builds a map from each referenced filename to the names of the field types whose analyzers use
   * it. The filter class and the attribute value are compared as exact strings. A field type is
   * appended once per matching filter, so it can repeat; addSchemaHints only checks whether a key
   * is present.
   */
  private Map<String, List<String>> parseFieldTypes(
    List<SolrFieldType> fieldTypes, String filterClass, String fileAttr) {
    Map<String, List<String>> res = new HashMap<>();
    for (SolrFieldType fieldType : fieldTypes) {
      for (SolrFieldType.Analyzer analyzer : fieldType.getAnalyzers()) {
        // Analyzers may have no filter list, so a null list is skipped.
        if (analyzer.filters != null) {
          for (SolrFieldType.Filter filter : analyzer.filters) {
            if (filterClass.equals(filter.clazz)) {
              String filename = (String) filter.getProperties().get(fileAttr);
              if (filename != null) {
                List<String> ftypes = res.get(filename);
                if (ftypes == null) {
                  ftypes = new ArrayList<>();
                  res.put(filename, ftypes);
                }
                ftypes.add(fieldType.name);
              }
            }
          }
        }
      }
    }
    return res;
  }
}
