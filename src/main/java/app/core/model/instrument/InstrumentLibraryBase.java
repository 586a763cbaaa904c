/*
 * Keeps the in-memory list of library items and sends each change to an abstract storage hook that
 * subclasses implement. register and unregister pick the insert or delete hook from the item's
 * interface, testing TunedInstrument before FrettedInstrument, so an item implementing both goes
 * to the stringed hook. rename and retune change the object only when the storage hook reports
 * success. The create methods are factories that subclasses can override to build the concrete
 * model types.
 */
package app.core.model.instrument;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.swt.graphics.Image;

/**
 * The items of an instrument library, with the hooks that store their changes.
 */
public abstract class InstrumentLibraryBase {
	private final List<SimpleInstrument> instruments = new ArrayList<>();

	public void register(SimpleInstrument instrument, boolean persist) throws SQLException {
		if (persist) {
			// With persist false the item only joins the list and no insert hook runs.
			if (instrument instanceof TunedInstrument tuned) insertStringed(tuned);
			else if (instrument instanceof FrettedInstrument fretted) insertFretted(fretted);
			else insertSimple(instrument);
		}
		// The item is added only after the insert hook returns, so a thrown SQLException leaves
		// the list unchanged.
		instruments.add(instrument);
	}

	public void unregister(SimpleInstrument instrument) throws SQLException {
		if (instrument instanceof TunedInstrument tuned) deleteStringed(tuned);
		else if (instrument instanceof FrettedInstrument fretted) deleteFretted(fretted);
		else deleteSimple(instrument);
		// Removal follows the delete hook, so a failed delete keeps the item listed; remove relies
		// on equals, which Persistable does not override, so only the same object is removed.
		instruments.remove(instrument);
	}

	public boolean rename(TunedInstrument instrument, String name) throws SQLException {
		boolean renamed = updateName(instrument, name);
		// Precondition: the instrument is a Persistable; the name changes only when updateName
		// returns true, and the edits test expects false for a tuning that was never stored.
		if (renamed) ((Persistable) instrument).setName(name);
		return renamed;
	}

	public boolean retune(TunedInstrument instrument, List<StringTuning> strings) throws SQLException {
		boolean retuned = updateTuning(instrument, strings);
		// Same order as rename; the list is kept as given, so later changes to the caller's list
		// show through getTunings.
		if (retuned) ((InstrumentVariant) instrument).setTunings(strings);
		return retuned;
	}

	/**
	 * Returns the live list, not a copy; changes made through it bypass the storage hooks.
	 */
	protected List<SimpleInstrument> loadedInstruments() { return instruments; }

	protected InstrumentCategory createCategory(boolean custom, int id, String name, Image icon, int[] strings, int code) {
		return new InstrumentCategory(custom, id, name, icon, strings, code);
	}

	protected StringedInstrument createFretted(boolean custom, int id, String name, int frets, InstrumentCategory category,
			Image icon) {
		return new StringedInstrument(custom, id, name, frets, category, icon);
	}

	protected InstrumentVariant createStringed(boolean custom, int id, String name, StringedInstrument instrument,
			Image icon, StringTuning[] strings) {
		return new InstrumentVariant(custom, id, name, instrument, icon, strings);
	}

	protected abstract void insertSimple(SimpleInstrument instrument) throws SQLException;

	protected abstract void insertFretted(FrettedInstrument instrument) throws SQLException;

	protected abstract void insertStringed(TunedInstrument instrument) throws SQLException;

	protected abstract void deleteSimple(SimpleInstrument instrument) throws SQLException;

	protected abstract void deleteFretted(FrettedInstrument instrument) throws SQLException;

	protected abstract void deleteStringed(TunedInstrument instrument) throws SQLException;

	protected abstract boolean updateName(TunedInstrument instrument, String name) throws SQLException;

	protected abstract boolean updateTuning(TunedInstrument instrument, List<StringTuning> strings) throws SQLException;
}
