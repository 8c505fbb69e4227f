package com.zalnodor.pixly;

/** Reaches the main menu's package-private rows for tests in other packages. */
public class MenuAccess {
	/** Triggers the nth (from 0) menu item whose label starts with label, as tapping it does. */
	public static void trigger(Pixly pixly, String label, int nth) {
		for (MenuItem[] row : pixly.mainMenu.items)
			for (MenuItem item : row)
				if (item.name.startsWith(label) && nth-- == 0) {
					item.action.trigger(pixly);
					return;
				}
		throw new AssertionError("no menu item " + label);
	}
}
