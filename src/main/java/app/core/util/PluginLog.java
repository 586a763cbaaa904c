/*
 * Builds Eclipse statuses tagged with the owner's bundle id and sends them to that bundle's log.
 * Outside OSGi, where FrameworkUtil finds no bundle, the id falls back to the package name and
 * statuses go to standard error. The convenience overloads all end in log(IStatus).
 */
package app.core.util;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Writes statuses to the Eclipse log of a class's bundle, or to standard error where the class has none.
 */
public class PluginLog {
	private final Class<?> owner;

	public PluginLog(Class<?> owner) { this.owner = owner; }

	public String getPluginId() {
		Bundle bundle = FrameworkUtil.getBundle(owner);
		// The package name serves as the plug-in id when no bundle loaded the class, as in plain
		// unit tests.
		return bundle != null ? bundle.getSymbolicName() : owner.getPackageName();
	}

	public void log(IStatus status) {
		// The bundle is looked up on every call, not cached.
		if (FrameworkUtil.getBundle(owner) != null) {
			ILog.of(owner).log(status);
		} else {
			System.err.println(status);
		}
	}

	public void log(int severity, String message) { log(severity, message, null); }

	public void log(int severity, String message, Throwable error) { log(new Status(severity, getPluginId(), message, error)); }

	public void log(String message, Throwable error) { log(IStatus.ERROR, message, error); }

	/**
	 * The lines are joined with the platform separator into one INFO status.
	 */
	public void log(String[] lines) { log(IStatus.INFO, String.join(System.lineSeparator(), lines)); }
}
