/*
 * Holds the plug-in array in a static field; getPlugins returns null until setPlugins runs, and it
 * hands out the stored array itself.
 */
package app.instruments;

import app.instruments.plugin.InstrumentsPlugin;

/**
 * The running instruments plug-ins, and the identifier of the instrument library.
 */
public class PluginRegistry {
	public static final int INSTRUMENT_LIBRARY = 1;

	private static InstrumentsPlugin[] plugins;

	private PluginRegistry() {}

	public static InstrumentsPlugin[] getPlugins() { return plugins; }

	public static void setPlugins(InstrumentsPlugin[] plugins) { PluginRegistry.plugins = plugins; }
}
