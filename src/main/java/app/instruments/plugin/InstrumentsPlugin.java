/*
 * Plugin activator that, on start, records itself as the shared instance and installs a
 * DerbyInstrumentLibrary exposed through getLibrary. On stop it commits that library's transaction
 * and clears both static references before the framework's stop runs. A static stopCount, set by
 * the class initializer and raised on some stops, decides whether start registers a two-slot
 * plugin array.
 */
package app.instruments.plugin;

import app.derby.DerbyInstrumentLibrary;
import app.instruments.PluginRegistry;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class InstrumentsPlugin extends Plugin {
	private static InstrumentsPlugin instance;
	
	private static int stopCount;
	
	private static DerbyInstrumentLibrary library;
	
	static {
		// At class initialization stopCount is still 0, so checkStartState returns 22 and
		// stopCount becomes 6.
		int state = checkStartState();
		if (state != 0) setStopCount(6);
	}
	
	public static void setStopCount(int count) { stopCount = count; }
	
	public static int getStopCount() { return stopCount; }
	
	/**
	 * Works only between start and stop, because instance is null outside that span.
	 */
	public static String getBundleName() { return getInstance().getBundle().getSymbolicName(); }
	
	public static int checkStartState() { return getStopCount() == 0 ? 22 : 0; }
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		InstrumentsPlugin.instance = this;
		DerbyInstrumentLibrary opened = new DerbyInstrumentLibrary();
		opened.install();
		// Assigned only after install returns, so a throwing install leaves the previous library
		// in place.
		library = opened;
		if (getStopCount() == 0) PluginRegistry.setPlugins(new InstrumentsPlugin[2]);
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		if (library != null) library.commitTransaction();
		library = null;
		InstrumentsPlugin[] plugins = PluginRegistry.getPlugins();
		InstrumentsPlugin.instance = null;
		super.stop(context);
		if (plugins == null) {
			final int count = getStopCount();
			// Counted only when PluginRegistry.getPlugins returned null.
			setStopCount(count + 1);
		}
	}
	
	public static InstrumentsPlugin getInstance() { return instance; }
	
	public static DerbyInstrumentLibrary getLibrary() { return library; }
}
