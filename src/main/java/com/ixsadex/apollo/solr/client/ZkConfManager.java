package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The configsets in Solr's ZooKeeper (/configs/{name}) and the files of the configset a
 * collection uses.
 */
public class ZkConfManager {
  private static final Logger LOG = LoggerFactory.getLogger(ZkConfManager.class);

  public static final String CONFIGS_ZKNODE = "/configs";
  public static final String SOLRCONFIG_FILE = "solrconfig.xml";
  public static final String SCHEMA_FILE = "schema.xml";
  public static final String MANAGED_SCHEMA_FILE = "managed-schema";

  private final SolrZkClient zkClient;

  public ZkConfManager(SolrZkClient zkClient) {
    this.zkClient = zkClient;
  }

  /**
   * The configset named in the collection's node, /collections/{collection} = {"configName": ...}.
   */
  public String getConfigSetForCollection(String collection) throws KeeperException, InterruptedException, IOException {
    // No watcher and no stat; true retries on connection loss. A missing collection node throws
    // KeeperException.NoNodeException.
    byte[] data = zkClient.getData(ZookeeperAPI.COLLECTIONS_ZKNODE + "/" + collection, null, null, true);
    Map<?, ?> props = Utils.MAPPER.readValue(data, Map.class);
    // Null if the collection node has no configName.
    return (String) props.get("configName");
  }

  public String getPathForConfigSet(String configSet) {
    return CONFIGS_ZKNODE + "/" + configSet;
  }

  public boolean configSetExists(String configSet) throws KeeperException, InterruptedException {
    return zkClient.exists(getPathForConfigSet(configSet), true);
  }

  /**
   * The schema file Solr reads for the collection: managed-schema when the configset has one,
   * schema.xml otherwise.
   */
  public String getSchemaFile(String collection) throws KeeperException, InterruptedException, IOException {
    // The configset is looked up again on every call, so a changed configName takes effect at
    // once.
    return zkClient.exists(configPath(collection, MANAGED_SCHEMA_FILE), true) ? MANAGED_SCHEMA_FILE : SCHEMA_FILE;
  }

  public byte[] getCollectionConfig(String collection, String file) throws KeeperException, InterruptedException, IOException {
    return zkClient.getData(configPath(collection, file), null, null, true);
  }

  /**
   * Writes a file of the collection's configset, creating it if needed. Solr reads it on the next
   * reload.
   */
  public void saveCollectionConfig(String collection, String file, byte[] data) throws KeeperException, InterruptedException, IOException {
    write(configPath(collection, file), data);
  }

  /**
   * Switches the collection's configset to a mutable managed schema: managed-schema starts as a
   * copy of schema.xml unless it exists already, and solrconfig.xml gets a
   * ManagedIndexSchemaFactory. Takes effect on the next reload.
   */
  public void enableSchemaApi(String collection) throws Exception {
    // The copy is made only when managed-schema is missing, so an existing one, with any Schema
    // API changes, is kept.
    if (!zkClient.exists(configPath(collection, MANAGED_SCHEMA_FILE), true)) {
      // schema.xml must then exist; otherwise getData throws NoNodeException.
      write(configPath(collection, MANAGED_SCHEMA_FILE), getCollectionConfig(collection, SCHEMA_FILE));
    }
    setSchemaFactory(collection, true);
  }

  /**
   * Switches the collection's configset back to schema.xml, holding the current managed schema,
   * read by a ClassicIndexSchemaFactory. Returns the managed schema file, to be removed with
   * removeManagedSchema once Solr has reloaded, or null when there was none.
   */
  public String disableSchemaApi(String collection) throws Exception {
    String oldSchemaFile = null;
    if (zkClient.exists(configPath(collection, MANAGED_SCHEMA_FILE), true)) {
      // schema.xml takes the managed schema's content, so changes made through the Schema API
      // outlive the switch back.
      write(configPath(collection, SCHEMA_FILE), getCollectionConfig(collection, MANAGED_SCHEMA_FILE));
      // Not deleted here, because Solr keeps reading managed-schema until the reload. Call order:
      // disableSchemaApi, reload, removeManagedSchema.
      oldSchemaFile = MANAGED_SCHEMA_FILE;
    }
    setSchemaFactory(collection, false);
    return oldSchemaFile;
  }

