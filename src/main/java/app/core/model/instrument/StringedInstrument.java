/*
 * A stored instrument with a fret count and a reference to its category object; the edits test
 * expects that reference to be the same instance the library loaded for the category.
 */
package app.core.model.instrument;

import org.eclipse.swt.graphics.Image;

/**
 * A fretted instrument of a category.
 */
public class StringedInstrument extends Persistable implements FrettedInstrument {
	private final int frets;
	private final InstrumentCategory category;

	public StringedInstrument(boolean custom, int id, String name, int frets, InstrumentCategory category, Image icon) {
		super(custom, id, name, icon);
		this.frets = frets;
		this.category = category;
	}

	@Override
	public int getFretCount() { return frets; }

	@Override
	public InstrumentCategory getCategory() { return category; }
}
