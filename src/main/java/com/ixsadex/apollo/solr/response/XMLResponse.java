/*
 * Wraps a parsed DOM document as a response that callers can query by XPath, that pipeline stages
 * can extend with Solr-style named lists and arrays, and that can be serialized. create parses
 * once, the append methods change the shared document in place, and write and toString run the
 * same identity transform, so sections appended before a write appear in its output.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML answer in Solr's XML response format, held as a DOM document and written in the given
 * charset (UTF-8 by default). Not safe for concurrent changes.
 */
public class XMLResponse implements WriteableResponse, AppendableResponse {

  private final Document document;
  /**
   * Used both as the output encoding of the transform and as the charset in getMediaType, so the
   * two agree.
   */
  private final Charset charset;

  private XMLResponse(Document document, Charset charset) {
    this.document = document;
    this.charset = charset;
  }

  public static XMLResponse create(String xml) throws ParserConfigurationException, SAXException, IOException {
    // The charset only affects output; the input is already a Java string, so parsing does not use
    // it.
    return create(xml, StandardCharsets.UTF_8);
  }

  /**
   * Parses the XML text; DOCTYPE declarations are refused.
   */
  public static XMLResponse create(String xml, Charset charset) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    // With this feature, any input that has a DOCTYPE fails with a SAXParseException, so no
    // entities can be declared.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    builder.setErrorHandler(new DefaultHandler() {
      @Override
      public void fatalError(SAXParseException e) throws SAXException {
        throw e; // reported to the caller only, not printed
      }
    });
    // The text is read as characters, so an encoding named in the XML declaration is not used.
    Document document = builder.parse(new InputSource(new StringReader(xml)));
    return new XMLResponse(document, charset);
  }

  /**
   * Evaluates the XPath expression and gives the text of the first node it selects, e.g.
   * "/response/result/@numFound".
   */
  public Optional<Object> query(String xpath) throws XPathExpressionException {
    Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
    // NODE evaluation gives the first selected node in document order. Its text is an attribute's
    // value, e.g. "3" for numFound="3", or all of an element's descendant text joined.
    return node == null ? Optional.absent() : Optional.<Object>of(node.getTextContent());
  }

  /**
   * Adds &lt;lst name="name"&gt; holding an &lt;arr&gt; of &lt;str&gt; per key.
   */
  @Override
  public void appendMultiMap(String name, MultivaluedMap<String, String> values) {
    // Example: the name params with {q: [*:*]} gives an lst named params holding an arr named q
    // with one str *:*.
    Element lst = named("lst", name);
    for (Map.Entry<String, List<String>> entry : values.entrySet()) {
      lst.appendChild(strings(entry.getKey(), entry.getValue()));
    }
    // Added as the root's last child, after any sections appended earlier.
    document.getDocumentElement().appendChild(lst);
  }

  /**
   * Adds &lt;arr name="name"&gt; of &lt;str&gt;.
   */
  @Override
  public void appendStringList(String name, List<String> values) {
    document.getDocumentElement().appendChild(strings(name, values));
  }

  private Element strings(String name, List<String> values) {
    Element arr = named("arr", name);
    for (String value : values) {
      Element str = document.createElement("str");
      // Stored as text, so characters such as an ampersand are escaped when written.
      str.setTextContent(value);
      arr.appendChild(str);
    }
    return arr;
  }

  private Element named(String tag, String name) {
    Element element = document.createElement(tag);
    element.setAttribute("name", name);
    return element;
  }

  @Override
  public MediaType getMediaType() {
    return MediaType.APPLICATION_XML_TYPE.withCharset(charset.name());
  }

  @Override
  public void write(OutputStream out) throws IOException {
    transform(new StreamResult(out));
  }

  private void transform(Result result) throws IOException {
    try {
      // A transformer made without a stylesheet copies the DOM to the result unchanged.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, charset.name());
      transformer.transform(new DOMSource(document), result);
    } catch (TransformerException e) {
      throw new IOException("Could not write XML response", e);
    }
  }

  @Override
  public String toString() {
    StringWriter writer = new StringWriter();
    try {
      // Written as characters, so the XML declaration names charset while the string itself is not
      // encoded in it.
      transform(new StreamResult(writer));
    } catch (IOException e) {
      // toString cannot throw checked exceptions, so the failure is rethrown unchecked.
      throw new IllegalStateException(e);
    }
    return writer.toString();
  }
}
