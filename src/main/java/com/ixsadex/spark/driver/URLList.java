package com.ixsadex.spark.driver;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.xbean.finder.UrlSet;
import org.apache.xbean.finder.filter.Filter;

/**
 * The URLs of a classpath in their classpath order (a {@link UrlSet} keeps no order), parents'
 * entries first. Filters answer new lists and are given each URL's external form.
 */
public class URLList extends UrlSet {

  /**
   * Classpath order without duplicates; never changed once built, as callers only get copies.
   */
  private final List<URL> urls;

  /**
   * The classpath of the loader and its parents: the URLs of each URLClassLoader and, for the
   * system class loader, the entries of java.class.path.
   */
  public URLList(ClassLoader classLoader) throws IOException {
    this(classpathOf(classLoader));
  }

  private URLList(List<URL> urls) {
    super(urls);
    this.urls = urls;
  }

  private static List<URL> classpathOf(ClassLoader loader) throws MalformedURLException {
    List<URL> urls = new ArrayList<>();
    // A null loader ends the recursion and adds nothing.
    if (loader == null) {
      return urls;
    }
    // Parents first; an entry a parent already listed keeps the parent's place.
    urls.addAll(classpathOf(loader.getParent()));
    List<URL> own = new ArrayList<>();
    if (loader instanceof URLClassLoader) {
      for (URL url : ((URLClassLoader) loader).getURLs()) {
        own.add(url);
      }
    } else if (loader == ClassLoader.getSystemClassLoader()) {
      // Used when the system loader is no URLClassLoader; empty entries, e.g. from an empty
      // property or "::", are skipped, and relative ones are resolved against the working
      // directory.
      for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
        if (!entry.isEmpty()) {
          own.add(new File(entry).getAbsoluteFile().toURI().toURL());
        }
      }
    }
    for (URL url : own) {
      if (!urls.contains(url)) {
        urls.add(url);
      }
    }
    return urls;
  }

  /**
   * Without the entries under java.home.
   */
  @Override
  public URLList excludeJvm() throws MalformedURLException {
    // An existing directory's URI ends in a slash, so e.g. file:/opt/jdk/ leaves
    // file:/opt/jdk-tools/ in.
    final String javaHome = new File(System.getProperty("java.home")).toURI().toURL().toExternalForm();
    return filter(new Filter() {
      @Override
      public boolean accept(String name) {
        return !name.startsWith(javaHome);
      }
    });
  }

  @Override
  public URLList filter(Filter filter) {
    List<URL> kept = new ArrayList<>();
    for (URL url : urls) {
      if (filter.accept(url.toExternalForm())) {
        kept.add(url);
      }
    }
    return new URLList(kept);
  }

  /**
   * The URLs whose external form matches the regular expression.
   */
  @Override
  public URLList matching(String pattern) {
    // matches() must cover the whole external form, e.g. .*servlet.* rather than servlet.
    final Pattern regex = Pattern.compile(pattern);
    return filter(new Filter() {
      @Override
      public boolean accept(String name) {
        return regex.matcher(name).matches();
      }
    });
  }

  @Override
  public List<URL> getUrls() {
    return new ArrayList<>(urls);
  }

  @Override
  public int size() {
    return urls.size();
  }

  @Override
  public Iterator<URL> iterator() {
    return getUrls().iterator();
  }

  @Override
  public String toString() {
    return "URLList" + urls;
  }
}
