// Stand-in for the host platform's styled text element: escaped text in a span that takes classes and style.
package com.garnolor.dqc.web.page.elements;

public class StyledText extends AbstractPageElement {
    private final String text;

    public StyledText(String text) {
        this.text = text;
    }

    @Override
    public void render(StringBuilder html) {
        openTag(html, "span");
        html.append(escape(text)).append("</span>");
    }
}
