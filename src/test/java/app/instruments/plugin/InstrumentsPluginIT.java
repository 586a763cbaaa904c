/*
 * Launches Equinox as a child JVM from the packaged launcher jar with a fixed workspace, waits for
 * it to exit, and checks its console output. The workspace is wiped first, so the first run must
 * create the tables and load the eight categories, and the second run on the same workspace must
 * find them already stored.
 */
package app.instruments.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/**
 * Starts the packaged plug-in in Equinox with the README's command, twice, and reads what it printed.
 */
class InstrumentsPluginIT {
	private static final Path WORKSPACE = Path.of("target/osgi/workspace");

	private static String startHost() throws Exception {
		// Uses the running JVM's java binary; -consoleLog sends the platform log to the console,
		// which this test reads.
		Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				"target/osgi/plugins/org.eclipse.equinox.launcher.jar", "-data", WORKSPACE.toString(), "-consoleLog")
				.redirectErrorStream(true).start();
		// Error output is merged into the same stream; readAllBytes returns when the process
		// closes its output, and waitFor then bounds the exit at 60 seconds.
		String printed = new String(host.getInputStream().readAllBytes());
		assertTrue(host.waitFor(60, TimeUnit.SECONDS), printed);
		assertFalse(printed.contains("Unable to open the instrument library"), printed);
		assertTrue(printed.contains("Closing the instrument library"), printed);
		return printed;
	}

	@Test
	void pluginOpensTheLibraryInItsStateLocationAndClosesIt() throws Exception {
		if (Files.exists(WORKSPACE)) {
			try (Stream<Path> files = Files.walk(WORKSPACE)) {
				// Reverse order deletes children before their folders.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		String first = startHost();
		assertTrue(first.contains("Creating the instrument tables"), first);
		assertTrue(first.contains("Rows in category: 0"), first);
		// Counts matches by splitting: n matches give n+1 pieces, so eight loaded categories give
		// 9.
		assertEquals(8, first.split("Loaded category ").length - 1, first);
		// seg0 is a folder Derby creates inside a database, so its presence shows the database
		// lives in the plug-in's state location.
		assertTrue(Files.isDirectory(WORKSPACE.resolve(".metadata/.plugins/app.instruments/fretboards/seg0")));
		String second = startHost();
		assertFalse(second.contains("Creating the instrument tables"), second);
		// The second run finds the eight rows the first run stored.
		assertTrue(second.contains("Rows in category: 8"), second);
	}
}
