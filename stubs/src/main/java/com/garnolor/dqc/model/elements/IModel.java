// Stand-in for the host platform's plan model: a loaded data-processing plan that can validate itself.
package com.garnolor.dqc.model.elements;

import com.garnolor.dqc.model.messages.ModelMessages;

public interface IModel {

    /** Validates the plan and returns the messages found. */
    ModelMessages validate();
}
