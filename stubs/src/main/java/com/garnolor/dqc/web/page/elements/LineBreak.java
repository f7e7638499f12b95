// Stand-in for the host platform's line break element.
package com.garnolor.dqc.web.page.elements;

public class LineBreak implements IRenderable {

    @Override
    public void render(StringBuilder html) {
        html.append("<br/>");
    }
}
