/*
 * Pairs a numeric code with a name; InstrumentBase copies only the code into each entry.
 */
package app.instruments;

class TuningDescriptor {
	public final int code;
	public final String name;
	
	public TuningDescriptor(int code, String name) {
		this.code = code;
		this.name = name;
	}
}
