// Stand-in for the host platform's plain button: does what its onclick attribute says.
package com.garnolor.dqc.web.page.elements;

public class Button extends AbstractPageElement {
    private final String name;
    private final String value;
    private final String label;

    public Button(String name, String value, String label) {
        this.name = name;
        this.value = value;
        this.label = label;
    }

    @Override
    public void render(StringBuilder html) {
        html.append("<button type=\"button\"");
        appendAttribute(html, "name", name);
        appendAttribute(html, "value", value);
        appendAttributes(html);
        html.append('>').append(escape(label)).append("</button>");
    }
}
