/*
 * Read view of a tuning: its string notes and the fretted instrument it tunes, implemented by
 * InstrumentVariant.
 */
package app.core.model.instrument;

import java.util.List;

/**
 * A tuning of a fretted instrument: the notes of its strings.
 */
public interface TunedInstrument extends SimpleInstrument {
	List<StringTuning> getTunings();

	FrettedInstrument getCategory();
}
