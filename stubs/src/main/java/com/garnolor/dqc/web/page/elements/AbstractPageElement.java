// Stand-in for the host platform's page element base: HTML attributes, CSS classes and a local style.
package com.garnolor.dqc.web.page.elements;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPageElement implements IRenderable {
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final Set<String> cssClasses = new LinkedHashSet<String>();
    private String localCssStyle;

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void addCssClass(String cssClass) {
        cssClasses.add(cssClass);
    }

    public void setLocalCssStyle(String style) {
        this.localCssStyle = style;
    }

    /** Writes {@code <tag ...>} with the attributes, classes and style. */
    protected void openTag(StringBuilder html, String tag) {
        html.append('<').append(tag);
        appendAttributes(html);
        html.append('>');
    }

    /** Writes the attributes, classes and style (each with a leading space). */
    protected void appendAttributes(StringBuilder html) {
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            appendAttribute(html, a.getKey(), a.getValue());
        }
        if (!cssClasses.isEmpty()) {
            appendAttribute(html, "class", String.join(" ", cssClasses));
        }
        if (localCssStyle != null && !attributes.containsKey("style")) {
            appendAttribute(html, "style", localCssStyle);
        }
    }

    protected static void appendAttribute(StringBuilder html, String name, String value) {
        if (value != null) {
            html.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    /** HTML-escapes text; null gives an empty string. */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
