/*
 * Minimal read view of a library item: the element type of the base library's list and the
 * argument of its simple hooks.
 */
package app.core.model.instrument;

import org.eclipse.swt.graphics.Image;

/**
 * An item of the instrument library: its id, name and icon.
 */
public interface SimpleInstrument {
	int getId();

	String getName();

	Image getIcon();
}
