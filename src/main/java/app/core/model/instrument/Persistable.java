/*
 * Base for categories, instruments and tunings, holding the id, name, icon and custom flag; the
 * name setter is package-private, so only code in this package, such as the library's rename, can
 * change it.
 */
package app.core.model.instrument;

import org.eclipse.swt.graphics.Image;

/**
 * An item that the library stores: its id, name, icon and whether the user made it.
 */
public abstract class Persistable implements SimpleInstrument {
	private int id;
	private String name;
	private final Image icon;
	private final boolean custom;

	protected Persistable(boolean custom, int id, String name, Image icon) {
		this.custom = custom;
		this.id = id;
		this.name = name;
		this.icon = icon;
	}

	@Override
	public int getId() { return id; }

	/**
	 * Unlike the icon and the custom flag, the id can change after construction.
	 */
	public void setId(int id) { this.id = id; }

	@Override
	public String getName() { return name; }

	void setName(String name) { this.name = name; }

	@Override
	public Image getIcon() { return icon; }

	public boolean isCustom() { return custom; }

	/**
	 * Yields the name, which LibraryTesting.find matches items by.
	 */
	@Override
	public String toString() { return name; }
}
