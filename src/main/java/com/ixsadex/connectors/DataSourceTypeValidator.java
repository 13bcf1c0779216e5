package com.ixsadex.connectors;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The data source types of a connector, and the validation of data sources against them. The
 * enabled types (a regular expression over the type names, all by default) are the ones offered;
 * the restricted ones (none by default) run their jobs restricted.
 */
public class DataSourceTypeValidator {

  /**
   * The map keeps registration order. Iterating over it must hold its lock, as getDataSourceTypes
   * does.
   */
  private final Map<String, DataSourceType> types = Collections.synchronizedMap(new LinkedHashMap<String, DataSourceType>());
  private volatile Pattern enabled = null;
  private volatile Pattern restricted = null;

  public void registerDataSourceType(String type, DataSourceType dsType) {
    // Registering a name again replaces its type but keeps the name's original position.
    types.put(type, dsType);
  }

  /**
   * The enabled types, by name.
   */
  public Map<String, DataSourceType> getDataSourceTypes() {
    Map<String, DataSourceType> res = new LinkedHashMap<>();
    synchronized (types) {
      for (Map.Entry<String, DataSourceType> e : types.entrySet()) {
        // matches() needs the whole name to match, so the regex "web" enables "web" but not
        // "web2".
        if (enabled == null || enabled.matcher(e.getKey()).matches()) {
          res.put(e.getKey(), e.getValue());
        }
      }
    }
    return res;
  }

  /**
   * @param regex the enabled type names; null enables all
   */
  public void setEnabledTypes(String regex) {
    enabled = regex != null ? Pattern.compile(regex) : null;
  }

  /**
   * @param regex the restricted type names; null restricts none
   */
  public void setRestrictedTypes(String regex) {
    restricted = regex != null ? Pattern.compile(regex) : null;
  }

  public Set<String> getEnabledTypes() {
    // The TreeSet sorts the names.
    return new TreeSet<>(getDataSourceTypes().keySet());
  }

  public Set<String> getRestrictedTypes() {
    Set<String> res = new TreeSet<>();
    if (restricted != null) {
      // Only enabled types are listed, so a restricted type that is not enabled never appears.
      for (String type : getDataSourceTypes().keySet()) {
        if (restricted.matcher(type).matches()) {
          res.add(type);
        }
      }
    }
    return res;
  }

  /**
   * Checks a data source against its (enabled) type: the type's defaults filled into a copy, a
   * pipeline named, and the type's own rules.
   *
   * @return the copy with the defaults
   * @throws DataSourceValidationException listing every error found
   */
  public DataSource validate(DataSource ds) throws DataSourceValidationException {
    // A null, unknown or disabled type is reported the same way, as not supported.
    DataSourceType type = ds.getType() != null ? getDataSourceTypes().get(ds.getType()) : null;
    if (type == null) {
      throw new DataSourceValidationException("Data source type '" + ds.getType() + "' is not supported.",
          new ValidationError("type", ds.getType(), "value.not.allowed"));
    }
    // The pipeline check below runs on the copy with defaults, so a pipeline given by the type's
    // defaults satisfies it.
    DataSource res = type.cast(new DataSource(ds));
    List<ValidationError> errors = new ArrayList<>();
    if (res.getPipeline() == null || res.getPipeline().isEmpty()) {
      errors.add(new ValidationError("pipeline", res.getPipeline(), "value.required"));
    }
    // Errors are collected rather than thrown one by one, so the exception lists all of them.
    errors.addAll(type.validate(res));
    if (!errors.isEmpty()) {
      throw new DataSourceValidationException("Data source '" + ds.getId() + "' is not valid.", errors);
    }
    return res;
  }
}
