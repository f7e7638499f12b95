// Stand-in for the host platform's console page: fills the page container for a GET or a form POST.
package com.garnolor.dqc.web.page;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;

import java.io.IOException;

public interface IPageHandler {

    void doGet(IWebRequest request, Container container, IMessageResources res) throws IOException;

    /** {@code actionId} names the submit button that was pressed, or is null. */
    void doPost(IWebRequest request, String actionId, Container container, IMessageResources res) throws IOException;
}
