package com.garnolor.adt.runtime.state.storage;

import java.io.IOException;

/**
 * Provides access to the deferred workflow storage.
 *
 */
public interface IDeferredWorkflowStorage {

  /**
   * Writes the deferred workflow information, replacing any earlier content.
   */
  void store(DeferredWorkflowModel info) throws IOException;

  void remove() throws IOException;

  DeferredWorkflowModel load() throws IOException;

  String getId();

}
