/*
 * Probes lock support by creating two marker files in the folder and trying an exclusive lock on
 * each through its own channel; it reports true only if both locks were granted. The files are
 * deleted in every case, and any I/O failure, including a folder path that is really a plain file,
 * counts as no support. A separate system-property check marks runs that should behave as if
 * locking failed.
 */
package com.neckdiagrams.apache.derby;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Checks that a folder's file system lets a program hold locks on two files at once, as Derby needs.
 */
public class FileLockingCheck {
	private final File folder;

	public FileLockingCheck(File folder) { this.folder = folder; }

	public boolean canLockTwoSeparateFiles() {
		Path first = folder.toPath().resolve("lockcheck1.lck");
		Path second = folder.toPath().resolve("lockcheck2.lck");
		try (FileChannel one = FileChannel.open(first, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
				FileChannel two = FileChannel.open(second, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			// tryLock returns null instead of waiting when another program holds the lock; an
			// overlapping lock within this JVM throws OverlappingFileLockException, caught below.
			FileLock lockOne = one.tryLock();
			FileLock lockTwo = two.tryLock();
			boolean locked = lockOne != null && lockTwo != null;
			if (lockOne != null) lockOne.release();
			if (lockTwo != null) lockTwo.release();
			return locked;
		} catch (IOException | OverlappingFileLockException e) {
			return false;
		} finally {
			// try-with-resources closes the channels before this runs, so the files are no longer
			// open when they are deleted; a failed delete is ignored.
			first.toFile().delete();
			second.toFile().delete();
		}
	}

	public static boolean shouldFailForTesting() {
		// Only presence counts: any value, even "false", turns the flag on.
		return System.getProperty(FileLockingCheck.class.getName() + ".failForTesting") != null;
	}
}
