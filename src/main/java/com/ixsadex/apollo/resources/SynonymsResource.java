/*
 * Converts synonyms.txt between bytes and Synonym entries, each holding a list of match terms and
 * an optional list of replacement terms, for AbstractSolrResourceResource. Parsing and
 * serialization both work one line per entry. Comments, blank lines and original spacing do not
 * survive a round trip.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.SynonymsClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Path;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

@ServiceName("synonyms")
@Path("/synonyms")
public class SynonymsResource
  extends AbstractSolrResourceResource<List<SynonymsClientResource.Synonym>>
  implements SynonymsClientResource {

  @Inject
  public SynonymsResource(
    ClientComponent clientComponent, ServiceInstanceFactory serviceInstanceFactory)
    throws Exception {
    super(clientComponent, serviceInstanceFactory);
  }

  @Override
  protected String getConfig() {
    return "synonyms.txt";
  }

  @Override
  protected List<Synonym> parse(byte[] data) throws Exception {
    return parseFile(data);
  }

  private static List<Synonym> parseFile(byte[] data) throws Exception {
    List<String> lines = IOUtils.readLines(new ByteArrayInputStream(data), "UTF-8");

    List<Synonym> result = new ArrayList<>(lines.size());
    for (String line : lines) {
      String item = line.trim();
      // Blank lines and lines whose trimmed text starts with '#' are skipped before any splitting.
      if (item.isEmpty() || item.startsWith("#")) {
        // skip empty lines and comments
        continue;
      }
      String s1 = item;
      String s2 = null;
      if (item.contains("=>")) {
        // The line is split at the first "=>" only. For example, "a, b => c" gives match [a, b]
        // and replace [c], while "a,b,c" with no arrow leaves s2 null and gives match [a, b, c].
        String[] a = item.split("=>", 2);
        s1 = a[0];
        s2 = a[1];
      }
      // A line with nothing left of the arrow, such as "=> x", is dropped.
      if (s1 == null || s1.trim().isEmpty()) {
        continue;
      }
      List<String> match = new ArrayList<>();
      for (String s : s1.split(",")) {
        String i = s.trim();
        if (!i.isEmpty()) {
          match.add(i);
        }
      }
      // A line of only commas, such as ",,", yields no terms and is dropped as well.
      if (match.size() == 0) {
        continue;
      }
      List<String> replace = new ArrayList<>();
      if (s2 != null) {
        for (String s : s2.split(",")) {
          String i = s.trim();
          if (!i.isEmpty()) {
            replace.add(i);
          }
        }
      }
      Synonym syn = new Synonym();
      syn.match = match;
      // Replace stays unset when no replacement terms remain, so "a =>" parses the same as "a".
      if (replace != null && replace.size() > 0) {
        syn.replace = replace;
      }
      result.add(syn);
    }

    return result;
  }

  @Override
  protected byte[] serialize(List<Synonym> obj) {
    return toByteArray(obj);
  }

  /**
   * Terms are joined with bare commas. "=>" and the replace list are written only when replace is
   * non-empty, so "a, b => c" comes back as "a,b=>c".
   */
  private static byte[] toByteArray(List<Synonym> obj) {
    StringBuffer buffer = new StringBuffer();
    for (Synonym item : obj) {
      if (item.match != null) {
        buffer.append(StringUtils.join(item.match, ","));
      }
      if (item.replace != null && item.replace.size() > 0) {
        buffer.append("=>");
        buffer.append(StringUtils.join(item.replace, ","));
      }
      buffer.append("\n");
    }
    return buffer.toString().getBytes(Charset.forName("UTF-8"));
  }
}
