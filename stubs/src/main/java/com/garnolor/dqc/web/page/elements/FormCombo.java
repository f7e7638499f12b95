// Stand-in for the host platform's combo box of the console form.
package com.garnolor.dqc.web.page.elements;

import java.util.ArrayList;
import java.util.List;

public class FormCombo extends AbstractPageElement {
    private final String name;
    private final List<String[]> items = new ArrayList<String[]>();
    private int selected = -1;

    public FormCombo(String name) {
        this.name = name;
    }

    public void addComboItem(String value, String label) {
        items.add(new String[] {value, label});
    }

    /** Selects the item at the index (in order of adding). */
    public void setSelected(int index) {
        this.selected = index;
    }

    @Override
    public void render(StringBuilder html) {
        html.append("<select");
        appendAttribute(html, "name", name);
        appendAttributes(html);
        html.append('>');
        for (int i = 0; i < items.size(); i++) {
            html.append("<option");
            appendAttribute(html, "value", items.get(i)[0]);
            if (i == selected) {
                html.append(" selected=\"selected\"");
            }
            html.append('>').append(escape(items.get(i)[1])).append("</option>");
        }
        html.append("</select>");
    }
}
