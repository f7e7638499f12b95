/*
 * File-system helpers that create and check directories and files, signalling failure with
 * IllegalStateException rather than a return value. They also map identifiers to file-name-safe
 * strings and back. A valid name character is a letter, a digit, or one of space, underscore,
 * plus, minus and dot.
 */
package com.garnolor.adt.tools;

import com.garnolor.dqc.commons.io.FilesystemUtils;

import java.io.File;
import java.io.IOException;

public class EwfFileTools {

	private static final String ALLOWED_EXTRA_ID_CHARS = " _+-.";
	private static final char SAFE_CHAR_REPL = '_';


	/**
	 * Creates the directory if needed, then requires it to be readable, writable and really a
	 * directory.
	 */
	public static void ensureDir(File dir) throws IllegalStateException {
		if (FilesystemUtils.ensureDir(dir)) {
			ensureDirAccessible(dir);
		} else {
			throw new IllegalStateException("Given path cannot be created '" + dir.getAbsolutePath() + "'");
		}
	}

	private static void ensureDirAccessible(File dir) throws IllegalStateException {
		if (!dir.canRead() || !dir.canWrite()) {
			throw new IllegalStateException("Directory cannot be read or writen: '" + dir.getAbsolutePath() + "'");
		}
		if (!dir.isDirectory()) {
			throw new IllegalStateException("Given path does not denote a directory '" + dir.getAbsolutePath() + "'");
		} // else it's ok for sure
	}

	public static void ensureDirExists(File dir) throws IllegalStateException {
		if (!dir.exists()) {
			throw new IllegalStateException("Given directory does not exist '" + dir.getAbsoluteFile().getAbsolutePath() + "'");
		}
		ensureDirAccessible(dir);
	}

	/**
	 * An existing file is only checked for writability. For a missing file, the parent directories
	 * are created first, then the file itself.
	 */
	public static void ensureFile(File file) {
		if (file.exists()) {
			if (!file.canWrite()) {
				throw new IllegalStateException("Cannot write to the file '" + file.getAbsolutePath() + "'");
			}
		} else {
			File parent = file.getAbsoluteFile().getParentFile();
			if (!parent.exists()) {
				ensureDir(parent);
			}
			try {
				// createNewFile returns false when the file appeared in the meantime, which is
				// treated as a failure too.
				if (!file.createNewFile()) {
					throw new IllegalStateException("Cannot create file '" + file.getAbsolutePath() + "'");
				}
			} catch (IOException e) {
				throw new IllegalStateException("Error creating file '" + file.getAbsolutePath() + "' : " + e.getMessage());
			}
		}
	}

    private static boolean isCharValid(char c) {
        return Character.isLetterOrDigit(c) || ALLOWED_EXTRA_ID_CHARS.indexOf(c) >= 0;
    }

	/**
	 * Returns the invalid characters in order, duplicates kept, or null when all are valid; for
	 * example, "a/b?c" gives ['/', '?'].
	 */
	public static char[] validateName(String id) {
		String s = "";
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (!isCharValid(c)) {
				s += c;
			}
		}
		return s.length() > 0 ? s.toCharArray() : null;
	}

    /**
     * Maps ':' to '@' and other invalid characters to '_'; for example, "ns:my/flow" becomes
     * "ns@my_flow".
     */
    public static String toSafeName(String input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == ':') {
                sb.append('@');
            } else if (!isCharValid(c)) {
                sb.append(SAFE_CHAR_REPL);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }



	/**
	 * Strips "runId" from given file name and turns the '@' namespace separator back into ':'.
	 * @param file file named after the workflow
	 * @return workflow name, or null for a null file
	 */
	public static String extractWorkflowName(File file) {
		if (file == null) {
			return null;
		}

		String fileName = file.getName();
		// strip any run id after the last '_'
		int idx = fileName.lastIndexOf("_");
		// idx > 0 keeps names that start with '_' or contain none whole; for example,
		// "ns@my_flow_42" becomes "ns@my_flow", and then "ns:my_flow".
		String extracted = idx > 0 ? fileName.substring(0, idx) : fileName;
		int namespaceSeparatorIdx = extracted.indexOf('@');
		if (namespaceSeparatorIdx > -1) {
			// Only the first '@' is turned back into ':'.
			return extracted.substring(0, namespaceSeparatorIdx) + ':' + extracted.substring(namespaceSeparatorIdx + 1);
		} else {
			return extracted;
		}
	}

}
