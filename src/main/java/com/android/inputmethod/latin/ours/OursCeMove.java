package com.android.inputmethod.latin.ours;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Moves the personal files from the device-protected data dir to the
 * credential-encrypted one. Dictionaries that rebuild themselves are deleted
 * instead of moved; other files stay where they are. A marker file, written
 * last, makes the move run only once.
 */
public final class OursCeMove {
	private OursCeMove() {
		/* not built */
	}

	public static final String MARKER = ".ours_fixce_v1";

	/** Suffix of a copy that is not complete yet. */
	static final String PART = ".oursmig";

	static final String FILES = "files";
	static final String NO_BACKUP = "no_backup";
	static final String CACHE = "cache";

	/** Name starts of the dictionaries that rebuild themselves. */
	static final String[] REBUILT = {
			"UserWordHistory.",
			"UserHistoryDictionary.",
			"contacts.",
			"userunigram.",
	};

	/** Name starts of the personal files that are moved. */
	static final String[] PERSONAL = {
			"mywords",
			"history-",
			"listshares-",
			"nextword-",
			"casing.txt",
			"capsdials.txt",
			"emojidial.txt",
			"emoji-learned-",
			"localenames-",
			"touch_offsets",
			"ab-tests",
	};

	public static boolean isPersonal(String name) {
		for (final String p : PERSONAL) {
			// A prefix match, so both mywords.txt and mywords-old count as personal.
			if (name.startsWith(p)) {
				return true;
			}
		}
		return false;
	}

	/** A dictionary file that rebuilds itself, and so is deleted rather than moved. */
	public static boolean isRebuilt(String name) {
		// Only .dict files count. For example contacts.en.dict is rebuilt, while contacts.en is
		// not.
		if (!name.endsWith(".dict")) {
			return false;
		}
		for (final String p : REBUILT) {
			if (name.startsWith(p)) {
				return true;
			}
		}
		return false;
	}

	public static final class Result {
		/** The marker exists - nothing happened. */
		public boolean already;
		public int moved;
		public int deleted;
		/** Not personal and not rebuildable - stays in device-protected storage. */
		public int kept;
		public boolean ok = true;
		public String error;

		@Override
		public String toString() {
			// Either "already moved" alone, or the counts with an optional failure in front, e.g.
			// "FAILED (x), moved 2, deleted 1, kept in DE 0".
			return already ? "already moved"
					: (ok ? ""
							: ("FAILED (" + error + "), "))
							+ "moved " + moved
							+ ", deleted " + deleted + ", kept in DE " + kept;
		}
	}

	public static Result run(File de, File ce, Prefs prefs) {
		final Result r = new Result();
		final File marker = new File(new File(ce, FILES), MARKER);
		if (marker.exists()) {
			r.already = true;
			return r;
		}
		try {
			// If both were one folder, moveFile would find each target already there and delete
			// the only copy.
			if (de.getCanonicalPath().equals(ce.getCanonicalPath())) {
				throw new IOException("DE and CE are the same folder");
			}
			final File ceFiles = new File(ce, FILES);
			mkdirs(ceFiles);
			// Partial copies and a partial marker left by an interrupted run are removed before
			// anything is copied.
			dropParts(ce);

			final File deFiles = new File(de, FILES);
			for (final String n : list(deFiles)) {
				final File from = new File(deFiles, n);
				// Checked before isPersonal, so a name matching both lists is deleted.
				if (isRebuilt(n)) {
					deleteTree(from);
					r.deleted++;
				} else if (isPersonal(n)) {
					// A personal temporary file such as history-en.tmp is deleted, not moved.
					if (n.endsWith(".tmp")) {
						deleteTree(from);
						r.deleted++;
					} else {
						moveFile(from, new File(ceFiles, n), r);
					}
				} else {
					r.kept++;
				}
			}
			moveTree(new File(de, NO_BACKUP), new File(ce, NO_BACKUP), r);
			moveTree(new File(de, CACHE), new File(ce, CACHE), r);

			// Runs after the files. A failure here leaves no marker, so the next run moves
			// whatever is still in DE.
			if (prefs != null && !prefs.moveKeys()) {
				throw new IOException("personal prefs keys not moved");
			}
			if (prefs != null && !prefs.moveFiles()) {
				throw new IOException("personal prefs files not moved");
			}

			// Written under a part name, synced and then renamed, so a crash never leaves a marker
			// without the move done.
			final File part = new File(ceFiles, MARKER + PART);
			try (final FileOutputStream out = new FileOutputStream(part)) {
				out.write('1');
				out.getFD().sync();
			}
			if (!part.renameTo(marker)) {
				throw new IOException("marker not written");
			}
		} catch (final IOException | RuntimeException e) {
			r.ok = false;
			r.error = String.valueOf(e.getMessage());
		}
		return r;
	}

	private static String[] list(File dir) {
		final String[] names = dir.list();
		return names == null ? new String[0] : names;
	}

	private static void mkdirs(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir.getName());
		}
	}

	/** Deletes the incomplete copies an interrupted earlier run left in CE storage. */
	private static void dropParts(File ceDir) throws IOException {
		for (final String sub : new String[] {
				FILES, NO_BACKUP, CACHE }) {
			dropPartsIn(new File(ceDir, sub));
		}
	}

	private static void dropPartsIn(File d) throws IOException {
		for (final String n : list(d)) {
			final File f = new File(d, n);
			if (f.isDirectory()) {
				dropPartsIn(f);
			} else if (n.endsWith(PART) && !f.delete()) {
				throw new IOException("cannot delete a part " + n);
			}
		}
	}

	/** A file that is ALREADY in CE wins; the DE copy is deleted, not overwritten. */
	static void moveFile(File from, File to, Result r) throws IOException {
		if (from.isDirectory()) {
			moveTree(from, to, r);
			return;
		}
		// A file already in CE wins. Its DE copy is deleted without being copied.
		if (!to.exists()) {
			/* Copied under a part name first, keeping the modification time. */
			final File part = new File(to.getPath() + PART);
			final long stamp = from.lastModified();
			try (final InputStream in = new FileInputStream(from);
					final FileOutputStream out = new FileOutputStream(part)) {
				final byte[] buf = new byte[64 * 1024];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				// Synced before the rename, so the final name never points at an unwritten copy.
				out.getFD().sync();
			}
			part.setLastModified(stamp);
			if (!part.renameTo(to)) {
				part.delete();
				throw new IOException("cannot rename " + part.getName());
			}
			r.moved++;
		}
		// The DE copy is deleted only after the CE copy is in place under its final name.
		if (!from.delete()) {
			throw new IOException("cannot delete the DE copy of " + from.getName());
		}
	}

	static void moveTree(File from, File to, Result r) throws IOException {
		if (!from.isDirectory()) {
			return;
		}
		final String[] kids = list(from);
		// An empty source folder creates no target folder.
		if (kids.length > 0) {
			mkdirs(to);
		}
		for (final String n : kids) {
			final File f = new File(from, n);
			if (f.isDirectory()) {
				moveTree(f, new File(to, n), r);
				// The result is ignored, so a folder whose content could not all be moved stays in
				// DE.
				f.delete();
			} else {
				moveFile(f, new File(to, n), r);
			}
		}
	}

	public static void deleteTree(File f) throws IOException {
		if (f.isDirectory()) {
			for (final String n : list(f)) {
				deleteTree(new File(f, n));
			}
		}
		if (f.exists() && !f.delete()) {
			throw new IOException("cannot delete " + f.getName());
		}
	}

	/** Moves the personal preferences along with the files. */
	public interface Prefs {
		boolean moveKeys();

		boolean moveFiles();
	}
}
