/*
 * Base class for aggregation functions that read values from an incoming event or from the result
 * being built, and write into one of the two. The constructor parses the spec's target and source
 * field names and strips the "event:" or "result:" prefixes into the fromEvent and toEvent flags.
 * Those flags then decide whether getValues, getFirstFieldValue, setField, addField and
 * removeField use the event or the result. Subclasses supply processEvent and finishResult, and
 * initializeResult is a hook that does nothing here. The parameter getters read the spec's param
 * map and fall back to a default when an entry is absent or cannot be parsed.
 */
package com.ixsadex.apollo.aggregation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AggregatorFunction {
	protected static final Logger LOG = LoggerFactory.getLogger(AggregatorFunction.class);
	
	protected FunctionSpec spec;
	protected String targetCounterField;
	protected String targetLenField;
	protected String targetStatField;
	//parsed data
	protected String targetField;	
	protected List<String> sourceFields;
	protected AggregationContext context;
	
	private static final String VAL_EVENT ="event:";
	private static final String VAL_RESULT ="result:";
	
	/**
	 * True only when source fields exist and none of them carries the "result:" prefix, so a
	 * single "result:" source switches every read to the result.
	 */
	protected boolean fromEvent;
	/**
	 * True only when the target carries the "event:" prefix; an unprefixed target writes to the
	 * result.
	 */
	protected boolean toEvent;
	
	/**
	 * isAssociative reports this value, and nothing in this class changes it from true.
	 */
	protected boolean associative = true;
	
	public AggregatorFunction(FunctionSpec spec, AggregationContext context) {
		this.spec = spec;
		this.context = context;
		
		// With no target, the first source becomes the target and is written back into the spec
		// itself. For example, sources ["event:price"] give the target "event:price", so
		// targetField is "price" and toEvent is true.
		if (spec.targetField==null && spec.sourceFields!=null && spec.sourceFields.size()>0) {
			spec.targetField = spec.sourceFields.get(0);
		}
		
		if (spec.targetField != null) {
			if (spec.targetField.startsWith(VAL_EVENT)) {
				this.targetField = spec.targetField.substring(VAL_EVENT.length());
				this.toEvent = true;
			} else if (spec.targetField.startsWith(VAL_RESULT)) {
				this.targetField = spec.targetField.substring(VAL_RESULT.length());
				this.toEvent = false;
			} else {			
				this.targetField = spec.targetField;
				this.toEvent = false;
			}
		} else {
			this.targetField = null;
			this.toEvent = false;
		}
		
		// With no source fields, sourceFields stays null and fromEvent stays false.
		if (spec.sourceFields!=null && !spec.sourceFields.isEmpty()) {
			sourceFields = new ArrayList<>();
			this.fromEvent = true; 
			for (String sf : spec.sourceFields) {
				// Any other prefix, or no prefix, counts as an event field; only the prefix is
				// stripped from the name.
				if (sf.startsWith(VAL_RESULT)) {
					this.fromEvent = false;
					sourceFields.add(sf.substring(VAL_RESULT.length()));
				} else if (sf.startsWith(VAL_EVENT)) {
					sourceFields.add(sf.substring(VAL_EVENT.length()));
				} else {
					sourceFields.add(sf);
				}
			}
		}
		
		// The scratch field names join "_", this object's hashCode, the raw target spec with its
		// prefix, and a suffix. An example is "_" + 12345 + "event:price" + "_cnt_". Two functions
		// on the same target therefore get different names whenever their hash codes differ, and a
		// null target embeds "null".
		targetCounterField = "_"+hashCode()+spec.targetField+"_cnt_";
		targetLenField = "_"+hashCode()+spec.targetField+"_len_";
		targetStatField = "_"+hashCode()+spec.targetField+"_stat_";
		
	}
	
	public boolean isAssociative() {
		return this.associative;
	}
	
	/**
	 * process an incoming Tuple event; results are in result.
	 * @param key       the current data result, a tuple or key
	 * @param event     incoming event as tuple
	 * @param result    AggregationResult being created/worked on
	 */
	public abstract boolean processEvent(String key, Aggregatable event,Aggregatable result);
	/**
	 * finish up the result being created
	 * @param key       the current data result, a tuple or key
	 * @param result    AggregationResult being created/worked on
	 */
	public abstract void finishResult(String key, Aggregatable result);
    
    /**
     * prepare a new result based on the next event tuples
     * @param key           the current data result, a tuple or key
     * @param currentTuple  the current tuple
     * @param result    AggregationResult being created/worked on
     */
    public void initializeResult(String key, Map<String,Object> currentTuple,
                                 Aggregatable result) { }
	
	protected Number getNumericParam(String name) {
		return getNumericParam(name,null);
	}
	
	/**
	 * A Number is returned unchanged. Any other value is turned into a string and parsed, so "3"
	 * gives the Double 3.0, while a blank or unparsable value gives defaultValue.
	 */
	protected Number getNumericParam(String name, Number defaultValue) {
		Object o = spec.getParams().get(name);
		if (o==null) return defaultValue;
		if (o instanceof Number) {
			return (Number)o;
		} else {
			String s = String.valueOf(o);
			if (s.trim().isEmpty()) {
				return defaultValue;
			} else {
				try {
					return Double.parseDouble(s);
				} catch (Exception e) {
					return defaultValue;
				}
			}
		}
	}
	
	protected String getStringParam(String name) {
		return getStringParam(name,null);
	}
	
	protected String getStringParam(String name, String defaultValue) {
		Object o = spec.getParams().get(name);
		if (o==null) return defaultValue;
		else {
			return String.valueOf(o);
		}
	}
	
	protected Boolean getBooleanParam(String name) {
		return getBooleanParam(name,null);
	}
		
	/**
	 * Any non-null value whose text is not "true", ignoring case, yields false rather than the
	 * default; for example "yes" gives false.
	 */
	protected Boolean getBooleanParam(String name, Boolean defaultValue) {
		Object o = spec.getParams().get(name);
		if (o==null) return defaultValue;
		else {
			return Boolean.parseBoolean(String.valueOf(o));
		}
	}
	
	
	public FunctionSpec getFunctionType() {
		return spec;
	}
	
	/**
	 * Values that are neither numbers nor parsable text are dropped without notice. For example,
	 * ["2", "x", 3] becomes [2.0, 3].
	 */
	public List<Number> getNumericValues(Aggregatable event, Aggregatable result) {
		List<Object> values = getValues(event,result);
		if (values.isEmpty()) return Collections.emptyList();
		
		List<Number> res = new ArrayList<>();
		for (Object v:values) {
			if (v instanceof Number) {
				res.add((Number)v);
			} else {
				try {
					Double d = Double.parseDouble(String.valueOf(v));
					res.add(d);
				} catch (Exception e){
					//skip
				}
			}
		}
		return res;
	}
	
	public List<String> getStringValues(Aggregatable event, Aggregatable result) {
		List<Object> values = getValues(event,result);
		if (values.isEmpty()) return Collections.emptyList();
		List<String> res = new ArrayList<>();
		for (Object v:values) {
			res.add(String.valueOf(v));
		}
		return res;
	}
	
	public List<Object> getValues(Aggregatable event, Aggregatable result) {
		return getValues(event,result,this.fromEvent);
	}
	
	/**
	 * Values are collected in source-field order, and the explicit fromEvent argument overrides
	 * the flag parsed from the spec.
	 */
	public List<Object> getValues(Aggregatable event, Aggregatable result, boolean fromEvent) {
			List<Object> values = new ArrayList<>();
			for (String fld : sourceFields) {
				getFieldValues(event, result,fld,values,fromEvent);
			}
			return values;	
	}
	
	
	/**
	 * Results are appended to the caller's list. A Collection value is flattened one level into
	 * its elements, and a null source object adds nothing.
	 */
	public void getFieldValues(Aggregatable event, Aggregatable result, String fld, List<Object> values, boolean fromEvent) {
		Aggregatable from = fromEvent? event: result;
		if (from !=null) {
			List<Object> fields = from.getFieldValues(fld);
			if (!fields.isEmpty()) {
				for (Object v:fields) {
					if (v instanceof Collection) {
						for (Object vv:(Collection)v) {
							values.add(vv);
						}
					} else {
						values.add(v);
					}
				}
			}
		}
	}
	
	/**
	 * When reading from the event, a null event yields null; the result branch has no such null
	 * check.
	 */
	public Object getFirstFieldValue(Aggregatable event, Aggregatable result, String fld, boolean fromEvent) {
		if (fromEvent) {
			if (event !=null) {
				return event.getFirstFieldValue(fld);
			} else {
				return null;
			}
		} else {
			return result.getFirstFieldValue(fld);
		}
	}
	
	/**
	 * Writes go to the side chosen by toEvent. When that side is the event and the event is null,
	 * the value is dropped.
	 */
	public void setField(Aggregatable event, Aggregatable result,String fld,  Object value) {		
		if (toEvent) {
			if (event !=null) {
				event.setField(fld,value);
			}
		} else {
			result.setField(fld,value);
		}
	}
	
	public void addField(Aggregatable event, Aggregatable result,String fld,  Object value) {		
		addField(event, result, fld, value, toEvent);
		
	}
	
	/**
	 * The explicit toEvent argument lets a subclass write to the other side than the one the spec
	 * chose.
	 */
	public void addField(Aggregatable event, Aggregatable result,String fld,  Object value, boolean toEvent) {		
		if (toEvent) {
			if (event !=null) {
				event.addField(fld,value);
			}
		} else {
			result.addField(fld,value);
		}
		
	}

	/**
	 * The field is cleared on both the source side and the target side. When both flags point at
	 * the same object, it is removed from that object twice.
	 */
	public void removeField(Aggregatable event, Aggregatable result, String fld) {
		if (this.fromEvent) {
			if (event !=null) {
				event.removeFields(fld);
			}
		} else {
			result.removeFields(fld);
		}
		if (toEvent) {
			if (event !=null) {
				event.removeFields(fld);
			}
		} else {
			result.removeFields(fld);
		}
	}

	/**
	 * Every non-word character becomes an underscore, so "a.b-c" becomes "a_b_c".
	 */
	public String safeVarName(String name) {
		return name.replaceAll("\\W", "_");
	}

    @Override
	public String toString() {
		return spec.toString();
	}

	
}
