/*
 * Plain mutable holder with public fields; MainActivity builds one per linked account and hands
 * the list to the drawer adapter.
 */
package com.library.socialaccounts;

/**
 * A linked social account shown in the drawer: its title and the file name of its icon.
 */
public class LinkItem {
	public String title;
	public String image;

	public LinkItem(String title, String image) {
		this.title = title;
		this.image = image;
	}
}
