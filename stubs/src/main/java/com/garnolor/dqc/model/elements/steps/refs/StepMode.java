// Stand-in for the host platform's step mode: whether a step runs normally or is bypassed.
package com.garnolor.dqc.model.elements.steps.refs;

public enum StepMode {
    NORMAL,
    BYPASS
}
