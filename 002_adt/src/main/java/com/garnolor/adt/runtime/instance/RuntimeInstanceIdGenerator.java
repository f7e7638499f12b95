package com.garnolor.adt.runtime.instance;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Id generator that keeps the last given id in a file, so ids keep increasing across restarts.
 * Ids are decimal numbers starting at 1.
 */
public class RuntimeInstanceIdGenerator implements IIdGenerator {

	private final File counterFile;
	private long lastId = -1;

	public RuntimeInstanceIdGenerator(File counterFile) {
		this.counterFile = counterFile;
	}

	@Override
	public synchronized String getNextId() {
		try {
			if (lastId < 0) {
				lastId = 0;
				if (counterFile.exists()) {
					String text = new String(Files.readAllBytes(counterFile.toPath()), StandardCharsets.UTF_8).trim();
					if (!text.isEmpty()) {
						lastId = Long.parseLong(text);
					}
				}
			}
			lastId++;
			Files.write(counterFile.toPath(), Long.toString(lastId).getBytes(StandardCharsets.UTF_8));
			return Long.toString(lastId);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write id counter file " + counterFile.getAbsolutePath(), e);
		}
	}
}
