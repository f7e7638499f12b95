// Stand-in for the host platform's hidden field of the console form.
package com.garnolor.dqc.web.page.elements;

public class FormHiddenField extends AbstractPageElement {
    private final String name;
    private final String value;

    public FormHiddenField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void render(StringBuilder html) {
        html.append("<input type=\"hidden\"");
        appendAttribute(html, "name", name);
        appendAttribute(html, "value", value);
        appendAttributes(html);
        html.append("/>");
    }
}