  public void removeManagedSchema(String collection, String schemaFile) throws KeeperException, InterruptedException, IOException {
    // A null file does nothing, and schema.xml is never deleted.
    if (schemaFile != null && !SCHEMA_FILE.equals(schemaFile)) {
      // Version -1 deletes whatever version the node has.
      zkClient.delete(configPath(collection, schemaFile), -1, true);
    }
  }

  /**
   * Uploads every file under dir into /configs/{configSet}, overwriting files of the same name.
   */
  public void uploadConfigSet(String configSet, Path dir) throws IOException, KeeperException, InterruptedException {
    List<Path> files;
    try (Stream<Path> walk = Files.walk(dir)) {
      // Only regular files are uploaded; their parent nodes are made by write. An empty dir
      // uploads nothing.
      files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
    }
    for (Path file : files) {
      // ZooKeeper paths use "/", e.g. "lang\stopwords.txt" on Windows becomes
      // "lang/stopwords.txt".
      String relative = dir.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
      // Files already in the configset but absent from dir stay in ZooKeeper.
      write(getPathForConfigSet(configSet) + "/" + relative, Files.readAllBytes(file));
    }
    LOG.info("Uploaded configset '{}' from {} ({} files)", configSet, dir.toUri(), files.size());
  }

  /**
   * Uploads a configset shipped on the classpath, e.g. "solr/configsets/default", from a folder or
   * from inside a jar.
   */
  public void uploadConfigSetFromClasspath(String configSet, String resourceFolder)
      throws IOException, KeeperException, InterruptedException {
    URL url = ZkConfManager.class.getClassLoader().getResource(resourceFolder);
    if (url == null) {
      throw new IOException("Configset folder '" + resourceFolder + "' is not on the classpath");
    }
    URI uri;
    try {
      uri = url.toURI();
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
    // Paths.get cannot read a jar: URI without an open zip file system
    // (FileSystemNotFoundException), so one is opened for the upload and closed after it.
    if ("jar".equals(uri.getScheme())) {
      try (FileSystem jar = FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap())) {
        uploadConfigSet(configSet, jar.getPath(resourceFolder));
      }
    } else {
      uploadConfigSet(configSet, Paths.get(uri));
    }
  }

  private String configPath(String collection, String file) throws KeeperException, InterruptedException, IOException {
    // Reads the collection node on every call; see getConfigSetForCollection.
    return getPathForConfigSet(getConfigSetForCollection(collection)) + "/" + file;
  }

  /**
   * makePath also creates missing parent nodes, so nested files such as lang/stopwords.txt can be
   * written. The last true retries on connection loss.
   */
  private void write(String path, byte[] data) throws KeeperException, InterruptedException {
    // failOnExists=false: an existing node gets the new data
    zkClient.makePath(path, data, CreateMode.PERSISTENT, null, false, true);
  }

  /**
   * Replaces the schemaFactory element of the collection's solrconfig.xml.
   */
  private void setSchemaFactory(String collection, boolean managed) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(getCollectionConfig(collection, SOLRCONFIG_FILE)));
    Element config = doc.getDocumentElement();
    for (Node child = config.getFirstChild(); child != null; ) {
      // The next sibling is taken before removal, because a removed node has no siblings to
      // continue from.
      Node next = child.getNextSibling();
      // Every schemaFactory directly under the root is removed, so exactly one is left after the
      // append.
      if (child instanceof Element && "schemaFactory".equals(child.getNodeName())) {
        config.removeChild(child);
      }
      child = next;
    }
    Element factory = doc.createElement("schemaFactory");
    if (managed) {
      factory.setAttribute("class", "ManagedIndexSchemaFactory");
      Element mutable = doc.createElement("bool");
      mutable.setAttribute("name", "mutable");
      mutable.setTextContent("true");
      factory.appendChild(mutable);
      Element resourceName = doc.createElement("str");
      resourceName.setAttribute("name", "managedSchemaResourceName");
      resourceName.setTextContent(MANAGED_SCHEMA_FILE);
      factory.appendChild(resourceName);
    } else {
      factory.setAttribute("class", "ClassicIndexSchemaFactory");
    }
    // Appended at the end of the root. The newline text node puts the closing tag on its own line.
    config.appendChild(factory);
    config.appendChild(doc.createTextNode("\n"));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    // Written back through configPath, so it goes to the configset the collection uses now. Other
    // collections sharing that configset get the change too.
    saveCollectionConfig(collection, SOLRCONFIG_FILE, out.toByteArray());
  }
}
