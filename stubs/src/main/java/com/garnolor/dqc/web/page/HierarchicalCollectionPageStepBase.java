// Stand-in for the host platform's collection page step: a list level whose next path element picks one item.
package com.garnolor.dqc.web.page;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;

import java.io.IOException;

public abstract class HierarchicalCollectionPageStepBase extends HierarchicalPageStepBase {

    /** The item named by a path element (as it stands in the path, escaped), or null when there is none. */
    public abstract Object getCollectionObject(Object parentObject, String id);

    public abstract void doGetItem(Object element, IWebRequest request, Container container, IMessageResources res) throws IOException;

    /** By default a post on an item is rendered as a get. */
    public void doPostItem(Object element, IWebRequest request, String actionId, Container container, IMessageResources res)
            throws IOException {
        doGetItem(element, request, container, res);
    }
}
