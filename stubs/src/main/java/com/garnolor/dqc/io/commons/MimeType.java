// Stand-in for the host platform's MIME type: a parsed Content-Type value (type/subtype; name=value parameters).
package com.garnolor.dqc.io.commons;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class MimeType {
    private final String type;
    private final String subtype;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    /** Parses a Content-Type header value such as {@code application/soap+xml; charset=utf-8; action="x"}. */
    public MimeType(String contentType) {
        String[] parts = contentType.split(";");
        String full = parts[0].trim().toLowerCase(Locale.ROOT);
        int slash = full.indexOf('/');
        type = slash < 0 ? full : full.substring(0, slash);
        subtype = slash < 0 ? "" : full.substring(slash + 1);
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            int eq = p.indexOf('=');
            if (eq > 0) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                params.put(p.substring(0, eq).trim().toLowerCase(Locale.ROOT), value);
            }
        }
    }

    /** @return the parameter value (name case-insensitive), or null */
    public String getParam(String name) {
        return params.get(name.toLowerCase(Locale.ROOT));
    }

    /** @return true when type and subtype match, ignoring case */
    public boolean isOfType(String type, String subtype) {
        return this.type.equalsIgnoreCase(type) && this.subtype.equalsIgnoreCase(subtype);
    }

    @Override
    public String toString() {
        return type + "/" + subtype + (params.isEmpty() ? "" : "; " + params);
    }
}
