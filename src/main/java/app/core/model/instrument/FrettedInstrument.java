/*
 * Contract for a library item that has a fret count and belongs to an InstrumentCategory.
 */
package app.core.model.instrument;

/**
 * An instrument with frets, of a category.
 */
public interface FrettedInstrument extends SimpleInstrument {
	int getFretCount();

	InstrumentCategory getCategory();
}
