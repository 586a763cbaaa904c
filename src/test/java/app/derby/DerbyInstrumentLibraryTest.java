/*
 * Drives DerbyInstrumentLibrary.install against a temporary folder and checks the resulting
 * database and items. The cases are a fresh install with its zero row counts and eight standard
 * categories, reinstalling over an extra Banjo row, an older schema with a narrow STRINGS column,
 * and the failure paths when locking is forced off or impossible. Each test that opens a library
 * ends with a commit or rollback, so the database is released before the temporary folder is
 * removed.
 */
package app.derby;

import static app.derby.LibraryTesting.find;
import static app.derby.LibraryTesting.open;
import static org.junit.jupiter.api.Assertions.*;

import app.core.model.instrument.InstrumentCategory;
import app.core.util.PluginLog;
import app.core.util.db.DatabaseUtil;
import com.neckdiagrams.apache.derby.FileLockingCheck;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening the library: tables, standard categories, old databases and the locked-database path.
 */
class DerbyInstrumentLibraryTest {
	/**
	 * JUnit gives each test a fresh folder, so every install starts without a database.
	 */
	@TempDir
	Path folder;

	@Test
	void installCreatesTablesAndLoadsStandardCategories() throws Exception {
		// Standard output is redirected to a buffer only around install, and restored in finally
		// so a failure cannot leave later output trapped in the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		DerbyInstrumentLibrary library;
		try {
			library = open(folder);
		} finally {
			System.setOut(out);
		}
		// Install must print a zero row count for each of the four tables of a new database; the
		// message supplier shows the whole output on failure.
		for (String table : new String[] { "icon", "category", "fretted", "tuning" }) {
			assertTrue(printed.toString().contains("Rows in " + table + ": 0"), printed::toString);
		}
		// Expected interval table for each standard category name; Map.of takes up to ten pairs,
		// enough for eight.
		Map<String, int[]> strings = Map.of("Guitar", InstrumentCategory.OTHER, "Ukulele", InstrumentCategory.UKULELE,
				"Mandolin", InstrumentCategory.MANDOLIN, "Portuguese", InstrumentCategory.OTHER, "Banjo",
				InstrumentCategory.BANJO, "Bouzouki", InstrumentCategory.BOUZOUKI, "Chapman Stick",
				InstrumentCategory.OTHER, "Bass", InstrumentCategory.OTHER);
		// Eight items means the standard categories alone, with no instruments or tunings.
		assertEquals(8, library.getAllInstruments().size());
		strings.forEach((name, notes) -> {
			InstrumentCategory category = find(library, InstrumentCategory.class, name);
			assertArrayEquals(notes, category.getStrings(), name);
			// The code is 12 for Ukulele and 24 for every other standard category.
			assertEquals(name.equals("Ukulele") ? 12 : 24, category.getCode(), name);
			assertFalse(category.isCustom());
		});
		library.commitTransaction();
	}

	@Test
	void fullNameComesFromMessageBundle() {
		// Needs no install: getFullName is read on a fresh instance.
		assertEquals("Instrument Library", new DerbyInstrumentLibrary(folder).getFullName());
	}

	@Test
	void installDropsDuplicateCategoriesAndAddsNoStandardTwice() throws Exception {
		// The first install creates and fills the database, and the commit releases it for the
		// direct connection below.
		open(folder).commitTransaction();
		// The same subfolder name that LibraryTesting.open uses.
		Path database = folder.resolve("fretboards");
		try (Connection connection = DatabaseUtil.open(database, false);
				PreparedStatement copy = connection
						.prepareStatement("INSERT INTO CATEGORY (ID, NAME, IS_CUSTOM, ICON_ID) VALUES (?, ?, ?, ?)")) {
			// Adds a second non-custom Banjo under id 20, outside both the standard ids 1 to 8 and
			// the custom ids from 10000.
			copy.setInt(1, 20);
			copy.setString(2, "Banjo");
			copy.setBoolean(3, false);
			copy.setInt(4, 0);
			copy.executeUpdate();
		}
		// Shutting down closes the database in the embedded engine, so the next install boots it
		// afresh and sees the extra row.
		DatabaseUtil.shutdown(database, () -> new PluginLog(getClass()));
		DerbyInstrumentLibrary library = open(folder);
		assertEquals(8, library.getAllInstruments().size());
		// The standard id 5 survives and the id-20 copy is gone from both the items and the table,
		// which ends with exactly eight rows.
		assertEquals(5, find(library, InstrumentCategory.class, "Banjo").getId());
		assertEquals(8, DatabaseUtil.rowCount(library.connection, "CATEGORY"));
		library.commitTransaction();
	}

