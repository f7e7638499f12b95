// Stand-in for the host platform's page element: anything that renders itself as HTML into a console page.
package com.garnolor.dqc.web.page.elements;

public interface IRenderable {

    /** Appends the element's HTML; message markers ($#key#$) are left for the console to replace. */
    void render(StringBuilder html);
}
