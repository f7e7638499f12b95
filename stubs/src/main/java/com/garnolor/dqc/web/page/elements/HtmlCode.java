// Stand-in for the host platform's raw HTML element: written into the page as given.
package com.garnolor.dqc.web.page.elements;

public class HtmlCode implements IRenderable {
    private final String code;

    public HtmlCode(String code) {
        this.code = code;
    }

    @Override
    public void render(StringBuilder html) {
        if (code != null) {
            html.append(code);
        }
    }
}
