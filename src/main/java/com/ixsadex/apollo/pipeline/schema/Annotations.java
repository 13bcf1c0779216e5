package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Annotations {
	/**
	 * Use this annotation, with any properties needed to match the constraints of the validators, for all properties
	 * of type 'object' including all complex objects.
	 */
	@Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface MapProperty {
		/**
		 * A value of -1 means no limit is given for the count of properties.
		 */
		public int minProperties() default -1;
		public int maxProperties() default -1;
    }

	/**
	 * Use this annotation for all Enum fields;
	 */
	@Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface EnumProperty {}

	/**
	 * Use this annotation, with any properties needed to match the constraints of the validators, for all lists of
	 * properties of types object or simple or any combination thereof.
	 */
	@Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ArrayProperty {
		/**
		 * A value of -1 means no limit is given for the count of items.
		 */
		public int minItems() default -1;
		public int maxItems() default -1;
    }

	/**
	 * Use this annotation, with any properties needed to match the constraints of the validators, for all boolean
	 * properties.
	 */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface BooleanProperty {
    	public boolean defaultValue() default false;
    }

	/**
	 * Use this annotation, with any properties needed to match the constraints of the validators, for all number/double/
	 * float properties.
	 */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface NumberProperty {
    	public double[] allowedValues() default {};
    	/**
    	 * Double.MIN_VALUE is the smallest positive double, not the most negative one, so the
    	 * default lower bound sits just above zero.
    	 */
    	public double minimum() default Double.MIN_VALUE;
    	public boolean exclusiveMinimum() default false;
    	public double maximum() default Double.MAX_VALUE;
    	public boolean exclusiveMaximum() default false;
    	/**
    	 * A multipleOf of 0 means no step constraint.
    	 */
    	public double multipleOf() default 0;
    }

	/**
	 * Use this annotation, with any properties needed to match the constraints of the validators, for all integer /
	 * long properties.
	 */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface IntegerProperty {
    	public long[] allowedValues() default {};
    	/**
    	 * Defaults span the whole long range, so an unset bound does not restrict the value.
    	 */
    	public long minimum() default Long.MIN_VALUE;
    	public boolean exclusiveMinimum() default false;
    	public long maximum() default Long.MAX_VALUE;
    	public boolean exclusiveMaximum() default false;
    	public long multipleOf() default 0;
    }

	/**
	 * Use this annotation, with any properties needed to match the constraints of the validators, for all string
	 * properties.
	 */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface StringProperty {
    	public String[] allowedValues() default {};
    	public String format() default "";
    	/**
    	 * A length of -1 means no limit; empty strings for format, pattern and default mean none
    	 * is set.
    	 */
    	public int minLength() default -1;
    	public int maxLength() default -1;
    	public String pattern() default "";
    	public String defaultValue() default "";
    }

    /**
     * Use this annotation, with any properties needed to match the constraints of the validators, for all complex
     * object fields.
     */
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    public @interface SchemaProperty {
        public String name() default "";
        // title is the only element without a default, so every use must supply it.
        public String title();
        public String description() default "";
		public String defaultValue() default "";
		public String group() default "";
        public boolean required() default false;
        public String[] hints() default {};
    }

    /**
     * Use this annotation for to identify the group of properties at the top-level.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SchemaPropertyGroup {
    	public String label();
    	/**
    	 * Names of the properties shown under this label.
    	 */
    	public String[] properties();
	}

    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface SchemaPropertyGroups {
    	public SchemaPropertyGroup[] value();
    }

    /**
     * Use this annotation for to identify the type being defined and its JSON schema title and description. Only
     * required for top-level types.
     */
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Schema {
        public String type();
        public String title();
        public String description();
    }
}
