/*
 * Lambda type for database work, so that its body may throw SQLException.
 */
package app.core.util;

import java.sql.SQLException;

/**
 * Work on a database connection that may fail with an SQL error.
 */
@FunctionalInterface
public interface SqlWork {
	void run() throws SQLException;
}
