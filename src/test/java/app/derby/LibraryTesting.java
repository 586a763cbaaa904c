/*
 * Test helpers: open installs a library on a folder's fretboards subfolder, and find returns the
 * first loaded item of a type whose toString equals a name, or null.
 */
package app.derby;

import java.nio.file.Path;
import org.eclipse.core.runtime.CoreException;

/**
 * Opens libraries on a test's folder and finds their items by name.
 */
final class LibraryTesting {
	private LibraryTesting() {}

	static DerbyInstrumentLibrary open(Path folder) throws CoreException {
		DerbyInstrumentLibrary library = new DerbyInstrumentLibrary(folder.resolve("fretboards"));
		library.install();
		return library;
	}

	@SuppressWarnings("unchecked")
	static <T> T find(DerbyInstrumentLibrary library, Class<T> type, String name) {
		for (Object item : library.getAllInstruments()) {
			// Matching on toString works because Persistable returns its name.
			if (type.isInstance(item) && name.equals(item.toString())) return (T) item;
		}
		return null;
	}
}
