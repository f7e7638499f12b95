// Stand-in for the host platform's paragraph element: escaped text in a paragraph.
package com.garnolor.dqc.web.page.elements;

public class Paragraph extends AbstractPageElement {
    private final String text;

    public Paragraph(String text) {
        this.text = text;
    }

    @Override
    public void render(StringBuilder html) {
        openTag(html, "p");
        html.append(escape(text)).append("</p>");
    }
}
