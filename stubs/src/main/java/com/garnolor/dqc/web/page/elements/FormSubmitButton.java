// Stand-in for the host platform's submit button: posts the console form, naming the action it stands for.
package com.garnolor.dqc.web.page.elements;

public class FormSubmitButton extends AbstractPageElement {
    /** Form parameter that carries the action id of the button that was pressed. */
    public static final String ACTION_PARAMETER = "wcAction";

    private final String actionId;
    private final String label;

    /** A button without an action id: the page's post gets a null action. */
    public FormSubmitButton(String label) {
        this(null, label);
    }

    public FormSubmitButton(String actionId, String label) {
        this.actionId = actionId;
        this.label = label;
    }

    @Override
    public void render(StringBuilder html) {
        html.append("<button type=\"submit\"");
        if (actionId != null) {
            appendAttribute(html, "name", ACTION_PARAMETER);
            appendAttribute(html, "value", actionId);
        }
        appendAttributes(html);
        html.append('>').append(escape(label)).append("</button>");
    }
}
