/*
 * Stores, lists, opens and deletes a connector's resource files under one root folder, nested by
 * collection and then by data source id when these are given. Every operation resolves its folder
 * through dir() and its file through file(), which checks the name first; for example root "/r",
 * collection "c", no data source and name "a.txt" give "/r/c/a.txt".
 */
package com.ixsadex.connectors.resource;

import com.ixsadex.common.models.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The resources (files) of a connector, kept in a folder of its own:
 * &lt;dir&gt;[/&lt;collection&gt;[/&lt;data source id&gt;]]/&lt;name&gt;.
 */
public class ResourceManager {

  private final File dir;

  public ResourceManager(File dir) {
    this.dir = dir;
  }

  /**
   * A null collection or data source id skips that level, so a data source id without a collection
   * gives <dir>/<dsId>.
   */
  private File dir(String collection, String dsId) {
    File d = dir;
    if (collection != null) {
      d = new File(d, collection);
    }
    if (dsId != null) {
      d = new File(d, dsId);
    }
    return d;
  }

  private File file(String collection, String dsId, String name) throws IOException {
    // The name must be one path element: for "a/b", getName() is "b", which differs, so it is
    // rejected and the file always sits directly in the folder from dir().
    if (name == null || name.isEmpty() || !new File(name).getName().equals(name) || name.equals("..")) {
      throw new IOException("Invalid resource name '" + name + "'.");
    }
    return new File(dir(collection, dsId), name);
  }

  public List<Resource> listResources(String collection, String dsId) {
    List<Resource> res = new ArrayList<>();
    // listFiles() gives null when the folder does not exist, which yields an empty list;
    // subfolders, such as a collection's data source folders, are skipped.
    File[] files = dir(collection, dsId).listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.isFile()) {
          res.add(new Resource(f.getName(), f.length()));
        }
      }
    }
    return res;
  }

  public void uploadResource(String collection, String dsId, Resource res, InputStream is, boolean overwrite) throws IOException {
    File f = file(collection, dsId, res.getName());
    // Without overwrite an existing file is an error; with it, REPLACE_EXISTING lets the copy
    // replace the file, after any missing parent folders are created.
    if (f.exists() && !overwrite) {
      throw new IOException("Resource '" + res.getName() + "' already exists.");
    }
    Files.createDirectories(f.getParentFile().toPath());
    Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public void deleteResource(String collection, String dsId, String name) throws IOException {
    // delete() answers false both for a missing file and for a failed delete; either way this
    // reports not found.
    if (!file(collection, dsId, name).delete()) {
      throw new FileNotFoundException("Resource '" + name + "' not found.");
    }
  }

  /**
   * A missing file throws FileNotFoundException; the caller closes the stream returned.
   */
  public InputStream openResource(String collection, String dsId, String name) throws IOException {
    return new FileInputStream(file(collection, dsId, name));
  }
}
