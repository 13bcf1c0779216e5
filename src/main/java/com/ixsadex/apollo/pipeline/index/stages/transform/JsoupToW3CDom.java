package com.ixsadex.apollo.pipeline.index.stages.transform;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.TextNode;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Copies a parsed HTML document into a W3C DOM, so XPath can select from it. Elements and
 * attributes are made with namespace-aware (DOM level 2) calls, so their local names are set;
 * attributes whose names XML does not allow are left out.
 */
public class JsoupToW3CDom {

  public Document fromJsoup(org.jsoup.nodes.Document in) {
    Document out;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Needed for the createElementNS and setAttributeNS calls below to make namespace-aware
      // nodes.
      factory.setNamespaceAware(true);
      out = factory.newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
    // children() holds elements only, so text or comments at the top level are not copied.
    for (org.jsoup.nodes.Element root : in.children()) {
      copy(out, out, root);
    }
    return out;
  }

  private void copy(Document doc, Node parent, org.jsoup.nodes.Node node) {
    if (node instanceof org.jsoup.nodes.Element) {
      org.jsoup.nodes.Element source = (org.jsoup.nodes.Element) node;
      Element element;
      try {
        // A null namespace makes a prefixed name such as "fb:like" throw NAMESPACE_ERR too, not
        // just a name XML forbids.
        element = doc.createElementNS(null, source.tagName());
      } catch (DOMException e) {
        // not an XML name: keep its children
        for (org.jsoup.nodes.Node child : source.childNodes()) {
          // The children go to the parent, so the element is unwrapped, not lost with its content.
          copy(doc, parent, child);
        }
        return;
      }
      for (Attribute attribute : source.attributes()) {
        try {
          // A prefixed attribute such as "xml:lang" also throws here, because the namespace is
          // null.
          element.setAttributeNS(null, attribute.getKey(), attribute.getValue());
        } catch (DOMException e) {
          // not an XML name
        }
      }
      parent.appendChild(element);
      for (org.jsoup.nodes.Node child : source.childNodes()) {
        copy(doc, element, child);
      }
    } else if (node instanceof TextNode) {
      parent.appendChild(doc.createTextNode(((TextNode) node).getWholeText()));
    } else if (node instanceof DataNode) {
      // Script and style content is kept as text, so XPath text() still finds it.
      parent.appendChild(doc.createTextNode(((DataNode) node).getWholeData()));
    } else if (node instanceof Comment) {
      // Other node kinds, such as a doctype, are not copied.
      parent.appendChild(doc.createComment(((Comment) node).getData()));
    }
  }
}
