// Stand-in for the host platform's page step: one level of a hierarchical console page, with its object and label.
package com.garnolor.dqc.web.page;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;

import java.io.IOException;

public abstract class HierarchicalPageStepBase {

    /** The object this step shows, made from the object of the level above. */
    public abstract Object getObject(Object parentObject);

    /** Breadcrumb label of the element. */
    public abstract String getLabel(Object element, IMessageResources res);

    public abstract void doGet(Object element, IWebRequest request, Container container, IMessageResources res) throws IOException;

    /** By default a post is rendered as a get. */
    public void doPost(Object element, IWebRequest request, String actionId, Container container, IMessageResources res)
            throws IOException {
        doGet(element, request, container, res);
    }
}
