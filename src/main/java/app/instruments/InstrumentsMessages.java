/*
 * Holds localized message strings as public static fields that are filled once, when the class is
 * first initialized. The static block builds a bundle name by appending a suffix, recovered from a
 * char array by an XOR pass, to this class's package name. It then passes that name and the class
 * to NLS.initializeMessages, which gives each public static String field the message whose key
 * equals the field's name. Reading any field therefore triggers the loading first.
 */
package app.instruments;

import org.eclipse.osgi.util.NLS;

public class InstrumentsMessages extends NLS {
	/**
	 * Assigned exactly once in the static block, before initializeMessages reads it.
	 */
	private static final String BUNDLE_NAME;
	
	static {
		// Decodes the bundle name suffix appended to the package name
		char[] chars = "".toCharArray();
		int length = chars.length;
		int index = 0;
		boolean first = length <= 1;
		while (first || index < length) {
			first = false;
			int key;
			// The key repeats every seven positions: indexes 0, 7 and 14 share the first key, 1, 8
			// and 15 the second, and indexes with remainder 6 take the default.
			switch (index % 7) {
			case 0:
				key = 7;
				break;
			case 1:
				key = 64;
				break;
			case 2:
				key = 76;
				break;
			case 3:
				key = 80;
				break;
			case 4:
				key = 62;
				break;
			case 5:
				key = 48;
				break;
			default:
				key = 18;
				break;
			}
			// Each char is XORed with the mask 37 ^ key; because XOR is its own inverse, applying
			// the same mask again returns the input char.
			chars[index] = (char) (chars[index] ^ (37 ^ key));
			index++;
		}
		
		// No separator is inserted between the package name and the suffix, so any dot comes from
		// the suffix; intern returns the pooled copy of the string.
		BUNDLE_NAME = InstrumentsMessages.class.getPackage().getName() + new String(chars).intern();
		// Must run after BUNDLE_NAME is set; once it returns, the fields below hold the messages
		// looked up by their names.
		NLS.initializeMessages(BUNDLE_NAME, InstrumentsMessages.class);
	}
	
	/**
	 * Each field name doubles as its message key, so renaming a field without renaming its key in
	 * the bundle stops it from receiving that message.
	 */
	public static String DerbyInstrumentLibrary_instrumentLibraryFullName;
	
	public static String InstrumentDefinitionSynchronizer_myCategory;
	
	public static String StandardInstrumentDefinitions_classic;

	public static String StandardInstrumentDefinitions_interiorClass;
	
	public static String StandardInstrumentDefinitions_plectrum;

	public static String StandardInstrumentDefinitions_irish;
	
	public static String StandardInstrumentDefinitions_coimbra;

	public static String StandardInstrumentDefinitions_irishZouk;

	public static String StandardInstrumentDefinitions_lisbon;

	public static String StandardInstrumentDefinitions_guitarIntervals;

	public static String StandardInstrumentDefinitions_guitarLowerOctave;

	public static String StandardInstrumentDefinitions_standardJazz;
	
	public static String StandardInstrumentDefinitions_matchedReciprocal;

	public static String StandardInstrumentDefinitions_ukuleleBaritone;

	public static String StandardInstrumentDefinitions_ukuleleCanadian;
	
	public static String StandardInstrumentDefinitions_mandolin;

	public static String StandardInstrumentDefinitions_fourString;

	public static String StandardInstrumentDefinitions_fiveString;

	public static String StandardInstrumentDefinitions_standard;

	public static String StandardInstrumentDefinitions_gModal;

	public static String StandardInstrumentDefinitions_modalD;

	public static String StandardInstrumentDefinitions_dTuning;

	public static String StandardInstrumentDefinitions_sixString;

	public static String StandardInstrumentDefinitions_openA;

	public static String StandardInstrumentDefinitions_openE;

	public static String StandardInstrumentDefinitions_sevenString;

	public static String StandardInstrumentDefinitions_eightString;

	public static String StandardInstrumentDefinitions_greekTrichordo;

	public static String StandardInstrumentDefinitions_greekTetrachordo;

	public static String StandardInstrumentDefinitions_chapmanEightString;

	public static String StandardInstrumentDefinitions_chapmanTenString;

	public static String StandardInstrumentDefinitions_stdBass4ths;
	
	public static String StandardInstrumentDefinitions_sixStringBassGuitarTuning;

	public static String StandardInstrumentDefinitions_standardF6;

	public static String StandardInstrumentDefinitions_openG;

	public static String StandardInstrumentDefinitions_openGDobro;

	public static String StandardInstrumentDefinitions_categoryGuitar;

	public static String StandardInstrumentDefinitions_categoryUkulele;

	public static String StandardInstrumentDefinitions_categoryMandolin;

	public static String StandardInstrumentDefinitions_categoryPortuguese;

	public static String StandardInstrumentDefinitions_categoryBanjo;

	public static String StandardInstrumentDefinitions_categoryBouzouki;

	public static String StandardInstrumentDefinitions_categoryChapmanStick;

	public static String StandardInstrumentDefinitions_categoryBass;

	public static String StandardInstrumentDefinitions_baritoneMelody;

	public static String StandardInstrumentDefinitions_dropD;

	public static String StandardInstrumentDefinitions_dropC;
	
	public static String StandardInstrumentDefinitions_doubleC;
	
	public static String StandardInstrumentDefinitions_cTuning;
	
	/**
	 * Private because the class is only a holder of static fields.
	 */
	private InstrumentsMessages() {
		//Do not instantiate
	}
}
