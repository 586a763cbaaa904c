/*
 * Base for instrument entries: the constructor asserts a non-empty name and a non-null descriptor
 * when assertions are enabled, then copies the index, the name and the descriptor's code into
 * final fields.
 */
package app.instruments;

/**
 * Named, indexed entry of an instrument definition.
 */
class InstrumentBase {
	public final int index;
	public final String name;
	public final int code;
	
	protected InstrumentBase(int index, String name,
			TuningDescriptor descriptor) {
		assert name != null && name.length() > 0;
		assert descriptor != null;
		this.index = index;
		code = descriptor.code;
		this.name = name;
	}
}
