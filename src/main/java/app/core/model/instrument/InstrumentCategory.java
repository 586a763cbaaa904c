/*
 * Holds a category's string intervals and code, alongside the stored id, name and icon it inherits
 * from Persistable.
 */
package app.core.model.instrument;

import org.eclipse.swt.graphics.Image;

/**
 * A kind of instrument: its open strings, low to high, in semitones above the lowest, and its code.
 */
public class InstrumentCategory extends Persistable {
	/**
	 * Interval tables shared by every category built from them; the constructor keeps the passed
	 * array itself and getStrings returns it, so writes through either reach every category using
	 * that table.
	 */
	public static final int[] OTHER = { 0, 5, 10, 15, 19, 24 };
	public static final int[] BANJO = { 0, 5, 9, 12, 17 };
	public static final int[] BOUZOUKI = { 0, 7, 14, 19 };
	public static final int[] MANDOLIN = { 0, 7, 14, 21 };
	public static final int[] UKULELE = { 7, 0, 4, 9 };

	private final int[] strings;
	private final int code;

	public InstrumentCategory(boolean custom, int id, String name, Image icon, int[] strings, int code) {
		super(custom, id, name, icon);
		this.strings = strings;
		this.code = code;
	}

	public int[] getStrings() { return strings; }

	public int getCode() { return code; }
}
