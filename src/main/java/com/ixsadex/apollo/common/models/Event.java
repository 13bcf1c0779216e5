package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.util.DateUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single event in the system.  At the core of the system, this represents something an entity has
 * done.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {

  private static final Logger LOG = LoggerFactory.getLogger(Event.class);

  /*
  * Constants used for parameter names
   */
  public static final String DOC_ID = "docId"; //constants used for key names
  public static final String QUERY = "query";
  public static final String FILTER_QUERIES = "filterQueries";
  public static final String WEIGHT = "weight";
  public static final String COUNT = "count";
  public static final String USER_ID = "userId";
  public static final String SESSION_ID = "sessionId";
  public static final String PARAMS = "params";
  public static final String PARAMS_PREFIX = PARAMS + ".";
  public static final String CLICK = "click";
  public static final String RELATED = "related";
  public static final String TITLE = "title";
  public static final String ID = "id";
  public static final String URL = "url";
  public static final String TYPE = "type";
  public static final String TIMESTAMP = "timestamp";
  public static final String EPOCH = "epoch";

  /**
   * A shared parser, used only by getDateTimeFromTimestamp for non-epoch strings.
   */
  private static final DateUtils dateUtils = new DateUtils(true, null, null);

  /**
   * We expect the client to pass in an id.  If it does not, it will be assigned
   * a unique id.
   */
  public final String id;

  /**
   * The timestamp of the event.  If not provided by client, set to current time by this code
   */
  public final String timestamp;

  /**
   * The timestamp in long format.
   */
  public final long epoch;

  /**
   * The type of the event.
   */
  public String type;

  /**
    * This is where the secondary data is stored (besides id and timestamp,
   * the primary data).  The format of the secondary data is always a key-value pair.
   */
  public final Map<String, Object> params;

  public Event(String id, Long epoch, String type, Map<String, Object> params)
      throws RESTError
  {
    this(id, epoch, null, type, params);
  }

  public Event(String id, String timestamp, String type, Map<String, Object> params)
      throws RESTError
  {
    this(id, null, timestamp, type, params);
  }

  /**
   * A null id becomes a random UUID. When epoch is given it always sets this.epoch, and timestamp
   * only supplies the text form. With no epoch, a bad timestamp gives a 400 and a null timestamp
   * means now in UTC.
   */
  @JsonCreator
  public Event(@JsonProperty("id") String id,
               @JsonProperty("epoch") Long epoch,
               @JsonProperty("timestamp")String timestamp,
               @JsonProperty("type") String type,
               @JsonProperty("params")Map<String, Object> params)
      throws RESTError
  {

    if (id == null) {
      id = UUID.randomUUID().toString();
    }
    this.id =id;

    if (epoch != null) {
      this.epoch = epoch;
      if (timestamp == null) {
        // For example, epoch 0 is formatted as the UTC instant 1970-01-01T00:00:00Z.
        this.timestamp = DateUtils.zonedFormat(new DateTime(epoch, DateTimeZone.UTC));
      } else {
        String tmp = null;
        try {
          // This.epoch keeps the given epoch even if this timestamp parses to a different instant.
          // The two fields can then disagree.
          tmp = DateUtils.zonedFormat(getDateTimeFromTimestamp(timestamp));
        } catch (ParseException e) {
          // An unparseable timestamp is not fatal while an epoch exists. The text is rebuilt from
          // the epoch in UTC.
          LOG.warn("Invalid timestamp, using epoch time + UTC", e);
          tmp = DateUtils.zonedFormat(new DateTime(epoch, DateTimeZone.UTC));
        }
        this.timestamp = tmp;
      }
    } else {
      try {
        // A null timestamp returns the current UTC time here, so an event with neither value is
        // stamped now.
        DateTime dt = getDateTimeFromTimestamp(timestamp);
        this.epoch = dt.getMillis();
        this.timestamp = DateUtils.zonedFormat(dt);
      } catch (ParseException e) {
        throw new RESTError(Response.Status.BAD_REQUEST, Errors.JsonParse, e.toString());
      }
    }
    this.type = type;
    if (params != null) {
      // Copied, so later changes to the caller's map do not reach the event.
      this.params = new HashMap<String, Object>(params);
    } else {
      // Immutable, so put() on the params of an event built without params throws
      // UnsupportedOperationException.
      this.params = Collections.emptyMap();
    }
  }


  //create a DateTime object from a timestamp string.  The string may be an Epoch string, or it may be a "zoned" string.
  public static final DateTime getDateTimeFromTimestamp(String timestamp) throws ParseException {
    DateTime result;
    if (timestamp == null) {
      result = DateTime.now(DateTimeZone.UTC);
    } else {
      // Long.MIN_VALUE is the "not an epoch" signal, so that exact value falls through to zoned
      // parsing.
      long epoch = DateUtils.toEpoch(timestamp, false);//timestamp may be epoch format of zoned format, Long.MIN_VALUE if not epoch format
      if (epoch != Long.MIN_VALUE) {
        result = new DateTime(epoch, DateTimeZone.UTC);
      } else {
        result = dateUtils.parse(timestamp);
      }
    }
    return result;
  }
  /**
   * Convenience method allows a client to create an Event based on Objects.  However, it provides no type checking,
   * so use caution.
   * @param id    Unique event id
   * @param type  Event type
   * @param epoch Timestamp in Epoch format
   * @param params Pairs of name, value
   * @return an Event object
   * @throws RESTError
   */
  public static final Event createEvent(String id, String type, long epoch, Object... params) throws RESTError {
    Map<String, Object> map = new HashMap();
    // Values are read as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException, a
    // repeated key keeps its last value, and a null key becomes "null".
    for (int i = 0; i < params.length; i+=2) {
      map.put(String.valueOf(params[i]), params[i+1]);
    }
    // The long is boxed to Long, which picks the epoch constructor.
    return new Event(id, epoch, type, map);
  }

  /**
   * Convenience method allows a client to create an Event based on Objects.  However, it provides no type checking,
   * so use caution.
   * @param id    Unique event id
   * @param type  Event type
   * @param timestamp Timestamp in "zoned" format
   * @param params Pairs of name, value
   * @return an Event object
   * @throws RESTError
   */
  public static final Event createEvent(String id, String type, String timestamp, Object... params) throws RESTError {
    Map<String, Object> map = new HashMap();
    for (int i = 0; i < params.length; i+=2) {
      map.put(String.valueOf(params[i]), params[i+1]);
    }
    // A null timestamp here stamps the event with the current time.
    return new Event(id, timestamp, type, map);
  }


  @Override
  public String toString() {
    // The label reads "Signal", not "Event", and log searches must match it.
    return  "Signal{" +
        "id='" + id + '\'' +
        ", epoch=" + epoch +
        ", timestamp=" + timestamp +
        ", type='" + type + '\'' +
        ", params=" + params +
        '}';
  }
}
