package app.instruments;

import app.core.model.InstrumentString;

class NamedTuning extends InstrumentBase {
	private final InstrumentString[] noteNames;
	private final int baseIndex;
	
	public NamedTuning(int index, String name, String noteNames,
			DerivedTuning base, TuningDescriptor descriptor) {
		super(index, name, descriptor);
		assert base != null;
		this.noteNames = InstrumentString.parseAll(noteNames);
		this.baseIndex = base.index;
	}
	
	public InstrumentString[] getNoteNames() { return noteNames; }
	
	public int getBaseIndex() { return baseIndex; }
}
