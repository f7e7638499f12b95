// Stand-in for the host platform's model context: the file system and contributed supports a model works with.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.dqc.resources.local.IFileSystem;

public interface IModelContext {

    IFileSystem getFileSystem();

    /** Returns the contributed support registered for the given interface, or null. */
    <T extends IContributedSupport> T getContributedSupport(Class<T> type);
}
