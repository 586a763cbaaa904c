/*
 * An instrument entry holding per-string values and a notes-per-octave count, which the
 * four-argument constructor derives from the strings before delegating to the full constructor.
 */
package app.instruments;

import app.core.model.instrument.InstrumentCategory;

import java.util.Arrays;

public class StringTuning extends InstrumentBase {
	private final int[] strings;
	private final int notesPerOctave;
	
	public StringTuning(int index, String name,
			TuningDescriptor descriptor) { this(index, name, descriptor, InstrumentCategory.OTHER); }
	
	public StringTuning(int index, String name,
			TuningDescriptor descriptor, int[] strings) { this(index, name, descriptor, strings, computeNotesPerOctave(strings)); }
	
	public StringTuning(int index, String name,
			TuningDescriptor descriptor, int[] strings, int notesPerOctave) {
		super(index, name, descriptor);
		// The array is stored as given, not copied, so later changes made by the caller show
		// through getStrings.
		this.strings = strings;
		this.notesPerOctave = notesPerOctave;
	}

	public int[] getStrings() { return strings; }
	
	public int getNotesPerOctave() { return notesPerOctave; }
	
	/**
	 * Returns 24 when any value is 12 or more, else 12: {4, 9, 2} gives 12, {4, 14} gives 24, and
	 * an empty array gives 12.
	 */
	public static int computeNotesPerOctave(int[] strings) {
		return Arrays.stream(strings)
			.anyMatch(s -> s >= 12) ? 24 : 12;
	}
}
