// Stand-in for the host platform's hierarchical console page: walks the path below the page through its steps and renders the last one.
package com.garnolor.dqc.web.page;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Div;
import com.garnolor.dqc.web.page.elements.Link;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Path elements below the page alternate as the steps say: a collection step takes the next element as
 * an item id (getCollectionObject); any other element names a child step registered in the
 * {@link HierarchicalPageRegistry} below the current step's class. For example
 * {@code wfConfigs/wf1/results/42/} is: first step, item "wf1", child step "results", item "42".
 */
public abstract class AbstractHierarchicalPage implements IPageHandler {
    private HierarchicalPageStepBase firstStep;

    protected void setFirstStep(HierarchicalPageStepBase firstStep) {
        this.firstStep = firstStep;
    }

    /** The object the first step starts from. */
    protected abstract Object getInitialInput();

    @Override
    public void doGet(IWebRequest request, Container container, IMessageResources res) throws IOException {
        handle(request, false, null, container, res);
    }

    @Override
    public void doPost(IWebRequest request, String actionId, Container container, IMessageResources res) throws IOException {
        handle(request, true, actionId, container, res);
    }

    private void handle(IWebRequest request, boolean post, String actionId, Container container, IMessageResources res)
            throws IOException {
        String pathInfo = request.getPathInfo() == null ? "" : request.getPathInfo();
        List<String> elements = new ArrayList<String>();
        for (String e : pathInfo.split("/")) {
            if (e.length() > 0) {
                elements.add(e);
            }
        }

        HierarchicalPageStepBase step = firstStep;
        Object object = step.getObject(getInitialInput());
        Object item = null;
        boolean onItem = false;
        List<String> labels = new ArrayList<String>();
        List<Integer> depths = new ArrayList<Integer>();
        labels.add(step.getLabel(object, res));
        depths.add(0);

        for (int i = 0; i < elements.size(); i++) {
            String e = elements.get(i);
            if (!onItem && step instanceof HierarchicalCollectionPageStepBase) {
                item = ((HierarchicalCollectionPageStepBase) step).getCollectionObject(object, e);
                if (item == null) {
                    notFound(request, container, e);
                    return;
                }
                onItem = true;
                labels.add(step.getLabel(item, res));
            } else {
                HierarchicalPageStepBase child = HierarchicalPageRegistry.getInstance().findStep(step.getClass(), e);
                if (child == null) {
                    notFound(request, container, e);
                    return;
                }
                object = child.getObject(onItem ? item : object);
                step = child;
                item = null;
                onItem = false;
                labels.add(step.getLabel(object, res));
            }
            depths.add(i + 1);
        }

        container.add(breadcrumbs(request, pathInfo, elements, labels, depths));
        if (onItem) {
            HierarchicalCollectionPageStepBase cstep = (HierarchicalCollectionPageStepBase) step;
            if (post) {
                cstep.doPostItem(item, request, actionId, container, res);
            } else {
                cstep.doGetItem(item, request, container, res);
            }
        } else if (post) {
            step.doPost(object, request, actionId, container, res);
        } else {
            step.doGet(object, request, container, res);
        }
    }

    private Div breadcrumbs(IWebRequest request, String pathInfo, List<String> elements, List<String> labels, List<Integer> depths) {
        String path = request.getPath();
        String base = path.endsWith(pathInfo) ? path.substring(0, path.length() - pathInfo.length()) : path;
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        Div div = new Div();
        div.addCssClass("breadcrumbs");
        for (int i = 0; i < labels.size(); i++) {
            if (i > 0) {
                div.getContainer().addText(" > ");
            }
            StringBuilder href = new StringBuilder(base);
            for (int k = 0; k < depths.get(i); k++) {
                href.append(elements.get(k)).append('/');
            }
            Link link = new Link(href.toString());
            link.setLabel(labels.get(i));
            div.getContainer().add(link);
        }
        return div;
    }

    private void notFound(IWebRequest request, Container container, String element) {
        request.setResponseStatus(404, null);
        container.addParagraph("Not found: " + element);
    }
}
