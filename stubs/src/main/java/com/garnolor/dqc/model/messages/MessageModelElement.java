// Stand-in for the host platform's simple message element: a model element known only by its id.
package com.garnolor.dqc.model.messages;

public class MessageModelElement implements INamedElement {

    private final String id;

    public MessageModelElement(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return id;
    }
}
