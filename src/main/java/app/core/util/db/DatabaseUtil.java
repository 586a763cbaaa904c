/*
 * Wraps embedded Derby access around a database folder path. Connections come from a driver
 * instance loaded by class name, and shutting down relies on Derby reporting success as an
 * SQLException. The tests open, count and shut down the same folder between library installs, so
 * each install boots the database afresh.
 */
package app.core.util.db;

import app.core.util.PluginLog;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.function.Supplier;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Opens, counts and releases embedded Derby databases, and reads their images.
 */
public class DatabaseUtil {
	/** SQLState of a database that was shut down as asked. */
	private static final String SHUT_DOWN = "08006";

	private DatabaseUtil() {}

	public static Connection open(Path database, boolean create)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		// With create=true Derby builds the database if it is absent; with false, opening a
		// missing database fails.
		return connect("jdbc:derby:" + database + ";create=" + create);
	}

	@SuppressWarnings("deprecation")
	private static Connection connect(String url)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		// Connecting through the driver instance directly does not depend on the driver being
		// registered with DriverManager.
		Driver driver = (Driver) Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
		return driver.connect(url, new Properties());
	}

	public static void shutdown(Path database, Supplier<PluginLog> log) {
		try {
			// A successful shutdown of a single database throws SQLException with SQLState 08006,
			// so that state is the normal outcome and is not logged.
			connect("jdbc:derby:" + database + ";shutdown=true");
		} catch (SQLException e) {
			if (!SHUT_DOWN.equals(e.getSQLState())) {
				// The supplier builds the log only when there is an error to report.
				log.get().log(IStatus.ERROR, e.getMessage(), e);
			}
		} catch (ReflectiveOperationException e) {
			log.get().log(IStatus.ERROR, e.getMessage(), e);
		}
	}

	public static int rowCount(Connection connection, String table) throws SQLException {
		try (Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
			result.next();
			return result.getInt(1);
		}
	}

	/**
	 * The caller owns the returned Image and must dispose it; Display.getDefault creates a display
	 * on first use.
	 */
	public static Image readImage(InputStream stream) { return new Image(Display.getDefault(), stream); }
}
