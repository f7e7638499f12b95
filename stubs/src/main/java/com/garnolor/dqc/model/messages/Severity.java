// Stand-in for the host platform's message severity.
package com.garnolor.dqc.model.messages;

public enum Severity {
    WARNING,
    ERROR
}
