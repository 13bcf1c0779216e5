/*
 * Turns a mapping rule's source, target and operation into a form that can be tested against field
 * names. A source wrapped in slashes becomes a compiled regular expression; anything else is a
 * literal name. matches decides whether a field is covered by the rule, and getResolvedTarget then
 * gives the target name for that field. compile wraps the constructor, logs any rule it rejects
 * and returns null for it.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompiledFieldMappingRule {
    private static transient Logger log = LoggerFactory.getLogger(CompiledFieldMappingRule.class);

    public final String source;
    public final Pattern sourcePattern;
    public final String target;
    public final boolean regexSource;
    public final FieldMappingRule.Operation op;


    /**
     * Rejects a null or empty source, and a COPY or MOVE with no target; the other operations
     * accept a null target.
     */
    public CompiledFieldMappingRule(String sourceText, String targetText, FieldMappingRule.Operation o) throws Exception {
        if (sourceText == null || sourceText.length() == 0) {
            throw new Exception(("Empty source"));
        }
        // a source wrapped in slashes is treated as a regular expression
        if (sourceText.length() > 2 && sourceText.charAt(0) == '/' && sourceText.charAt(sourceText.length() -1) == '/') {
            // The length check keeps "/" and "//" as literal names instead of empty patterns.
            this.sourcePattern = Pattern.compile(sourceText.substring(1,sourceText.length()-1));
            this.regexSource = true;
            this.source = null;
        } else {
            this.source = sourceText;
            this.regexSource = false;
            this.sourcePattern = null;
        }
        this.target = targetText;
        if ((o == FieldMappingRule.Operation.COPY || o == FieldMappingRule.Operation.MOVE) && target == null) {
            throw new Exception("Empty target and operation is '" + o+"'");
        }
        this.op = o;
    }


    /**
     * A regex source must match the whole name. A literal source compares case-insensitively with
     * the trimmed name, and a null name counts as empty.
     */
    public boolean matches(String name) {
        if (regexSource) {
            Matcher m = sourcePattern.matcher(name);
            return m.matches();
        } else {
            name = (name != null) ? name.trim() : "";
            return source.equalsIgnoreCase(name);
        }
    }

    public String getResolvedTarget(String name) {
        // ADD, SET, DELETE and KEEP use the target as written, and so does a literal source.
        if (FieldMappingRule.Operation.ADD == op || FieldMappingRule.Operation.SET == op ||
                FieldMappingRule.Operation.DELETE == op || FieldMappingRule.Operation.KEEP == op) {
            return target;
        } else if (regexSource && target != null) {
            // Group references are expanded here: source /attr_(.*)/, target meta_$1 and name
            // attr_title give meta_title.
            return sourcePattern.matcher(name).replaceFirst(target);
        } else {
            return target;
        }
    }

    public static CompiledFieldMappingRule compile(FieldMappingRule r) {
        try {
            return new CompiledFieldMappingRule(r.getSource(), r.getTarget(), r.getOperation());
        } catch (Exception e) {
            // Logging instead of throwing means a bad rule yields a null compiled rule and config
            // loading goes on.
            log.warn("Invalid rule, skipping: " + r + ", " + e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "CompiledRule [source=" + source + ", sourcePattern=" + sourcePattern + ", target=" + target
               + ", regexSource=" + regexSource + ", operation=" + op + "]";
    }
}
