/*
 * Common type for every file operation bean listed in @AvailableImplementations. Each one
 * validates itself as a config element and, through createInstance, turns its settings into an
 * IEwfTaskExecutable for a given execution context.
 */
package com.garnolor.adt.file.operations;

import com.garnolor.adt.core.IEwfTaskExecutable;
import com.garnolor.adt.core.IEwfTaskExecutionContext;
import com.garnolor.dqc.commons.annotations.AvailableImplementations;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;

@AvailableImplementations({EwfCopyFileOperation.class, EwfDeleteFileOperation.class, EwfExistFileOperation.class,
        EwfNotExistFileOperation.class, EwfFileInfoOperation.class,
        EwfMkdirOperation.class, EwfMoveFileOperation.class, EwfUnzipFileOperation.class, EwfZipFileOperation.class})
public interface IEwfFileOperationTask extends IValidatedConfigElement {
    IEwfTaskExecutable createInstance(IEwfTaskExecutionContext ctx);
}
