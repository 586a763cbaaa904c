/*
 * A named entry that parses its note-name text once at construction and keeps the base
 * DerivedTuning's index rather than the base object.
 */
package app.instruments;

import app.core.model.instrument.StringTuning;

class NamedTuning extends InstrumentBase {
	private final StringTuning[] noteNames;
	private final int baseIndex;
	
	public NamedTuning(int index, String name, String noteNames,
			DerivedTuning base, TuningDescriptor descriptor) {
		super(index, name, descriptor);
		assert base != null;
		this.noteNames = StringTuning.parse(noteNames);
		this.baseIndex = base.index;
	}
	
	public StringTuning[] getNoteNames() { return noteNames; }
	
	public int getBaseIndex() { return baseIndex; }
}
