// Stand-in for the host platform's adapter support of a model context (no members are used here).
package com.garnolor.dqc.model.environment.adapter;

public interface IAdapterSupport {
}
