// Stand-in for the host platform's link element.
package com.garnolor.dqc.web.page.elements;

public class Link extends AbstractPageElement {
    private String linkTo;
    private String label;
    private String target;

    public Link() {
    }

    public Link(String linkTo) {
        this.linkTo = linkTo;
    }

    public void setLinkTo(String linkTo) {
        this.linkTo = linkTo;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Target window, e.g. _blank. */
    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public void render(StringBuilder html) {
        html.append("<a");
        appendAttribute(html, "href", linkTo);
        appendAttribute(html, "target", target);
        appendAttributes(html);
        html.append('>').append(escape(label != null ? label : linkTo)).append("</a>");
    }
}
