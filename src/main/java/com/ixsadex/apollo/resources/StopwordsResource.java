/*
 * Provides the stopwords.txt file name and both directions of the byte-to-list conversion to
 * AbstractSolrResourceResource. Each line becomes one trimmed string and comment lines are
 * dropped, so a round trip through parse and serialize loses comments and surrounding whitespace.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.StopwordsClientResource;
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

@ServiceName("stopwords")
@Path("/stopwords")
public class StopwordsResource
  extends AbstractSolrResourceResource<List<String>> implements StopwordsClientResource {

  @Inject
  public StopwordsResource(
    ClientComponent clientComponent, ServiceInstanceFactory serviceInstanceFactory)
    throws Exception {
    super(clientComponent, serviceInstanceFactory);
  }

  @Override
  protected String getConfig() {
    return "stopwords.txt";
  }

  @Override
  protected List<String> parse(byte[] data) throws Exception {
    List<String> lines = IOUtils.readLines(new ByteArrayInputStream(data), "UTF-8");

    List<String> res = new ArrayList<>(lines.size());

    for (String line : lines) {
      String item = line.trim();
      // Only lines whose trimmed text starts with '#' are skipped. Blank lines are kept as empty
      // strings, unlike in the synonyms parser.
      if (item.startsWith("#")) {
        // comment
        continue;
      }
      res.add(item);
    }

    return res;
  }

  @Override
  protected byte[] serialize(List<String> obj) throws Exception {
    StringBuffer buffer = new StringBuffer();
    for (String item : obj) {
      buffer.append(item);
      buffer.append("\n");
    }
    // Every item, including the last, is followed by a newline and encoded as UTF-8 to match the
    // decoding in parse.
    return buffer.toString().getBytes(Charset.forName("UTF-8"));
  }
}
