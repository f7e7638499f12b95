/*
 * Renders a console page listing each receiver the mapper engine reports, with the services
 * registered at it. doGet builds one outer section. Inside it, each receiver gets a nested section
 * headed by its console info, holding a two-column table of service name and receiver-side service
 * info. doPost renders the same content.
 */
package com.garnolor.adt.pme.webconsole;

import com.garnolor.adt.internal.pme.engine.ServiceMapperEngine;
import com.garnolor.adt.pme.core.receivers.IPmeReceiver;
import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.IPageHandler;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;

import java.io.IOException;

/**
 * Page listing receivers and the services registered at them.
 */
public class ReceiversPage implements IPageHandler {
    /**
     * Mapper engine.
     */
    private final ServiceMapperEngine engine;

    /**
     * Constructor.
     * @param engine mapper engine
     */
    public ReceiversPage(final ServiceMapperEngine engine) {
        this.engine = engine;
    }

    @Override
    public void doGet(final IWebRequest request, final Container container, final IMessageResources res)
        throws IOException {
        IPmeReceiver[] receivers = this.engine.getReceivers();

        Section section = container.addSection("Receivers.",
                                               new Paragraph("List of receivers."));
        for (IPmeReceiver receiver: receivers) {
            // Each receiver gets its own nested section, so its services stay grouped under its
            // console info rather than merged into one table.
            Section receiverSection = section.getContainer().addSection("Receiver",
                                                                      new Paragraph(receiver.getConsoleInfo()));
            Table t = receiverSection.getContainer().addTable();

            // The header is added before any row, so a receiver with no registered services still
            // shows a table holding only the header.
            Table.TableHeader h = t.addTableHeader();
            h.addCell("Service name");
            h.addCell("Service info");

            for (IPmeReceiver.RegisteredServiceInfo receiverInfo: receiver.getServicesInfo()) {
                Table.TableRow r = t.addTableRow();
                r.addCell(receiverInfo.getServiceName());
                r.addCell(receiverInfo.getReceiverServiceInfo());
            }
        }
    }

    @Override
    public void doPost(final IWebRequest request, final String actionId, final Container container,
                       final IMessageResources res) throws IOException {
        // The action id is ignored and the page is re-rendered as for a GET.
        this.doGet(request, container, res);
    }
}
