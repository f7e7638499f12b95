// Stand-in for the host platform's element container: an ordered list of page elements.
package com.garnolor.dqc.web.page.elements;

import java.util.ArrayList;
import java.util.List;

public class Container implements IRenderable {
    private final List<IRenderable> elements = new ArrayList<IRenderable>();

    /** Adds the element and returns it. */
    public <T extends IRenderable> T add(T element) {
        elements.add(element);
        return element;
    }

    public Text addText(String text) {
        return add(new Text(text));
    }

    public LineBreak addLineBreak() {
        return add(new LineBreak());
    }

    public Paragraph addParagraph(String text) {
        return add(new Paragraph(text));
    }

    public Table addTable() {
        return add(new Table());
    }

    public Link addLink() {
        return add(new Link());
    }

    /** Adds a section with the title; {@code description} (may be null) is shown under the title. */
    public Section addSection(String title, IRenderable description) {
        Section s = new Section(title);
        if (description != null) {
            s.getContainer().add(description);
        }
        return add(s);
    }

    /** Removes all elements. */
    void clear() {
        elements.clear();
    }

    @Override
    public void render(StringBuilder html) {
        for (IRenderable e : elements) {
            e.render(html);
        }
    }
}
