// Stand-in for the host platform's div element: a block holding a container.
package com.garnolor.dqc.web.page.elements;

public class Div extends AbstractPageElement {
    private final Container container = new Container();

    public Container getContainer() {
        return container;
    }

    @Override
    public void render(StringBuilder html) {
        openTag(html, "div");
        container.render(html);
        html.append("</div>");
    }
}
