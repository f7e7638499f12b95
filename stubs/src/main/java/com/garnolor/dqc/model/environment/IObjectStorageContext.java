// Stand-in for the host platform's object storage context handed to plan runs (no members are used here).
package com.garnolor.dqc.model.environment;

public interface IObjectStorageContext {
}
