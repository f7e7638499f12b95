// Stand-in for the host platform's section element: a titled block with an optional text and a container.
package com.garnolor.dqc.web.page.elements;

public class Section extends AbstractPageElement {
    private final Container container = new Container();
    private String title;
    private String text;

    public Section(String title) {
        this.title = title;
        addCssClass("section");
    }

    public Container getContainer() {
        return container;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Text shown under the title, before the container's elements. */
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void render(StringBuilder html) {
        openTag(html, "div");
        if (title != null && title.length() > 0) {
            html.append("<h3>").append(escape(title)).append("</h3>");
        }
        if (text != null) {
            html.append("<p>").append(escape(text)).append("</p>");
        }
        container.render(html);
        html.append("</div>");
    }
}
