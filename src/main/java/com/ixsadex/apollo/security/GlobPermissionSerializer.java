package com.ixsadex.apollo.security;

import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/*
    Static utility class for serializing GlobPermission object(s) to string.
    This class is the inverse of the GlobPermissionDeserializer, allowing the individual permission objects
    (one or many) to be serialized/deserialized.
 */
public final class GlobPermissionSerializer {

    private static final Pattern whitespacePattern = Pattern.compile("\\s+");

    /*
        Returned when there are no permissions to write.
     */
    public static final String EMPTY_LIST_MARKER = "[]";

    /*
        Serialize many permissions to a String
     */
    public static String writeToString(final Collection<GlobPermission> permissionCollection) {
        final StringBuilder sb = new StringBuilder();

        final Iterator<GlobPermission> permissionIterator = permissionCollection.iterator();
        if (permissionIterator.hasNext()) {
            writePermission(permissionIterator.next(), sb);
            while (permissionIterator.hasNext()) {
                // Newline separators are accepted by the deserializer because it splits on any
                // whitespace.
                sb.append("\n");
                writePermission(permissionIterator.next(), sb);
            }
        }

        // Only an empty collection reaches this, since writePermission never appends nothing
        // without throwing.
        if (sb.length() == 0) {
            sb.append(EMPTY_LIST_MARKER);
        }

        return sb.toString();
    }

    /*
         Serialize one permission to a String
      */
    public static String writeToString(final GlobPermission permission) {
        final StringBuilder sb = new StringBuilder();

        writePermission(permission, sb);

        // Never true in practice: writePermission either appends a non-empty string or throws.
        if (sb.length() == 0) {
            sb.append(EMPTY_LIST_MARKER);
        }

        return sb.toString();
    }

    /*
        Writes a single permission to the given builder; used by both writeToString methods.
     */
    private static void writePermission(final GlobPermission permission, final StringBuilder parentStringBuilder) {
        // Methods and path are required because the deserializer rejects strings with fewer than
        // two ':'-separated parts.
        if (permission.getMethods() == null || permission.getMethods().size() == 0) {
            throw new IllegalArgumentException("GlobPermission must define at least one HTTP method");
        }
        if (permission.getPath() == null || permission.getPath().length() == 0) {
            throw new IllegalArgumentException("GlobPermission must define a non-null path");
        }
        final StringBuilder stringBuilder = new StringBuilder();
        Joiner.on(",").appendTo(stringBuilder, permission.getMethods());
        stringBuilder.append(":");
        stringBuilder.append(permission.getPath());
        if (permission.getParams() != null && permission.getParams().size() > 0) {
            stringBuilder.append(":");
            // Each multimap entry is written as its own key=value, e.g. k=v1;k=v2; the
            // deserializer reads this back to the same entries.
            Joiner.on(";").withKeyValueSeparator("=").appendTo(stringBuilder, permission.getParams().entries());
        }

        final String permissionString = stringBuilder.toString();
        final Matcher m = whitespacePattern.matcher(permissionString);
        // Whitespace would split one permission into several on reading, so it is rejected before
        // anything reaches the parent builder.
        if (m.find()) {
            throw new PatternSyntaxException("Serialized permission has whitespace which will break deserialization", stringBuilder.toString(), m.start());
        } else {
            parentStringBuilder.append(permissionString);
        }
    }
}
