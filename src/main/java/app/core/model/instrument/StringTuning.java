/*
 * Wraps one string's note text; parse and format convert between a space-separated line and an
 * array or list of tunings.
 */
package app.core.model.instrument;

import java.util.Arrays;
import java.util.List;

/**
 * One string of an instrument: its note as written, with any modifiers (E2, d4*).
 */
public class StringTuning {
	private final String note;

	private StringTuning(String note) { this.note = note; }

	public static StringTuning[] parse(String notes) {
		// Splitting the trimmed text on whitespace runs turns "C2 F2  A2" into three notes; blank
		// input splits into one empty token, which the filter drops, giving an empty array.
		return Arrays.stream(notes.trim().split("\\s+")).filter(note -> !note.isEmpty()).map(StringTuning::new)
				.toArray(StringTuning[]::new);
	}

	public static String format(StringTuning[] strings) { return format(Arrays.asList(strings)); }

	public static String format(List<StringTuning> strings) {
		// Joins with single spaces, so parsing then formatting normalizes the spacing.
		return String.join(" ", strings.stream().map(StringTuning::toString).toList());
	}

	@Override
	public String toString() { return note; }
}
