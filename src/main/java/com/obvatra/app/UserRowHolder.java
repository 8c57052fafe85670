/*
 * Holds a user row's child views so that UserListAdapter looks them up once per inflated row and
 * reuses them through the row's tag.
 */
package com.obvatra.app;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

class UserRowHolder {
	public ImageButton unfollowButton;
	public ImageButton followButton;
	public ImageButton requestedButton;
	public TextView usernameLabel;
	public TextView fullnameLabel;
	public ImageView profilePicture;
}
