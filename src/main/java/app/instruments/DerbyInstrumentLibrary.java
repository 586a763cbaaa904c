/*
 * Stores an instrument library in a file-based database reached over JDBC, and loads it into the
 * in-memory item library inherited from LegacyItemLibrary. initialize opens one shared connection
 * with auto-commit off and prepares and cleans the tables. It then runs DatabaseUpdater and
 * rebuilds items in dependency order: images, instrument types, tunings that point at types, and
 * setups that point at tunings. The protected persist, delete, rename and update methods write
 * single rows through that same connection and commit each change at once. commitChanges or
 * rollbackChanges ends the session by closing the connection and shutting the database down, so
 * initialize must run again before any further database call.
 */
package app.instruments;

import app.core.ImageUtil;
import app.core.PluginLogger;
import app.core.SqlActions;
import app.core.SqlRunnable;
import app.core.Tracer;
import app.core.db.DatabaseUtil;
import app.core.dialogs.QuestionDialog;
import app.instruments.plugin.InstrumentsPlugin;
import app.library.model.DefaultInstrumentSetup;
import app.library.model.DefaultInstrumentType;
import app.library.model.DefaultTuning;
import app.library.model.InstrumentSetup;
import app.library.model.InstrumentString;
import app.library.model.InstrumentType;
import app.library.model.ItemType;
import app.library.model.LegacyItemLibrary;
import app.library.model.LibraryItem;
import app.library.model.Tuning;

import com.neckdiagrams.apache.derby.FileLockingCheck;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * {@linkplain InstrumentLibrary} implementation backed by a database.
 */
public class DerbyInstrumentLibrary extends LegacyItemLibrary implements InstrumentLibrary {

	/**
	 * Floor for ids handed out by nextIdFor, and the boundary below which lookupImage ignores a
	 * built-in row's image id.
	 */
	private static final int MIN_CUSTOM_ID = 10000;

	private static final String DATABASE_NAME;

	/**
	 * Set only by the constructors; its parent directory is the one checked for file locking in
	 * promptRestartIfLocked.
	 */
	private Path databasePath = null;

	/**
	 * Shared by every query and write; null before initialize and again after commitChanges or
	 * rollbackChanges, so database methods called outside that window cannot reach the database.
	 */
	protected Connection connection = null;
	/**
	 * Maps each loaded or stored Image to its row id, so storeImage reuses an id instead of
	 * inserting the same Image twice.
	 */
	private final Map imageIds = new HashMap<>();
	private final PluginLogger log = new PluginLogger(InstrumentsPlugin.class);

	/**
	 * Static, so one flag is shared by every instance; the static initializer sets it to true when
	 * the class loads.
	 */
	private static boolean legacyMode;

	/**
	 * Holds one entry per slot read by decode; DECODED_STRINGS has the same 86 slots and caches
	 * each result on its first use.
	 */
	private static final String[] ENCODED_STRINGS;
	private static final String[] DECODED_STRINGS;

	// Builds the table of encoded strings read by decode(int, int)
	static {
		String[] decoded = new String[86];
		int count = 0;
		// Legacy mode starts on, so isModernMode returns false until setLegacyMode(false) is
		// called.
		setLegacyMode(true);
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0013';
		int position = -1;
		int blockKey = 75;
		boolean lastBlock = false;
		// Each pass XORs one chunk with the block key mixed with a seven-step mask cycle and
		// stores it in the next slot. The next chunk's length is read from the character just
		// after the chunk; once the first block runs out, the second block is processed once with
		// its own key and first length.
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0: mask = 26; break;
				case 1: mask = 117; break;
				case 2: mask = 50; break;
				case 3: mask = 109; break;
				case 4: mask = 35; break;
				case 5: mask = 4; break;
				default: mask = 47; break;
				}
				chars[index] = (char) (chars[index] ^ (blockKey ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			// The loop exits only after the second block has been processed.
			if (lastBlock) {
				break;
			}
			// second block of encoded strings
			data = "";
			dataLength = data.length();
			chunkLength = '\n';
			position = -1;
			blockKey = 19;
			lastBlock = true;
		}
		// Both arrays must be assigned before DATABASE_NAME, because decode reads ENCODED_STRINGS
		// and writes DECODED_STRINGS.
		ENCODED_STRINGS = decoded;
		DECODED_STRINGS = new String[86];
		DATABASE_NAME = decode(29511, 3263);
	}
	
	///////////////////////////////////////////////////////////////////////
	 // public/protected methods
	///////////////////////////////////////////////////////////////////////

	public DerbyInstrumentLibrary() {
		// The default database sits under the plugin's state location, in a child path whose name
		// comes from decode.
		this(InstrumentsPlugin.getDefault().getStateLocation().toFile().toPath().resolve(decode(29491, 9262)));
	}

	public DerbyInstrumentLibrary(Path databasePath) {
		this.databasePath = databasePath;
	}
	
	public Path getDatabasePath() {
		return databasePath;
	}

	/**
	 * Steps run in a fixed order: connection, schema, row counts, duplicate removal, versioned
	 * updates and finally import, since each later step needs the tables that the earlier ones
	 * prepare. Any exception from any step goes to promptRestartIfLocked. The failure is swallowed
	 * only when a workbench restart has been scheduled; otherwise it is wrapped in an error
	 * CoreException carrying the original cause.
	 */
	@Override
	public void initialize() throws CoreException {
		try {
			createConnection();
			setUpSchema();
			printTableCounts();
			removeDuplicateEntries();
			new DatabaseUpdater(connection).update();
			importInstrumentData();
		} catch (Exception e) {
			boolean restarting = promptRestartIfLocked();
			if(!restarting) {
				throw new CoreException(new Status(IStatus.ERROR, log.getPluginId(), decode(29486, 12361), e));
			}
		}
	}
	
