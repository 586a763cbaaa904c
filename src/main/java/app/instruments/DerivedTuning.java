/*
 * An entry derived from a parent StringTuning that keeps its own tuning index and only the
 * parent's index, not the parent object.
 */
package app.instruments;

class DerivedTuning extends InstrumentBase {
	public final int tuningIndex;
	public final int parentIndex;
	
	DerivedTuning(int index, String name,
			int tuningIndex, StringTuning parent, TuningDescriptor descriptor) {
		super(index, name, descriptor);
		assert parent != null;
		this.tuningIndex = tuningIndex;
		this.parentIndex = parent.index;
	}
}
