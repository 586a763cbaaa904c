/*
 * Exercises register, unregister, rename and retune through the Derby library and checks that
 * changes survive closing and reopening. A shared helper stores a custom category, two instruments
 * in it (one without an icon) and a tuning, then commits; each test then reopens the folder and
 * checks what comes back. Each test gets a fresh small icon, disposed afterwards.
 */
package app.derby;

import static app.derby.LibraryTesting.find;
import static app.derby.LibraryTesting.open;
import static org.junit.jupiter.api.Assertions.*;

import app.core.model.instrument.InstrumentCategory;
import app.core.model.instrument.InstrumentVariant;
import app.core.model.instrument.SimpleInstrument;
import app.core.model.instrument.StringTuning;
import app.core.model.instrument.StringedInstrument;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Adding, deleting, renaming and retuning instruments, and releasing the database.
 */
class InstrumentEditsTest {
	@TempDir
	Path folder;

	/**
	 * SWT image created before and disposed after each test; the registered items are given this
	 * one object.
	 */
	private Image icon;

	@BeforeEach
	void createIcon() { icon = new Image(Display.getDefault(), 16, 8); }

	@AfterEach
	void disposeIcon() { icon.dispose(); }

	/** Registers a custom category, a fretted instrument in it and a tuning of that instrument, then commits. */
	private void addCustomInstruments() throws Exception {
		DerbyInstrumentLibrary library = open(folder);
		// Custom items are built with id 0; after reload the tests expect stored ids of 10000 or
		// more.
		InstrumentCategory lutes = new InstrumentCategory(true, 0, "Lutes", icon, InstrumentCategory.OTHER, 24);
		// persist true writes each item as it registers; the category goes in before the
		// instrument that refers to it, and the instrument before its tuning.
		library.register(lutes, true);
		StringedInstrument oud = new StringedInstrument(true, 0, "Oud", 19, lutes, icon);
		library.register(oud, true);
		// The double space checks that parse drops extra whitespace; the reload expects single
		// spaces.
		library.register(new InstrumentVariant(true, 0, "Arabic", oud, icon, StringTuning.parse("C2 F2  A2 d3 g3 c4*")), true);
		// A null icon checks that an instrument can be stored without one.
		library.register(new StringedInstrument(true, 0, "Plain", 12, lutes, null), true);
		library.commitTransaction();
		// db.lck is the lock file Derby keeps while a database is booted, so its absence shows the
		// commit released the database.
		assertFalse(Files.exists(folder.resolve("fretboards/db.lck")), "the database is not released");
	}

	@Test
	void registeredItemsComeBackAfterCommit() throws Exception {
		addCustomInstruments();
		DerbyInstrumentLibrary library = open(folder);
		InstrumentCategory lutes = find(library, InstrumentCategory.class, "Lutes");
		StringedInstrument oud = find(library, StringedInstrument.class, "Oud");
		InstrumentVariant arabic = find(library, InstrumentVariant.class, "Arabic");
		// Stored custom ids start at 10000, apart from the standard ids 1 to 8.
		assertTrue(lutes.getId() >= 10000 && oud.getId() >= 10000 && arabic.getId() >= 10000);
		assertTrue(lutes.isCustom());
		assertEquals(19, oud.getFretCount());
		// assertSame: a reload must link an instrument to the very category object in the list,
		// and a tuning to its instrument.
		assertSame(lutes, oud.getCategory());
		assertSame(oud, arabic.getCategory());
		assertEquals("C2 F2 A2 d3 g3 c4*", StringTuning.format(arabic.getTunings()));
		for (Image restored : List.of(lutes.getIcon(), oud.getIcon(), arabic.getIcon())) {
			// Only the bounds are compared after the icon's round trip through the database.
			assertEquals(icon.getBounds(), restored.getBounds());
		}
		assertNull(find(library, StringedInstrument.class, "Plain").getIcon());
		// Twelve items: the eight standard categories plus the four registered.
		assertEquals(12, library.getAllInstruments().size());
		library.commitTransaction();
	}

	@Test
	void renameAndRetunePersistOnlyForStoredTunings() throws Exception {
		addCustomInstruments();
		DerbyInstrumentLibrary library = open(folder);
		InstrumentVariant arabic = find(library, InstrumentVariant.class, "Arabic");
		// Both succeed because this tuning was loaded from the store.
		assertTrue(library.rename(arabic, "Turkish"));
		assertTrue(library.retune(arabic, List.of(StringTuning.parse("D2 E2 A2 d3 g3 c4"))));
		assertEquals("Turkish", arabic.getName());
		// Never registered, so the store has no row for it; it reuses the stored instrument
		// through a cast.
		InstrumentVariant unstored = new InstrumentVariant(true, 0, "Unstored", (StringedInstrument) arabic.getCategory(), null, StringTuning.parse("E2"));
		// For the unstored tuning both calls return false and leave the object unchanged.
		assertFalse(library.rename(unstored, "Other"));
		assertFalse(library.retune(unstored, List.of(StringTuning.parse("A2"))));
		assertEquals("Unstored", unstored.getName());
		assertEquals("E2", StringTuning.format(unstored.getTunings()));
		library.commitTransaction();
		library = open(folder);
		// The reopen shows that the rename and retune reached the database.
		InstrumentVariant turkish = find(library, InstrumentVariant.class, "Turkish");
		assertEquals("D2 E2 A2 d3 g3 c4", StringTuning.format(turkish.getTunings()));
		library.commitTransaction();
	}

	@Test
	void unregisterRemovesEachKind() throws Exception {
		addCustomInstruments();
		DerbyInstrumentLibrary library = open(folder);
		// Removed dependents first: the tuning and the plain instrument, then the oud, then the
		// category.
		for (String name : new String[] { "Arabic", "Plain", "Oud", "Lutes" }) {
			library.unregister(find(library, SimpleInstrument.class, name));
		}
		// Removal from the list is immediate, and the count is the same again after commit and
		// reopen.
		assertEquals(8, library.getAllInstruments().size());
		library.commitTransaction();
		library = open(folder);
		assertEquals(8, library.getAllInstruments().size());
		assertNull(find(library, SimpleInstrument.class, "Lutes"));
		library.commitTransaction();
	}

	@Test
	void rollbackReleasesTheDatabaseForAnotherLibrary() throws Exception {
		// Rollback must release the database just as commit does, so a second library can open it.
		open(folder).rollbackTransaction();
		assertFalse(Files.exists(folder.resolve("fretboards/db.lck")), "the database is not released");
		DerbyInstrumentLibrary library = open(folder);
		assertEquals(8, library.getAllInstruments().size());
		library.rollbackTransaction();
	}
}