	/**
	 * Returns true only when the user accepted a restart. It prompts only when FileLockingCheck
	 * cannot lock two separate files in the database directory and a system property named by
	 * decode is unset; setting that property turns the prompt off.
	 */
	private boolean promptRestartIfLocked() {
		boolean restarting = false;
		FileLockingCheck check = new FileLockingCheck(databasePath.getParent().toFile());
		boolean shouldPrompt = !check.canLockTwoSeparateFiles();
		if(shouldPrompt && System.getProperty(decode(29484, 6496))!=null) {
			shouldPrompt = false;
		}
		if(shouldPrompt) {
			// LinkedHashMap keeps the two options in insertion order for the dialog.
			LinkedHashMap options = new LinkedHashMap<>();
			options.put(decode(29454, 25988), decode(29450, 627));
			options.put(decode(29528, -17010), decode(29464, 6789));
			QuestionDialog dialog = QuestionDialog.create(options);
			if(dialog.open()) {
				// The restart is posted to the display thread with asyncExec, so it runs after the
				// current initialization unwinds, and it is skipped if the workbench is already
				// closing.
				Display.getDefault().asyncExec(() -> {
					IWorkbench wb = PlatformUI.getWorkbench();
					if(!wb.isClosing()) {
						wb.restart();
					}
				});
				restarting = true;
			}
		}
		return restarting;
	}
	
	/**
	 * Commits open transactions to the library and closes the connection.
	 * 
	 * @see #rollbackChanges()
	 */
	public void commitChanges() {
		// The transaction ends inside runInTransaction, which also closes the connection; a second
		// call does nothing because connection is then null.
		runInTransaction(() -> { connection.commit(); });
	}
	
	/**
	 * Rolls back any open transactions to the library and closes the connection.
	 * 
	 * @see #commitChanges()
	 */
	public void rollbackChanges() {
		runInTransaction(() -> { connection.rollback(); });
	}
	
