/*
 * Immutable title and type; MainActivity.selectItem acts on the type, and type 3 rows do nothing
 * when selected.
 */
package com.library.ui;

/**
 * A navigation drawer row: 0 dashboard, 1 contact us, 2 sign out, 3 section header, 4 linked
 * account.
 */
public class DrawerItem {
	private final String title;
	private final int type;

	public DrawerItem(String title, int type) {
		this.title = title;
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}
}
