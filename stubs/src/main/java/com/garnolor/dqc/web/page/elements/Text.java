// Stand-in for the host platform's text element: plain text, HTML-escaped.
package com.garnolor.dqc.web.page.elements;

public class Text implements IRenderable {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    @Override
    public void render(StringBuilder html) {
        html.append(AbstractPageElement.escape(text));
    }
}