	@Test
	void installWidensNarrowStringsColumn() throws Exception {
		Path database = folder.resolve("fretboards");
		try (Connection connection = DatabaseUtil.open(database, true); Statement statement = connection.createStatement()) {
			// Builds the four tables by hand, empty and with STRINGS as VARCHAR(100), so install
			// meets an existing schema instead of creating one.
			statement.execute("CREATE TABLE ICON (ID INTEGER NOT NULL PRIMARY KEY, ICON BLOB NOT NULL)");
			statement.execute("CREATE TABLE CATEGORY (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(255) NOT NULL,"
					+ " IS_CUSTOM BOOLEAN NOT NULL, ICON_ID INTEGER NOT NULL)");
			statement.execute("CREATE TABLE FRETTED (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(255) NOT NULL,"
					+ " IS_CUSTOM BOOLEAN NOT NULL, ICON_ID INTEGER NOT NULL, FRETS INTEGER NOT NULL, CATEGORY_ID INTEGER NOT NULL)");
			statement.execute("CREATE TABLE TUNING (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(255) NOT NULL,"
					+ " IS_CUSTOM BOOLEAN NOT NULL, ICON_ID INTEGER NOT NULL, STRINGS VARCHAR(100) NOT NULL, INSTRUMENT_ID INTEGER NOT NULL)");
		}
		DatabaseUtil.shutdown(database, () -> new PluginLog(getClass()));
		DerbyInstrumentLibrary library = open(folder);
		try (Statement statement = library.connection.createStatement();
				ResultSet strings = statement.executeQuery("SELECT STRINGS FROM TUNING")) {
			// For a VARCHAR column the display size is its declared length, so 1000 shows that
			// install widened the column.
			assertEquals(1000, strings.getMetaData().getColumnDisplaySize(1));
		}
		// The standard categories are still added after the widening.
		assertEquals(8, library.getAllInstruments().size());
		library.commitTransaction();
	}

	@Test
	void failedOpenKeepsItsCauseAndAsksNothingWhereFilesLock() throws Exception {
		// Confirms this folder can lock, so the failure below comes from the test property and not
		// the file system.
		assertTrue(new FileLockingCheck(folder.toFile()).canLockTwoSeparateFiles());
		String property = FileLockingCheck.class.getName() + ".failForTesting";
		// The presence of this property makes FileLockingCheck.shouldFailForTesting return true.
		System.setProperty(property, "true");
		DerbyInstrumentLibrary library = new DerbyInstrumentLibrary(folder.resolve("fretboards"));
		try {
			CoreException failure = assertThrows(CoreException.class, library::install);
			// The status must keep the IllegalStateException as its exception instead of losing
			// the cause.
			assertInstanceOf(IllegalStateException.class, failure.getStatus().getException());
		} finally {
			// Cleared in finally so later tests get a normal install.
			System.clearProperty(property);
			library.rollbackTransaction();
		}
	}

	@Test
	void lockedFolderAsksBeforeRestartUnlessThePromptIsOff() throws Exception {
		// A plain file in place of a folder: marker files cannot be created beneath it, so the
		// lock check reports false.
		Path notAFolder = Files.createFile(folder.resolve("plain-file"));
		assertFalse(new FileLockingCheck(notAFolder.toFile()).canLockTwoSeparateFiles());
		DerbyInstrumentLibrary library = new DerbyInstrumentLibrary(notAFolder.resolve("fretboards"));
		// With this property set, install must fail without asking; no answering timer runs yet,
		// so a question box here would block the test.
		System.setProperty("app.instruments.noRestartPrompt", "true");
		try {
			assertThrows(CoreException.class, library::install);
		} finally {
			System.clearProperty("app.instruments.noRestartPrompt");
		}
		// the question box runs an event loop: a timer that fires during install found it open, and answers No
		Display display = Display.getDefault();
		// One-element arrays let the lambda count calls and refer to itself to reschedule.
		int[] answers = { 0 };
		Runnable[] answerNo = new Runnable[1];
		answerNo[0] = () -> {
			answers[0]++;
			Event escape = new Event();
			escape.type = SWT.KeyDown;
			escape.keyCode = SWT.ESC;
			// Escape is posted as a press and a release so that the open box closes without a Yes.
			display.post(escape);
			escape.type = SWT.KeyUp;
			display.post(escape);
			// Re-arms every half second until cancelled, in case the box was not open yet.
			display.timerExec(500, answerNo[0]);
		};
		display.timerExec(1000, answerNo[0]);
		assertThrows(CoreException.class, library::install);
		// A delay of -1 cancels the pending timer so it posts no keys into later tests.
		display.timerExec(-1, answerNo[0]);
		// The timer fires only while the event loop is running, which only the question box's loop
		// does here, so a positive count shows the question was asked.
		assertTrue(answers[0] > 0, "no question was asked");
		// After a No, the library holds no items.
		assertEquals(List.of(), library.getAllInstruments());
	}
}
