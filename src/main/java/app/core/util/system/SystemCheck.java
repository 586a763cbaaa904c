/*
 * Shows a modal question box on a temporary shell and reports whether the user chose Yes; the
 * title and message come from the map given at creation.
 */
package app.core.util.system;

import java.util.Map;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * A Yes/No question to the user, titled with the map's "title" entry and asking its "message" entry.
 */
public class SystemCheck {
	private final Map<String, String> properties;

	private SystemCheck(Map<String, String> properties) { this.properties = properties; }

	public static SystemCheck create(Map<String, String> properties) { return new SystemCheck(properties); }

	public boolean check() {
		// A throwaway shell parents the box and is disposed in finally, even when open throws.
		Shell shell = new Shell(Display.getDefault());
		try {
			MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			box.setText(properties.get("title"));
			box.setMessage(properties.get("message"));
			// open runs the event loop until the box closes; any answer but YES, including
			// dismissing the box, returns false.
			return box.open() == SWT.YES;
		} finally {
			shell.dispose();
		}
	}
}
