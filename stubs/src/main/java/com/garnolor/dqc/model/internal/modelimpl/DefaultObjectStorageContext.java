// Stand-in for the host platform's default object storage context (no members are used here).
package com.garnolor.dqc.model.internal.modelimpl;

import com.garnolor.dqc.model.environment.IObjectStorageContext;

public class DefaultObjectStorageContext implements IObjectStorageContext {
}
