package com.garnolor.adt.runtime.instance;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Id generator that keeps the last given id in a file, so ids keep increasing across restarts.
 * Ids are decimal numbers starting at 1; one generator per counter file (calls are synchronized).
 */
public class RuntimeInstanceIdGenerator implements IIdGenerator {

	private final File counterFile;
	/**
	 * -1 means the counter file is not read yet; it is read only until one read succeeds.
	 */
	private long lastId = -1;

	public RuntimeInstanceIdGenerator(File counterFile) {
		this.counterFile = counterFile;
	}

	@Override
	public synchronized String getNextId() {
		try {
			if (lastId < 0) {
				String text = counterFile.exists() ? new String(Files.readAllBytes(counterFile.toPath()), StandardCharsets.UTF_8).trim() : "";
				// A missing or blank file starts at 0, so the first id is 1. Text that is not a
				// number throws before lastId is set, so every later call rereads and fails again.
				lastId = text.isEmpty() ? 0 : Long.parseLong(text);
			}
			lastId++;
			// written beside and moved over the counter, so a crash never leaves it half written
			File tmp = new File(counterFile.getPath() + ".tmp");
			Files.write(tmp.toPath(), Long.toString(lastId).getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), counterFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return Long.toString(lastId);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write id counter file " + counterFile.getAbsolutePath(), e);
		}
	}
}
