/*
 * Eclipse NLS message holder: a static initializer rebuilds a bundle-name suffix from an encoded
 * char array, appends it to this class's package name, and hands the result to
 * NLS.initializeMessages. That call fills the public static String fields below from the bundle,
 * matching each field name to a key, so the fields hold their text only after the class has been
 * initialised.
 */
package app.derby;

import org.eclipse.osgi.util.NLS;

public class InstrumentsMessages extends NLS {
	static {
		// initialize resource bundle
		char[] chars = "_y\031\015p\015-\024g".toCharArray();
		int l = chars.length;
		int i1 = 0;
		int i2 = l;
		int offset = 40;
		// The flag alternates the loop between two steps: when true it tests for completion, when
		// false it decodes the character at i1 and sets the flag back to true.
		boolean flag = l > 1;
		while (true) {
			if (!flag) {
				// decode one character with a position-dependent key
				int key;
				// The key depends only on the index modulo 7, so it cycles every seven characters;
				// index 8, for example, takes the case 1 key because 8 % 7 is 1.
				switch (i1 % 7) {
				case 0:
					key = 89;
					break;
				case 1:
					key = 60;
					break;
				case 2:
					key = 84;
					break;
				case 3:
					key = 86;
					break;
				case 4:
					key = 43;
					break;
				case 5:
					key = 68;
					break;
				default:
					key = 98;
					break;
				}
				char[] charArr = chars;
				// Each character is XORed with the fixed offset combined with the positional key;
				// XOR needs no other state, so every character is decoded on its own.
				charArr[i1] = (char) (charArr[i1] ^ (offset ^ key));
				i1++;
				flag = true;
				continue;
			}
			// i2 stays at the array length, so this exits only after every index has been decoded
			// exactly once.
			if (i2 <= i1) {
				String bundleName = new String(chars).intern();
				BUNDLE_NAME = InstrumentsMessages.class.getPackage().getName() + bundleName;
      // BUNDLE_NAME is read through the class name because a simple-name read here, before its
      // declaration, would be an illegal forward reference.
      NLS.initializeMessages(InstrumentsMessages.BUNDLE_NAME, InstrumentsMessages.class);
				break;
			}
			flag = false;
		}
	}

	/**
	 * Assigned exactly once, inside the static initializer above.
	 */
	private static final String BUNDLE_NAME;

  /**
   * Filled by NLS.initializeMessages; renaming a field breaks its match with the bundle key of the
   * same name.
   */
  public static String InstrumentDefinitionSynchronizer_myCategory;

  public static String DerbyInstrumentLibrary_instrumentLibraryFullName;
  public static String StandardInstrumentDefinitions_fiveString;
  public static String StandardInstrumentDefinitions_fourString;
  public static String StandardInstrumentDefinitions_eightString;
  public static String StandardInstrumentDefinitions_sevenString;
  public static String StandardInstrumentDefinitions_sixString;
  public static String StandardInstrumentDefinitions_sixStringBassGuitarTuning;
  public static String StandardInstrumentDefinitions_categoryGuitar;
  public static String StandardInstrumentDefinitions_standard;
  public static String StandardInstrumentDefinitions_openA;
  public static String StandardInstrumentDefinitions_openE;
  public static String StandardInstrumentDefinitions_openG;
  public static String StandardInstrumentDefinitions_standardF6;
  public static String StandardInstrumentDefinitions_dropD;
  public static String StandardInstrumentDefinitions_dropC;
  public static String StandardInstrumentDefinitions_gModal;
  public static String StandardInstrumentDefinitions_cTuning;
  public static String StandardInstrumentDefinitions_doubleC;
  public static String StandardInstrumentDefinitions_guitarIntervals;
  public static String StandardInstrumentDefinitions_guitarLowerOctave;
  public static String StandardInstrumentDefinitions_openGDobro;
  public static String StandardInstrumentDefinitions_categoryMandolin;
  public static String StandardInstrumentDefinitions_mandolin;
  public static String StandardInstrumentDefinitions_matchedReciprocal;
  public static String StandardInstrumentDefinitions_modalD;
  public static String StandardInstrumentDefinitions_categoryPortuguese;
  public static String StandardInstrumentDefinitions_lisbon;
  public static String StandardInstrumentDefinitions_coimbra;
  public static String StandardInstrumentDefinitions_plectrum;
  public static String StandardInstrumentDefinitions_baritoneMelody;
  public static String StandardInstrumentDefinitions_irishZouk;
  public static String StandardInstrumentDefinitions_chapmanTenString;
  public static String StandardInstrumentDefinitions_chapmanEightString;
  public static String StandardInstrumentDefinitions_categoryBouzouki;
  public static String StandardInstrumentDefinitions_irish;
  public static String StandardInstrumentDefinitions_classic;
  public static String StandardInstrumentDefinitions_dTuning;
  public static String StandardInstrumentDefinitions_categoryBass;
  public static String StandardInstrumentDefinitions_categoryUkulele;
  public static String StandardInstrumentDefinitions_categoryBanjo;
  public static String StandardInstrumentDefinitions_ukuleleBaritone;
  public static String StandardInstrumentDefinitions_ukuleleCanadian;
  public static String StandardInstrumentDefinitions_categoryChapmanStick;
  public static String StandardInstrumentDefinitions_greekTetrachordo;
  public static String StandardInstrumentDefinitions_greekTrichordo;
  public static String StandardInstrumentDefinitions_interiorClass;
  public static String StandardInstrumentDefinitions_stdBass4ths;
  public static String StandardInstrumentDefinitions_standardJazz;

	/**
	 * Private, because the class only holds static fields and is never instantiated.
	 */
	private InstrumentsMessages() {}
}
