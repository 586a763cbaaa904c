/*
 * Contract for a database-backed library: install opens it, and commitTransaction or
 * rollbackTransaction ends the session, after which the tests check that the database is released.
 */
package app.derby;

import app.core.model.instrument.InstrumentCategory;
import app.core.model.instrument.LibraryType;
import java.util.List;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

/**
 * A library of instruments kept in a database, opened by install and released by commit or rollback.
 */
public interface DataLibrary {
	void install() throws CoreException;

	void commitTransaction();

	void rollbackTransaction();

	int getIdentifier();

	String getFullName();

	InstrumentCategory getCategory();

	LibraryType getInstrumentType();

	Image getIcon();

	int getSortOrder();

	/**
	 * Raw List type: callers check or cast each item, as LibraryTesting.find does.
	 */
	List getAllInstruments();
}
