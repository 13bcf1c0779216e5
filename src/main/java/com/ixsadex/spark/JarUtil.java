/*
 * Packs the URLs of a classpath into one temporary jar file, either by copying entries directly or
 * through the Maven shade plugin. getClasspathUrls collects and filters the URLs.
 * createClasspathJar streams every jar entry and every file under plain directories into a new
 * zip, keeping the first copy of each name and dropping signature files, then appends a fresh
 * manifest. createClasspathJarShade first packs the directory URLs with jarClasses into a
 * temporary jar, then hands it with the real jars to DefaultShader for relocation, service-file
 * merging and filtering. getJarUrlConnection is the shared test for whether a URL opens as a jar.
 */
package com.ixsadex.spark;

import com.google.common.collect.Sets;
import com.ixsadex.spark.driver.URLList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

import javax.annotation.Nullable;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.jar.JarArchiveEntry;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.shade.DefaultShader;
import org.apache.maven.plugins.shade.ShadeRequest;
import org.apache.maven.plugins.shade.filter.SimpleFilter;
import org.apache.maven.plugins.shade.relocation.Relocator;
import org.apache.maven.plugins.shade.relocation.SimpleRelocator;
import org.apache.maven.plugins.shade.resource.ResourceTransformer;
import org.apache.maven.plugins.shade.resource.ServicesResourceTransformer;
import org.apache.xbean.finder.UrlSet;
import org.apache.xbean.finder.filter.Filter;
import org.apache.xbean.finder.filter.Filters;
import org.codehaus.plexus.logging.AbstractLogger;
import org.objectweb.asm.ClassReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarUtil {
  private static final Logger log = LoggerFactory.getLogger(JarUtil.class);
  /**
   * Accepts a name unless it is a META-INF .SF, .DSA or .RSA signature file; signatures copied
   * into a merged jar would no longer match its contents.
   */
  private static final Filter noSignaturesFileFilter = Filters.invert(Filters.patterns(
          new String[]{"META-INF/.*\\.SF", "META-INF/.*\\.DSA", "META-INF/.*\\.RSA"}));
  public static final Charset UTF8 = Charsets.UTF_8;

  public static void printUrlSet(UrlSet urlSet) {
    for (URL url : urlSet) {
      log.info(url.toExternalForm());
    }
  }

  public static URLList getClasspathUrls(ClassLoader classLoader, List<String> jarExclusionPatterns, boolean includeJava) throws IOException {
    URLList urls = new URLList(classLoader);
    // Removes the JVM's own URLs unless includeJava is set, then drops every URL that matches one
    // of the exclusion regexes.
    if (!includeJava) {
      urls = urls.excludeJvm();
    }
    Filter filter = Filters.invert(Filters.patterns(jarExclusionPatterns.toArray(new String[jarExclusionPatterns.size()])));
    urls = urls.filter(filter);

    return urls;
  }

  /**
   * MD5 over the URL strings in iteration order, so the same URLs in another order give another
   * hash; jar contents are not read.
   */
  public static byte[] getHash(UrlSet urls) {
    MessageDigest digest = DigestUtils.getMd5Digest();

    for (URL url : urls) {
      digest.update(url.toExternalForm().getBytes(UTF8));
    }

    return digest.digest();
  }

  public static String createClasspathJarShade(URLList urlSet, String prefix, Map<String, String> relocations, Set<String> exclusions, @Nullable File directory) throws IOException {
    // The empty output file is created up front, and its absolute path is returned whether or not
    // shading succeeds.
    File file = getFile(prefix, directory);


    ShadeRequest shadeRequest = new ShadeRequest();

    shadeRequest.setUberJar(file);

    List<Relocator> relocators = new ArrayList<Relocator>();
    for (Map.Entry<String, String> entry : relocations.entrySet()) {
      // Each map entry relocates the key package pattern to the value, with no include or exclude
      // lists.
      relocators.add(new SimpleRelocator(entry.getKey(), entry.getValue(), null, null));
    }
    shadeRequest.setRelocators(relocators);
    // ServicesResourceTransformer merges META-INF/services files from all jars rather than keeping
    // just one copy.
    shadeRequest.setResourceTransformers(Arrays.asList((ResourceTransformer) new ServicesResourceTransformer()));

    Set<File> jars = new HashSet<File>(urlSet.size());
    // Real jars go in as they are; directory URLs are packed by jarClasses into a separate
    // spark-jobjar- temp file, so the shader is only given jar files.
    jars.addAll(toFiles(urlSet.filter(JAR_ONLY_FILTER)));
    String jarPath = jarClasses(urlSet, "spark-jobjar-", null);
    jars.add(new File(jarPath));
    shadeRequest.setJars(jars);

    List<org.apache.maven.plugins.shade.filter.Filter> filters = new ArrayList<org.apache.maven.plugins.shade.filter.Filter>();

    // These are glob patterns for the shade filter, unlike the regexes in noSignaturesFileFilter;
    // caller exclusions join the same set.
    Set<String> patterns = Sets.newHashSet("META-INF/*.SF", "META-INF/*.DSA", "META-INF/*.RSA");
    if (exclusions != null && !exclusions.isEmpty()) {
      patterns.addAll(exclusions);
    }

    filters.add(new SimpleFilter(jars, null, patterns));
    shadeRequest.setFilters(filters);

    DefaultShader shader = new DefaultShader();
    shader.enableLogging(new Slf4jLogger(DefaultShader.class));
    // A MojoExecutionException is logged along with the location ASM was loaded from, and is not
    // rethrown, so the caller still receives the file path.
    try {
      shader.shade(shadeRequest);
    } catch (MojoExecutionException e) {
      e.printStackTrace();
      log.error("Error: ", e);
      log.error("ASM from: " + ClassReader.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm());
    }

    return file.getAbsolutePath();
  }

  /**
   * Keeps only URLs that open as jars and converts them to local files; the set drops duplicates,
   * and URLs whose conversion throws URISyntaxException or NullPointerException are printed and
   * skipped.
   */
  private static Collection<? extends File> toFiles(URLList filter) {
    Set<File> files = new HashSet<File>(filter.size());
    for (URL url : filter) {
      JarURLConnection connection = null;
      connection = getJarUrlConnection(url);
      if (connection != null) {
        try {
          files.add(Paths.get(url.toURI()).toFile());
        } catch (URISyntaxException e) {
          e.printStackTrace();
        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    }

    return files;
  }

  public static String createClasspathJar(URLList urlSet, String prefix, @Nullable File directory) throws IOException {
    log.info("zipping up " + urlSet.size() + " jars");
    File file = getFile(prefix, directory);

    try (ZipArchiveOutputStream jarout = openOutputStream(file)) {
      // Holds the entry names already written; the first occurrence of a name wins, so classpath
      // order decides which copy of a duplicate class lands in the jar.
      Set<String> files = new HashSet<String>();

      // need to create the manifest
      files.add("META-INF/MANIFEST.MF");
      URLConnection conn;
      // add each URL to the JAR
      for (URL url: urlSet) {
        // URLs that open as jars are copied entry by entry; others are copied as directories when
        // they resolve to one, and anything else is only logged.
        JarURLConnection connection = getJarUrlConnection(url);
        if (connection != null) {
          // copyJar and copyDirectory return a new set rather than changing the one passed in, so
          // the result must be reassigned.
          files = copyJar(jarout, connection, files);
        } else {
          conn = url.openConnection();
          // might be a directory
          try {
            File dir = Paths.get(conn.getURL().toURI()).toFile();
            if (dir.isDirectory()) {
              files = copyDirectory(jarout, conn, files);
            } else {
              log.error("Do not know how to handle classpath URL "+url);
            }
          } catch (URISyntaxException e) {
            log.error("Failed to parse classpath URL "+url+":",e);
          }
        }
      }

      writeManifest(jarout);

      // finish writes the zip's central directory before try-with-resources closes the stream.
      jarout.finish();
      log.info("Done. " + files.size() + " files written to " + file.getAbsolutePath());
    }

    return file.getAbsolutePath();
  }

  private static void writeManifest(ZipArchiveOutputStream jarout) throws IOException {
    Manifest manifest = new Manifest();
    jarout.putArchiveEntry(new JarArchiveEntry("META-INF/MANIFEST.MF"));
    manifest.write(jarout);
    jarout.closeArchiveEntry();
  }

  /**
   * createTempFile creates the file and inserts generated characters between the prefix and .jar,
   * so repeated calls get distinct files.
   */
  private static File getFile(String prefix, File directory) throws IOException {
    File file;
    if (directory == null) {
        file = File.createTempFile(prefix,".jar");
    } else {
        file = File.createTempFile(prefix,".jar", directory);
    }
    return file;
  }

  public static String jarClasses(URLList urlSet, String prefix, @Nullable File directory) throws IOException {
    // Keeps only URLs that do not open as jars, which are the directories and unhandled URLs, and
    // packs them through createClasspathJar.
    URLList classOnlySet = urlSet.filter(Filters.invert(JAR_ONLY_FILTER));
    return createClasspathJar(classOnlySet, prefix, directory);
  }

  protected static ZipArchiveOutputStream openOutputStream(File file) throws IOException {
    ZipArchiveOutputStream jarout = new ZipArchiveOutputStream(file);
    // Names are written with Unicode extra fields and UTF-8 fallback; with Zip64 disabled, an
    // archive needing Zip64 fails instead of being written.
    jarout.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);
    jarout.setFallbackToUTF8(true);
    jarout.setUseZip64(Zip64Mode.Never);
    log.debug("Opened "+file.getPath()+" for writing");

      jarout.setEncoding("UTF-8");

    return jarout;
  }

  protected static Set<String> copyDirectory(ZipArchiveOutputStream jarout, URLConnection url, Set<String> origFiles) throws IOException {
    File directory = FileUtils.toFile(url.getURL());
    String canonicalDirPath = directory.getCanonicalPath();

    Set<String> files = new HashSet<String>(origFiles);

    // Walks files and subdirectories recursively, including the root directory itself.
    Iterator<File> fileIterator = FileUtils.iterateFilesAndDirs(directory,
            TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);

    while (fileIterator.hasNext()) {
      File f = fileIterator.next();
      // The root's canonical path is no longer than itself, so only the root is skipped here.
      if (f.getCanonicalPath().length() <= canonicalDirPath.length()) {
        // skip the directory itself
        continue;
      }

      // want path relative to dir
      String filename = f.getCanonicalPath().substring(canonicalDirPath.length()+1); // +1 for /
      // skip duplicates and signature files
      if (filename.isEmpty() || files.contains(filename) || !noSignaturesFileFilter.accept(filename)) {
        continue;
      }

      log.trace("Writing " + filename);
      try {
        // Subdirectories become entries too, but only regular files have their contents copied.
        ArchiveEntry entry = jarout.createArchiveEntry(f, filename);
        jarout.putArchiveEntry(entry);
        if (!f.isDirectory()) {
          FileUtils.copyFile(f, jarout);
        }
        jarout.closeArchiveEntry();
        files.add(filename);
      } catch (ZipException ze) {
        // A duplicate-entry ZipException is logged and the walk continues; other ZipExceptions are
        // logged too, while other IOExceptions propagate to the caller.
        if (ze.getMessage().startsWith("duplicate entry")) {
          log.info("ignoring duplicate file entry " + filename);
        } else {
          log.error("Error while writing " + filename + "; attempting to continue: ", ze);
        }
      }
    }

    return files;
  }

  protected static Set<String> copyJar(ZipArchiveOutputStream jarout, JarURLConnection connection, Set<String> origFiles) throws IOException {
    // Copies the incoming names so the caller's set is unchanged; the returned set also holds
    // every name written from this jar.
    Set<String> files = new HashSet<String>(origFiles);

    JarFile jarFile = connection.getJarFile();
    Enumeration<JarEntry> entries = jarFile.entries();
    while (entries.hasMoreElements()) {
      JarEntry e = entries.nextElement();
      // Skips names already written from earlier URLs and signature files.
      if (!files.contains(e.getName()) && noSignaturesFileFilter.accept(e.getName())) {
        log.trace("Writing " + e.getName());
        // Builds the output entry from the source entry's metadata.
        JarArchiveEntry ae = new JarArchiveEntry(e);

        try {
          jarout.putArchiveEntry(ae);
          if (!e.isDirectory()) {
            try (InputStream is = new BufferedInputStream(jarFile.getInputStream(e))) {
              IOUtils.copy(is, jarout);
            }
          }
          jarout.closeArchiveEntry();
          files.add(e.getName());
        } catch (ZipException ze) {
          if (ze.getMessage().startsWith("duplicate entry")) {
            log.debug("ignoring duplicate jar entry " + e.getName());
          } else {
            log.error("Error while writing " + e.getName() + "; attempting to continue: ", ze);
          }
        }
      }
    }

    return files;
  }

  /**
   * Returns null rather than throwing when the URL cannot be opened as a jar.
   */
  protected static JarURLConnection getJarUrlConnection(URL url) {
    URLConnection connection;
    try {
      connection = url.openConnection();
    } catch (IOException e) {
      return null;
    }

    if (connection instanceof JarURLConnection) {
      return (JarURLConnection) connection;
    } else if (url.getProtocol().equals("file")) {
      try {
        // Example: file:/x/lib.jar becomes jar:file:/x/lib.jar!/; getJarFile then opens the file,
        // so a directory or non-zip file throws IOException and yields null.
        URL jarUrl = new URL("jar", "", url.toExternalForm()+"!/");
        JarURLConnection juc = (JarURLConnection) jarUrl.openConnection();
        JarFile jarFile = juc.getJarFile();  // trigger the IOException
        return juc;
      } catch (IOException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  public static final JarOnlyFilter JAR_ONLY_FILTER = new JarOnlyFilter();

  public static class JarOnlyFilter implements Filter {
    /**
     * A name counts as a jar only if it parses as a URL that getJarUrlConnection can open; any
     * exception means false, and each call opens the jar again.
     */
    public boolean accept(String name) {
      try {
        URL url = new URL(name);
        return getJarUrlConnection(url) != null;
      } catch (Exception e) {
        log.debug("Caught an exception while turning '" + name + "' into a URL. Assuming this isn't a jar. " + e.getMessage());
        return false;
      }
    }
  }

  /**
   * Adapts Plexus logging to SLF4J so DefaultShader messages reach the application log; super gets
   * threshold 0 and the class name, while output always goes to the DefaultShader logger.
   */
  private static class Slf4jLogger extends AbstractLogger {
    Logger logger = LoggerFactory.getLogger(DefaultShader.class);
    public Slf4jLogger(Class clz) {
      super(0, clz.getName());
    }

    @Override
    public void debug(String message, Throwable throwable) {
      if (throwable != null) {
        logger.debug(message, throwable);
      } else {
        logger.debug(message);
      }
    }

    @Override
    public void info(String message, Throwable throwable) {
      if (throwable != null) {
        logger.info(message, throwable);
      } else {
        logger.info(message);
      }
    }

    @Override
    public void warn(String message, Throwable throwable) {
      if (throwable != null) {
        logger.warn(message, throwable);
      } else {
        logger.warn(message);
      }
    }

    @Override
    public void error(String message, Throwable throwable) {
      if (throwable != null) {
        logger.error(message, throwable);
      } else {
        logger.error(message);
      }
    }

    /**
     * Plexus fatal errors are logged at SLF4J error level.
     */
    @Override
    public void fatalError(String message, Throwable throwable) {
       error(message, throwable);
    }

    @Override
    public org.codehaus.plexus.logging.Logger getChildLogger(String name) {
      return this;
    }
  }

}