	/**
	 * Runs the given commit or rollback through SqlActions, then closes the connection, clears the
	 * field and shuts the database down at databasePath. When connection is already null nothing
	 * runs. An SQLException raised along the way is logged, not thrown.
	 */
	private void runInTransaction(SqlRunnable action) {
		log.log(IStatus.INFO, decode(29473, 5844));
		try {
			if (connection != null) {
				SqlActions.execute(action);
				connection.close();
				// Cleared so that a repeated commit or rollback becomes a no-op.
				connection = null;
				DatabaseUtil.shutdown(databasePath, ()->{return log;});
			}
		} catch (SQLException sqlx) {
			log.log(IStatus.ERROR, decode(29492, -19210), sqlx);
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	 // non-public methods
	///////////////////////////////////////////////////////////////////////

	private void createConnection() throws InstantiationException, IllegalAccessException, ClassNotFoundException,
			SQLException {
		logMessage(String.format(decode(29463, -2515), String.valueOf(databasePath)));
		connection = DatabaseUtil.openConnection(databasePath, true);
		log.log((new Status(IStatus.OK, log.getPluginId(), decode(29530, 5545))));
		// With auto-commit off, every write method below calls connection.commit itself;
		// setUpSchema and removeDuplicateEntries commit only when they changed something.
		connection.setAutoCommit(false);
		// A test hook can force this failure, which sends initialize down its lock-check and
		// restart path.
		if(FileLockingCheck.shouldFailForTesting()) {
			throw new IllegalStateException(decode(29480, -23546));
		}
	}

	/**
	 * The first query is a probe. If it succeeds, only a column upgrade may be needed; if it
	 * throws, four statements run and are committed. If one of those four fails, the probe's
	 * exception is chained to the new one before it is rethrown, so both causes reach initialize.
	 */
	private void setUpSchema() throws SQLException {
		logMessage(decode(29443, 7757));
		Statement statement = connection.createStatement();
		ResultSet resultSet = null;
		try {
			resultSet = statement.executeQuery(decode(29457, -17886));
			if (needsColumnUpgrade()) {
				upgradeColumns();
			}
		} catch (SQLException sqlx) {
			logMessage(decode(29482, -26883));
			try {
				statement.execute(decode(29452, 28655));
				statement.execute(decode(29462, -1799));
				statement.execute(decode(29501, -13970));
				statement.execute(decode(29516, 8191));
			} catch (SQLException sqlx1) {
				sqlx1.setNextException(sqlx);
				statement.close();
				throw sqlx1;
			}
			connection.commit();
		}
		// resultSet stays null when the probe failed, so the number is printed only when the probe
		// returned a row.
		if (resultSet != null && resultSet.next()) {
			System.out.println(decode(29470, 25391) + resultSet.getInt(1));
		}
		statement.close();
	}

	/**
	 * Reads the display size of the first column of a query result. Any SQLException is logged and
	 * treated as meaning no upgrade is needed.
	 */
	private boolean needsColumnUpgrade() throws SQLException {
		try {
            try (Statement statement = connection.createStatement()) {
				ResultSet rs = statement.executeQuery(decode(29456, -15906));
	            ResultSetMetaData rm = rs.getMetaData();
	            // a display size of at most 100 counts as the narrow column
	            return rm.getColumnDisplaySize(1) <= 100;
            }
        } catch (SQLException ex) {
        	log.logError(decode(29506, 13466), ex);
        }
        return false;
	}

	/**
	 * Failures here are logged and not rethrown, so a failed upgrade does not stop initialize.
	 */
	private void upgradeColumns() throws SQLException {
		try {
        	try (Statement statement = connection.createStatement()) {
				statement.executeUpdate(decode(29515, -32487));
				log.logInfo(new String[] { decode(29509, 7183) });
        	}
		} catch (SQLException ex) {
			log.logError(decode(29533, 21738), ex);
		}
	}

	// Deletes all but the first row of each group of identical rows
	private void removeDuplicateEntries() throws SQLException {
		// For each row of the first query, the prepared query fetches every row with the same
		// name, built-in flag and image id, and the extra ids are removed with one statement.
		// Example: ids 5, 7 and 9 match, so count ends at 3 and idList becomes 7, then 7 plus the
		// separator and 9. Two rows should go, and a warning is added if the update reports any
		// other number.
		final MultiStatus ms = new MultiStatus(log.getPluginId(), IStatus.OK, decode(29493, 3502), null);
		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery(decode(29469, 17603));
		PreparedStatement ps = connection.prepareStatement(decode(29468, -21436));
		while (resultSet != null && resultSet.next()) {
			String name = resultSet.getString(decode(29489, -17502));
			String builtIn = resultSet.getString(decode(29481, -15439));
			int imageId = resultSet.getInt(decode(29476, -17184));
			ps.setString(1, name);
			ps.setString(2, builtIn);
			ps.setInt(3, imageId);
			ResultSet ins = ps.executeQuery();
			int count = 0;
			String idList = "";
			while (ins != null && ins.next()) {
				int id = ins.getInt(decode(29505, -23858));
				count += 1;
				// The first id is skipped so that row survives; the separator goes only between
				// ids in the list, never before the first one.
				if (count > 1) {
					idList = new StringBuilder().append(idList)
							.append(idList.length() == 0 ? id : decode(29496, -27842) + id).toString();
				}
			}
			if (count > 1) {
				final Statement del = connection.createStatement();
				// The statement is the prefix, the id list and a suffix joined together; the ids
				// are ints, so only digits and the separator enter the text.
				int c = del.executeUpdate(decode(29508, -31546) + idList + decode(29531, 23948));
                ms.add(new Status(IStatus.INFO, log.getPluginId(), decode(29512, 20543) + c +
                        decode(29474, -28702) +
                        name + decode(29500, -7823) +
                        builtIn + decode(29467, 7072) +  imageId));
                if(c != (count-1)) {
                	ms.add(new Status(IStatus.WARNING, log.getPluginId(), decode(29497, 24132) + (count-1)));
                }
                del.close();
			}
		}
		// A MultiStatus stays OK until a child of higher severity is added, so this commits and
		// logs only when at least one group had rows deleted.
		if (!ms.isOK()) {
			connection.commit();
			log.log(ms);
		}
		ps.close();
		statement.close();
	}

	/**
	 * Prints a header and the row count of four tables to standard output, using the live
	 * connection. initialize calls it after setUpSchema.
	 */
	private void printTableCounts() throws SQLException {
		System.out.println(decode(29490, 21868));
		for (String table : new String[] { decode(29455, 30771), decode(29449, 27012), decode(29471, 28805),
				decode(29446, -28606) }) {
			System.out.println(decode(29494, 21931) + table + decode(29478, 16019)
					+ DatabaseUtil.countRows(connection, table));
		}
	}

	/**
	 * Loading goes images, instrument types, tunings, then setups, and each stage receives the
	 * maps from earlier stages so that rows can refer to earlier rows by id. Every loaded item is
	 * passed to addItem with false, and each stage gets its own logged MultiStatus.
	 */
	private void importInstrumentData() throws Exception {
		MultiStatus status = new MultiStatus(log.getPluginId(), IStatus.OK, decode(29479, 12490), null);
		Map images = loadImageBlobs();
		status.add(new Status(IStatus.INFO, log.getPluginId(), String.format(decode(29475, 6206), images.size())));
		log.log(status);
		// Inverts the id-to-image map into imageIds, so images already in the database keep their
		// ids when items are saved later.
		for (Iterator iter = images.entrySet().iterator(); iter.hasNext();) {
			Map.Entry image = (Map.Entry) iter.next();
			imageIds.put((Image) image.getValue(), (Integer)image.getKey());
		}
		status = new MultiStatus(log.getPluginId(), IStatus.OK, decode(29488, -15051), null);
		Map instruments = loadInstruments(images);
		for (Iterator iter = instruments.values().iterator(); iter.hasNext();) {
			DefaultInstrumentType instrument = (DefaultInstrumentType) iter.next();
			addItem(instrument, false);
			status.add(new Status(IStatus.INFO, log.getPluginId(), String.format(decode(29517, -23737), instrument)));
		}
		log.log(status);
		status = new MultiStatus(log.getPluginId(), IStatus.OK, decode(29448, 935), null);
		Map tunings = loadVariants(images, instruments);
		for (Iterator iter = tunings.values().iterator(); iter.hasNext();) {
			DefaultTuning tuning = (DefaultTuning) iter.next();
			addItem(tuning, false);
			status.add(new Status(IStatus.INFO, log.getPluginId(), String.format(decode(29518, 30084), tuning)));
		}
		log.log(status);
		status = new MultiStatus(log.getPluginId(), IStatus.OK, decode(29465, 27227), null);
		Map strings = loadModels(images, tunings);
		for (Iterator iter = strings.values().iterator(); iter.hasNext();) {
			DefaultInstrumentSetup string = (DefaultInstrumentSetup) iter.next();
			addItem(string, false);
			status.add(new Status(IStatus.INFO, log.getPluginId(), String.format(decode(29518, 30084), string)));
		}
		log.log(status);
	}

	/**
	 * Builds a map from each image row's id to an Image created from its binary column; the map is
	 * empty when the query returns no rows.
	 */
	private Map loadImageBlobs() throws SQLException {
		Map store = null;
		Statement imgStmt = connection.createStatement();
		ResultSet resultSet = imgStmt.executeQuery(decode(29458, 2527));
		store = new HashMap<>();
		while (resultSet != null && resultSet.next()) {
			store.put(resultSet.getInt(decode(29505, -23858)),
					DatabaseUtil.createImage(resultSet.getBinaryStream(decode(29455, 30771))));
		}
		imgStmt.close();
		return store;
	}

	// Built-in items with an image id below the custom range get no image
	private Image lookupImage(int imageId, Map store, boolean builtIn) {
		// Example: a built-in row with image id 42 gets null, while id 10003 is looked up.
		// Non-built-in rows are looked up whatever the id, and an id absent from the store also
		// yields null.
		if (builtIn && imageId < MIN_CUSTOM_ID) {
			return null;
		}
		return (Image) store.get(imageId);
	}

	/**
	 * Each row becomes an instrument type through insertBasicRowPlaceholder, with an image from
	 * lookupImage and a category and a code derived from the row's name. The map key is read from
	 * a different column than the id passed to the item.
	 */
	private Map loadInstruments(Map imageStore) throws SQLException {
		boolean builtIn = false;
		String name = null;
		Statement instrumentStatement = connection.createStatement();
		ResultSet resultSet = instrumentStatement.executeQuery(decode(29460, 5388));
		Map store = new HashMap<>();
		while (resultSet != null && resultSet.next()) {
			builtIn = resultSet.getBoolean(decode(29451, 3459));
			name = resultSet.getString(decode(29444, 7174)); 
			store.put(resultSet.getInt(decode(29514, 31183)),
					this.insertBasicRowPlaceholder(builtIn, resultSet.getInt(decode(29505, -23858)), name,
					lookupImage(resultSet.getInt(decode(29503, 12706)), imageStore, builtIn),
					categoryFor(name), categoryCode(name)));
		}
		instrumentStatement.close();
		return store;
	}
	
	/**
	 * Matches the name against four localized category names, ignoring case, and falls back to
	 * DEFAULT_CATEGORY for anything else, including null, since equalsIgnoreCase(null) is false.
	 */
	@Deprecated
	private static int[] categoryFor(String categoryName) {
		int[] category = DefaultInstrumentType.DEFAULT_CATEGORY;
		if (InstrumentsMessages.StandardInstrumentDefinitions_categoryBanjo.equalsIgnoreCase(categoryName)) {
			category = DefaultInstrumentType.BANJO_CATEGORY;
		} else if (InstrumentsMessages.StandardInstrumentDefinitions_categoryBouzouki.equalsIgnoreCase(categoryName)) {
			category = DefaultInstrumentType.BOUZOUKI_CATEGORY;
		} else if (InstrumentsMessages.StandardInstrumentDefinitions_categoryMandolin.equalsIgnoreCase(categoryName)) {
			category = DefaultInstrumentType.MANDOLIN_CATEGORY;
		} else if (InstrumentsMessages.StandardInstrumentDefinitions_categoryUkulele.equalsIgnoreCase(categoryName)) {
			category = DefaultInstrumentType.UKULELE_CATEGORY;
		}
		return category;
	}
	
	/**
	 * Reduces the array chosen by categoryFor to one int through
	 * StringTuning.computeNotesPerOctave, so both values in loadInstruments come from the same
	 * match.
	 */
	private static int categoryCode(String categoryName) {
		return StringTuning.computeNotesPerOctave(categoryFor(categoryName));
	}

	/**
	 * Tunings are keyed by id and linked to the instrument type whose id is in the row; a type id
	 * missing from the instruments map gives a null type rather than an error.
	 */
	private Map loadVariants(Map imageCache, Map instruments) throws SQLException {
		boolean builtIn = false;
		Statement variantStatement = connection.createStatement();
		ResultSet resultSet = variantStatement.executeQuery(decode(29519, -9940));
		Map store = new HashMap<>();
		while (resultSet != null && resultSet.next()) {
			builtIn = resultSet.getBoolean(decode(29441, -21622));
			int id = resultSet.getInt(decode(29505, -23858));
			store.put(id,
					this.insertMeasuredRowPlaceholder(builtIn, resultSet.getInt(decode(29505, -23858)),
					resultSet.getString(decode(29489, -17502)), resultSet.getInt(decode(29453, -6798)),
					(DefaultInstrumentType) instruments.get(Integer.valueOf(resultSet.getInt(decode(29532, 28468)))),
					lookupImage(resultSet.getInt(decode(29507, -12030)), imageCache, builtIn)));
		}
		variantStatement.close();
		return store;
	}

	/*
	 * This method loads the string configuration model
	 */
	private Map loadModels(Map imageCache, Map instrumentVariants) throws SQLException {
		// Each row's text column is parsed into InstrumentString objects and paired with the
		// tuning whose id is in the row, so loadVariants must run first. A missing tuning id
		// yields null.
		boolean builtIn = false;
		Statement itemStatement = connection.createStatement();
		ResultSet resultSet = itemStatement.executeQuery(decode(29483, -16566));
		Map store = new HashMap<>();
		while (resultSet != null && resultSet.next()) {
			InstrumentString[] strings = InstrumentString.parse(resultSet.getString(decode(29513, -13589)));
			builtIn = resultSet.getBoolean(decode(29441, -21622));
			DefaultInstrumentSetup item = this
					.insertStringedRowPlaceholder(builtIn, resultSet.getInt(decode(29505, -23858)),
							resultSet.getString(decode(29489, -17502)),
							(DefaultTuning) instrumentVariants.get(Integer.valueOf(resultSet.getInt(decode(29459, 2876)))),
							lookupImage(resultSet.getInt(decode(29507, -12030)), imageCache, builtIn), strings);
			store.put(resultSet.getInt(decode(29505, -23858)), item);
		}
		itemStatement.close();
		return store;
	}

	//////////////////////////////////////////////////////////////
	 // Execute insert statements
	//////////////////////////////////////////////////////////////

	private int nextIdFor(String table) throws SQLException {
		// Returns -1 when the query yields no row; otherwise it returns one more than the first
		// column of the first row, but never less than MIN_CUSTOM_ID. Example: a value of 42 gives
		// 10000, and 10005 gives 10006.
		int nextId = -1;
		Statement imgStmt = connection.createStatement();
		ResultSet resultSet = imgStmt.executeQuery(decode(29485, -16019) + table);
		if (resultSet != null && resultSet.next()) {
			nextId = Math.max(resultSet.getInt(1) + 1, MIN_CUSTOM_ID);
		}
		imgStmt.close();
		return nextId;
	}

	/**
	 * A null image maps to id 0. An Image already in imageIds returns its cached id with no write.
	 * A new image is encoded as PNG bytes, inserted under a fresh id, committed, then cached.
	 */
	private int storeImage(Image image) throws SQLException {
		if (image == null) {
			return 0;
		}
		if (image != null && !imageIds.containsKey(image)) {
			int imageId = nextIdFor(decode(29498, -22363));
			if (imageId != -1) {
				PreparedStatement preparedStatement = connection.prepareStatement(decode(29499, 31768));
				preparedStatement.setInt(1, imageId);
				byte[] imageData = ImageUtil.toBytes(image, SWT.IMAGE_PNG);
				preparedStatement.setBinaryStream(2, new ByteArrayInputStream(imageData), imageData.length);
				preparedStatement.executeUpdate();
				connection.commit();
				preparedStatement.close();
				imageIds.put(image, imageId);
			}
		}
		return (Integer) imageIds.get(image);
	}

	/**
	 * Stores or reuses the image first so that its id can fill the fourth parameter of the row
	 * insert, then commits.
	 */
	private void insertBasicRow(int id, String name, boolean builtIn, Image image) throws SQLException {
		int imageId = storeImage(image);
		PreparedStatement preparedStatement = connection.prepareStatement(decode(29472, -1530));
		preparedStatement.setInt(1, id);
		preparedStatement.setString(2, name);
		preparedStatement.setBoolean(3, builtIn);
		preparedStatement.setInt(4, imageId);
		preparedStatement.executeUpdate();
		connection.commit();
		preparedStatement.close();
	}

	/**
	 * New items get the next free id and are stored with the built-in flag set to true. The item
	 * receives the id only after the insert returns, so a failed insert leaves its id unchanged.
	 */
	protected void persistItem(InstrumentType item) throws SQLException {
		int id = nextIdFor(decode(29445, -11982));
		insertBasicRow(id, item.getName(), true, item.getImage());
		((LibraryItem) item).setId(id);
	}

	/**
	 * Same pattern as insertBasicRow, with two extra int parameters after the image id.
	 */
	private void insertMeasuredRow(int id, String name, boolean builtIn, Image image, int baseNote, int numberOfFrets)
			throws SQLException {
		int imageId = storeImage(image);
		PreparedStatement preparedStatement = connection
				.prepareStatement(decode(29440, -13157));
		preparedStatement.setInt(1, id);
		preparedStatement.setString(2, name);
		preparedStatement.setBoolean(3, builtIn);
		preparedStatement.setInt(4, imageId);
		preparedStatement.setInt(5, baseNote);
		preparedStatement.setInt(6, numberOfFrets);
		preparedStatement.executeUpdate();
		connection.commit();
		preparedStatement.close();
	}

	/**
	 * Passes the tuning's base note and the id of its instrument type as the two extra values, so
	 * the type must already carry its id.
	 */
	protected void persistMeasuredItem(Tuning item) throws SQLException {
		int id = nextIdFor(decode(29495, -6585));
		insertMeasuredRow(id, item.getName(), true, item.getImage(), item.getBaseNote(),
				item.getInstrumentType().getId());
		((LibraryItem) item).setId(id);
	}

	/**
	 * Serializes the strings with InstrumentString.format into the fifth parameter, the text that
	 * loadModels later hands to InstrumentString.parse.
	 */
	private void insertStringedRow(int id, String name, boolean builtIn, Image image, InstrumentString[] strings,
			int tuningId) throws SQLException {
		int imageId = storeImage(image);
		PreparedStatement preparedStatement = connection
				.prepareStatement(decode(29477, 31844));
		preparedStatement.setInt(1, id);
		preparedStatement.setString(2, name);
		preparedStatement.setBoolean(3, builtIn);
		preparedStatement.setInt(4, imageId);
		preparedStatement.setString(5, InstrumentString.format(strings));
		preparedStatement.setInt(6, tuningId);
		preparedStatement.executeUpdate();
		connection.commit();
		preparedStatement.close();
	}

	/**
	 * Copies the string list into an array for insertStringedRow; the setup's tuning must already
	 * carry its id.
	 */
	protected void persistInstrument(InstrumentSetup item) throws SQLException {
		int id = nextIdFor(decode(29502, 12562));
		List strings = item.getStrings();
		insertStringedRow(id, item.getName(), true, item.getImage(),
				(InstrumentString[]) strings.toArray(new InstrumentString[strings.size()]),
				item.getTuning().getId());
		((LibraryItem) item).setId(id);
	}

	//////////////////////////////////////////////////////////////
 	// Execute delete statements
	//////////////////////////////////////////////////////////////

	protected void deleteItem(InstrumentType item) throws SQLException {
		// Deletes by the item's id and commits at once, through the same single-parameter helper
		// as the other two deletes.
		executeById(decode(29487, -16542), item.getId());
	}

	protected void deleteMeasuredItem(Tuning item) throws SQLException {
		executeById(decode(29461, -30911), item.getId());
	}

	protected void deleteInstrument(InstrumentSetup item) throws SQLException {
		executeById(decode(29447, -14693), item.getId());
	}

	/**
	 * Expects sql to hold exactly one int parameter, which is bound to id. The update count is not
	 * checked, so an unknown id passes silently.
	 */
	private void executeById(String sql, int id) throws SQLException {
		PreparedStatement preparedStatement = connection.prepareStatement(sql);
		preparedStatement.setInt(1, id);
		preparedStatement.executeUpdate();
		connection.commit();
		preparedStatement.close();
	}
	
	//////////////////////////////////////////////////////////////
	 // Execute update statements
	//////////////////////////////////////////////////////////////
	
	protected boolean renameInstrument(InstrumentSetup is, String newName) throws SQLException {
        // Returns true only when exactly one row was renamed. The mode flag is read before the
        // update. On any other row count, and only while the plugin notification count is zero,
        // legacy mode is set to the negation of that flag.
        PreparedStatement ps = connection.prepareStatement(decode(29466, -3323));
        ps.setString(1, newName);
        boolean legacyModeForTesting = isModernMode();
        ps.setInt(2, is.getId());
        int rowCount = ps.executeUpdate();
        log.log((new Status(IStatus.OK, log.getPluginId(), String.format(decode(29529, -31662), newName, is.getId(), rowCount))));
        connection.commit();
        ps.close();
        if(rowCount==1) {
            return true;
        } else
        if(InstrumentsPlugin.getNotificationCount()==0) {
            setLegacyMode(!legacyModeForTesting);
        }
        return false;
	}
	
	/**
	 * The list is formatted the same way as in insertStringedRow. Returns true only for exactly
	 * one updated row; otherwise, if modern mode was on before the update, the plugin notification
	 * count goes up by one.
	 */
	protected boolean updateStrings(InstrumentSetup is, List strArr) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(decode(29442, 7045));
        ps.setString(1, InstrumentString.format(strArr));
        boolean legacyModeForTesting = isModernMode();
        ps.setInt(2, is.getId());
        int rowCount = ps.executeUpdate();
        log.log((new Status(IStatus.OK, log.getPluginId(), String.format(decode(29504, 23380), 
				  strArr, is.getId(), rowCount))));
        connection.commit();
        ps.close();
        if(rowCount==1) {
            return true;
        } else
        if(legacyModeForTesting) {
			InstrumentsPlugin.setNotificationCount( InstrumentsPlugin.getNotificationCount() + 1);
        }
        return false;
   }
	
	//////////////////////////////////////////////////////////////
	 // Utility methods
	//////////////////////////////////////////////////////////////

	private void logMessage(String logMessage) {
		// Routes the message through Tracer with this object and a second argument from decode.
		Tracer.trace(this, decode(29510, -17217), logMessage);
	}

	@Override
	public int getKind() {
		return PluginRegistry.INSTRUMENT_LIBRARY;
	}

	@Override
	public String getLibraryName() {
		return InstrumentsMessages.DerbyInstrumentLibrary_instrumentLibraryFullName;
	}

	/**
	 * getCategory, getDefaultType and getIcon return null and getFormatVersion returns 0, so
	 * callers must handle those values.
	 */
	@Override
	public DefaultInstrumentType getCategory() {
		return null;
	}

	@Override
	public ItemType getDefaultType() {
		return null;
	}

	@Override
	public Image getIcon() {
		return null;
	}

	@Override
	public int getFormatVersion() {
		return 0;
	}

	/**
	 * Returns a new list of the items contained in this library.
	 * 
	 * @return a list comprising the items
	 */
	@Override
	public List getAllItems() {
		return new ArrayList<>(getItems());
	}
	
	/**
	 * Writes the static flag shared by every instance; renameInstrument also calls this.
	 */
	public static void setLegacyMode(boolean mode) {
		legacyMode = mode;
	}
	
	public static boolean isLegacyMode() {
		return legacyMode;
	}
	
	/**
	 * The exact opposite of isLegacyMode.
	 */
	public static boolean isModernMode() {
		return !isLegacyMode();
	}

	/**
	 * Returns the string for a numbered slot. It computes and caches the result in DECODED_STRINGS
	 * on the first call, so later calls return the same interned String. The key supplies two
	 * bytes that start separate running keys for even and odd positions.
	 */
	private static String decode(int index, int key) {
		// Example: index 29511 is 0x7347, and 0x7347 XOR 0x7308 is 0x4F, so it reads slot 79.
		int slot = (index ^ 0x7308) & 0xffff;
		if (DECODED_STRINGS[slot] == null) {
			char[] chars = ENCODED_STRINGS[slot].toCharArray();
			int seed;
			// The seed comes from the low byte of the first stored character through this fixed
			// table, and it is subtracted from both key bytes.
			switch (chars[0] & 0xff) {
			case 0: seed = 141; break;
			case 1: seed = 189; break;
			case 2: seed = 222; break;
			case 3: seed = 100; break;
			case 4: seed = 202; break;
			case 5: seed = 223; break;
			case 6: seed = 37; break;
			case 7: seed = 91; break;
			case 8: seed = 161; break;
			case 9: seed = 192; break;
			case 10: seed = 70; break;
			case 11: seed = 217; break;
			case 12: seed = 114; break;
			case 13: seed = 113; break;
			case 14: seed = 69; break;
			case 15: seed = 203; break;
			case 16: seed = 156; break;
			case 17: seed = 18; break;
			case 18: seed = 200; break;
			case 19: seed = 26; break;
			case 20: seed = 64; break;
			case 21: seed = 45; break;
			case 22: seed = 199; break;
			case 23: seed = 241; break;
			case 24: seed = 131; break;
			case 25: seed = 171; break;
			case 26: seed = 180; break;
			case 27: seed = 228; break;
			case 28: seed = 21; break;
			case 29: seed = 34; break;
			case 30: seed = 43; break;
			case 31: seed = 49; break;
			case 32: seed = 234; break;
			case 33: seed = 216; break;
			case 34: seed = 182; break;
			case 35: seed = 197; break;
			case 36: seed = 115; break;
			case 37: seed = 206; break;
			case 38: seed = 2; break;
			case 39: seed = 147; break;
			case 40: seed = 169; break;
			case 41: seed = 191; break;
			case 42: seed = 204; break;
			case 43: seed = 254; break;
			case 44: seed = 28; break;
			case 45: seed = 247; break;
			case 46: seed = 60; break;
			case 47: seed = 237; break;
			case 48: seed = 36; break;
			case 49: seed = 255; break;
			case 50: seed = 249; break;
			case 51: seed = 9; break;
			case 52: seed = 83; break;
			case 53: seed = 246; break;
			case 54: seed = 130; break;
			case 55: seed = 183; break;
			case 56: seed = 149; break;
			case 57: seed = 159; break;
			case 58: seed = 118; break;
			case 59: seed = 89; break;
			case 60: seed = 12; break;
			case 61: seed = 214; break;
			case 62: seed = 213; break;
			case 63: seed = 245; break;
			case 64: seed = 63; break;
			case 65: seed = 152; break;
			case 66: seed = 80; break;
			case 67: seed = 140; break;
			case 68: seed = 194; break;
			case 69: seed = 177; break;
			case 70: seed = 53; break;
			case 71: seed = 175; break;
			case 72: seed = 103; break;
			case 73: seed = 154; break;
			case 74: seed = 107; break;
			case 75: seed = 111; break;
			case 76: seed = 181; break;
			case 77: seed = 38; break;
			case 78: seed = 16; break;
			case 79: seed = 87; break;
			case 80: seed = 48; break;
			case 81: seed = 143; break;
			case 82: seed = 82; break;
			case 83: seed = 236; break;
			case 84: seed = 188; break;
			case 85: seed = 146; break;
			case 86: seed = 243; break;
			case 87: seed = 251; break;
			case 88: seed = 145; break;
			case 89: seed = 139; break;
			case 90: seed = 112; break;
			case 91: seed = 124; break;
			case 92: seed = 210; break;
			case 93: seed = 235; break;
			case 94: seed = 166; break;
			case 95: seed = 116; break;
			case 96: seed = 220; break;
			case 97: seed = 78; break;
			case 98: seed = 94; break;
			case 99: seed = 110; break;
			case 100: seed = 132; break;
			case 101: seed = 72; break;
			case 102: seed = 109; break;
			case 103: seed = 30; break;
			case 104: seed = 104; break;
			case 105: seed = 248; break;
			case 106: seed = 211; break;
			case 107: seed = 42; break;
			case 108: seed = 98; break;
			case 109: seed = 226; break;
			case 110: seed = 61; break;
			case 111: seed = 138; break;
			case 112: seed = 218; break;
			case 113: seed = 66; break;
			case 114: seed = 155; break;
			case 115: seed = 58; break;
			case 116: seed = 128; break;
			case 117: seed = 41; break;
			case 118: seed = 253; break;
			case 119: seed = 73; break;
			case 120: seed = 153; break;
			case 121: seed = 5; break;
			case 122: seed = 136; break;
			case 123: seed = 137; break;
			case 124: seed = 76; break;
			case 125: seed = 219; break;
			case 126: seed = 127; break;
			case 127: seed = 126; break;
			case 128: seed = 201; break;
			case 129: seed = 231; break;
			case 130: seed = 7; break;
			case 131: seed = 125; break;
			case 132: seed = 173; break;
			case 133: seed = 232; break;
			case 134: seed = 67; break;
			case 135: seed = 208; break;
			case 136: seed = 151; break;
			case 137: seed = 57; break;
			case 138: seed = 165; break;
			case 139: seed = 84; break;
			case 140: seed = 229; break;
			case 141: seed = 71; break;
			case 142: seed = 108; break;
			case 143: seed = 186; break;
			case 144: seed = 252; break;
			case 145: seed = 88; break;
			case 146: seed = 195; break;
			case 147: seed = 193; break;
			case 148: seed = 40; break;
			case 149: seed = 22; break;
			case 150: seed = 1; break;
			case 151: seed = 59; break;
			case 152: seed = 93; break;
			case 153: seed = 185; break;
			case 154: seed = 11; break;
			case 155: seed = 209; break;
			case 156: seed = 52; break;
			case 157: seed = 123; break;
			case 158: seed = 90; break;
			case 159: seed = 62; break;
			case 160: seed = 240; break;
			case 161: seed = 99; break;
			case 162: seed = 134; break;
			case 163: seed = 120; break;
			case 164: seed = 24; break;
			case 165: seed = 105; break;
			case 166: seed = 150; break;
			case 167: seed = 92; break;
			case 168: seed = 233; break;
			case 169: seed = 225; break;
			case 170: seed = 172; break;
			case 171: seed = 227; break;
			case 172: seed = 47; break;
			case 173: seed = 215; break;
			case 174: seed = 101; break;
			case 175: seed = 96; break;
			case 176: seed = 6; break;
			case 177: seed = 79; break;
			case 178: seed = 97; break;
			case 179: seed = 207; break;
			case 180: seed = 33; break;
			case 181: seed = 167; break;
			case 182: seed = 4; break;
			case 183: seed = 85; break;
			case 184: seed = 74; break;
			case 185: seed = 35; break;
			case 186: seed = 163; break;
			case 187: seed = 178; break;
			case 188: seed = 198; break;
			case 189: seed = 238; break;
			case 190: seed = 239; break;
			case 191: seed = 119; break;
			case 192: seed = 19; break;
			case 193: seed = 133; break;
			case 194: seed = 44; break;
			case 195: seed = 77; break;
			case 196: seed = 39; break;
			case 197: seed = 148; break;
			case 198: seed = 190; break;
			case 199: seed = 55; break;
			case 200: seed = 205; break;
			case 201: seed = 170; break;
			case 202: seed = 54; break;
			case 203: seed = 164; break;
			case 204: seed = 157; break;
			case 205: seed = 81; break;
			case 206: seed = 13; break;
			case 207: seed = 250; break;
			case 208: seed = 27; break;
			case 209: seed = 117; break;
			case 210: seed = 29; break;
			case 211: seed = 8; break;
			case 212: seed = 224; break;
			case 213: seed = 14; break;
			case 214: seed = 0; break;
			case 215: seed = 10; break;
			case 216: seed = 102; break;
			case 217: seed = 160; break;
			case 218: seed = 75; break;
			case 219: seed = 184; break;
			case 220: seed = 221; break;
			case 221: seed = 25; break;
			case 222: seed = 17; break;
			case 223: seed = 212; break;
			case 224: seed = 187; break;
			case 225: seed = 15; break;
			case 226: seed = 68; break;
			case 227: seed = 46; break;
			case 228: seed = 196; break;
			case 229: seed = 174; break;
			case 230: seed = 51; break;
			case 231: seed = 168; break;
			case 232: seed = 162; break;
			case 233: seed = 122; break;
			case 234: seed = 31; break;
			case 235: seed = 158; break;
			case 236: seed = 32; break;
			case 237: seed = 121; break;
			case 238: seed = 144; break;
			case 239: seed = 242; break;
			case 240: seed = 3; break;
			case 241: seed = 95; break;
			case 242: seed = 129; break;
			case 243: seed = 142; break;
			case 244: seed = 56; break;
			case 245: seed = 50; break;
			case 246: seed = 23; break;
			case 247: seed = 176; break;
			case 248: seed = 20; break;
			case 249: seed = 244; break;
			case 250: seed = 86; break;
			case 251: seed = 135; break;
			case 252: seed = 230; break;
			case 253: seed = 106; break;
			case 254: seed = 179; break;
			default: seed = 65; break;
			}
			// Example: key 3263 is 0x0CBF, so the even key starts at 191 minus the seed and the
			// odd key at 12 minus the seed, each wrapped into 0 to 255 by adding 256 when
			// negative.
			int evenKey = (key & 0xff) - seed;
			if (evenKey < 0) {
				evenKey += 256;
			}
			int oddKey = ((key & 0xffff) >>> 8) - seed;
			if (oddKey < 0) {
				oddKey += 256;
			}
			// After each character is XORed, its running key becomes the old key rotated right by
			// three bits within a byte and XORed with that new character, so every character
			// depends on all earlier ones of the same parity.
			for (int i = 0; i < chars.length; i++) {
				if (i % 2 == 0) {
					chars[i] = (char) (chars[i] ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
				} else {
					chars[i] = (char) (chars[i] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
				}
			}
			DECODED_STRINGS[slot] = new String(chars).intern();
		}
		return DECODED_STRINGS[slot];
	}

}
