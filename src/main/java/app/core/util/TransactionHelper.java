/*
 * Runs the given work once, directly, with no commit, rollback or retry around it; any
 * SQLException reaches the caller.
 */
package app.core.util;

import java.sql.SQLException;

/**
 * Runs work on a database connection, passing its SQL failure on.
 */
public class TransactionHelper {
	private TransactionHelper() {}

	public static void run(SqlWork work) throws SQLException { work.run(); }
}
