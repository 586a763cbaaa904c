/*
 * A tuning tied to the StringedInstrument it was built on; its notes are a list that the library
 * replaces through the package-private setter after a successful store.
 */
package app.core.model.instrument;

import java.util.List;
import org.eclipse.swt.graphics.Image;

/**
 * A tuning of a fretted instrument, whose name and strings can change.
 */
public class InstrumentVariant extends Persistable implements TunedInstrument {
	private final StringedInstrument instrument;
	private List<StringTuning> tunings;

	public InstrumentVariant(boolean custom, int id, String name, StringedInstrument instrument, Image icon,
			StringTuning[] tunings) {
		super(custom, id, name, icon);
		this.instrument = instrument;
		// List.of copies the array into an unmodifiable list and throws on a null element, while
		// setTunings later keeps whatever list it is given.
		this.tunings = List.of(tunings);
	}

	@Override
	public List<StringTuning> getTunings() { return tunings; }

	void setTunings(List<StringTuning> tunings) { this.tunings = tunings; }

	/**
	 * Returns the instrument, not an InstrumentCategory.
	 */
	@Override
	public FrettedInstrument getCategory() { return instrument; }
}
