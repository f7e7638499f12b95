// Stand-in for the host platform's text field of the console form.
package com.garnolor.dqc.web.page.elements;

public class FormTextField extends AbstractPageElement {
    private final String name;
    private final String value;

    public FormTextField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void render(StringBuilder html) {
        html.append("<input type=\"text\"");
        appendAttribute(html, "name", name);
        appendAttribute(html, "value", value);
        appendAttributes(html);
        html.append("/>");
    }
}
