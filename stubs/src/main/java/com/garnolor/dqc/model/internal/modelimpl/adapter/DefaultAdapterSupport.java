// Stand-in for the host platform's default adapter support (no members are used here).
package com.garnolor.dqc.model.internal.modelimpl.adapter;

import com.garnolor.dqc.model.environment.adapter.IAdapterSupport;

public class DefaultAdapterSupport implements IAdapterSupport {
}
