package com.ixsadex.apollo.pipeline.query;

import java.util.Collection;

import org.stringtemplate.v4.Interpreter;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.misc.ObjectModelAdaptor;
import org.stringtemplate.v4.misc.STNoSuchPropertyException;

/**
 * Lets templates read request parameters as properties: &lt;request.q&gt; is the value of "q" (a
 * list when it has several). Names that are not parameters fall back to the Request's own members,
 * e.g. &lt;request.httpMethod&gt;.
 */
public class RequestAdaptor extends ObjectModelAdaptor {

  @Override
  public synchronized Object getProperty(Interpreter interp, ST self, Object o, Object property, String propertyName)
      throws STNoSuchPropertyException {
    // Only Request objects may be given to this adaptor.
    Request request = (Request) o;
    // Parameters win over members: a parameter named "httpMethod" hides the Request's own
    // httpMethod.
    if (propertyName != null && request.hasParam(propertyName)) {
      Collection<String> values = request.getParam(propertyName);
      // A single value is unwrapped. An empty collection is returned as a collection.
      return values.size() == 1 ? values.iterator().next() : values;
    }
    return super.getProperty(interp, self, o, property, propertyName);
  }
}
