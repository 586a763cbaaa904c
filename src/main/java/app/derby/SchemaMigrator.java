/*
 * Fills in missing standard categories. Each position in the fixed name list becomes a row id, and
 * a row is inserted with no custom flag and icon id 0 unless a row with that id already exists.
 * Both statements are prepared once and reused across the loop, and everything is committed at the
 * end, so the connection must not be in auto-commit mode, where JDBC's commit throws.
 */
package app.derby;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Adds the standard categories (ids 1 to 8, below the custom ids) that the library's database lacks.
 */
public class SchemaMigrator {
	private final Connection connection;

	public SchemaMigrator(Connection connection) { this.connection = connection; }

	public void migrate() throws SQLException {
		// Array order fixes the ids: Guitar is 1, Ukulele 2, and so on up to Bass at 8; the
		// duplicate test expects Banjo at 5.
		String[] names = { InstrumentsMessages.StandardInstrumentDefinitions_categoryGuitar,
				InstrumentsMessages.StandardInstrumentDefinitions_categoryUkulele,
				InstrumentsMessages.StandardInstrumentDefinitions_categoryMandolin,
				InstrumentsMessages.StandardInstrumentDefinitions_categoryPortuguese,
				InstrumentsMessages.StandardInstrumentDefinitions_categoryBanjo,
				InstrumentsMessages.StandardInstrumentDefinitions_categoryBouzouki,
				InstrumentsMessages.StandardInstrumentDefinitions_categoryChapmanStick,
				InstrumentsMessages.StandardInstrumentDefinitions_categoryBass };
		try (PreparedStatement find = connection.prepareStatement("SELECT COUNT(*) FROM CATEGORY WHERE ID = ?");
				PreparedStatement insert = connection
						.prepareStatement("INSERT INTO CATEGORY (ID, NAME, IS_CUSTOM, ICON_ID) VALUES (?, ?, ?, ?)")) {
			// Ids run from 1 to names.length, so adding a name extends the range; only ids are
			// checked, so a same-named row under another id, such as the test's Banjo at 20, does
			// not stop an insert.
			for (int id = 1; id <= names.length; id++) {
				find.setInt(1, id);
				try (ResultSet found = find.executeQuery()) {
					found.next();
					// An existing id is skipped whatever name it holds.
					if (found.getInt(1) > 0) continue;
				}
				insert.setInt(1, id);
				insert.setString(2, names[id - 1]);
				insert.setBoolean(3, false);
				insert.setInt(4, 0);
				insert.executeUpdate();
			}
		}
		connection.commit();
	}
}
