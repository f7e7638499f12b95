// Stand-in for the host platform's named model element: what a validation message is about.
package com.garnolor.dqc.model.messages;

public interface INamedElement {

    String getId();

    String getDisplayName();
}
