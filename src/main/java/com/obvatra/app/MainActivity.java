/*
 * onCreate registers with the session, attaches the service, builds the five drawer rows and shows
 * the dashboard through selectItem(0). Drawer taps go through selectItem, and sign-in screens
 * report back through onActivityResult. onResume reattaches the service, because a sign-in screen
 * attaches it to itself while open.
 */
package com.obvatra.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.library.socialaccounts.BaseActivity;
import com.library.socialaccounts.LinkItem;
import com.library.socialaccounts.purchase.AppSession;
import com.library.socialaccounts.services.BaseService;
import com.library.ui.DrawerItem;
import com.socialelite.app.R;

import java.util.ArrayList;

/**
 * The launcher: a navigation drawer beside the dashboard. A sign-in that returns "user_id" starts
 * the refresh.
 */
public class MainActivity extends BaseActivity {
	DrawerLayout drawerLayout;
	ListView drawerList;
	ArrayList<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
	DashboardFragment dashboard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Builds the service on first use with this activity, which super.onCreate just
		// registered, or reattaches an existing one.
		AppSession.getInstance().getSocialService().setActivity(this);

		ArrayList<LinkItem> accounts = new ArrayList<LinkItem>();
		accounts.add(new LinkItem("Instagram", "instagram.png"));
		drawerItems.add(new DrawerItem("Dashboard", 0));
		drawerItems.add(new DrawerItem("Contact Us", 1));
		drawerItems.add(new DrawerItem("Sign Out", 2));
		drawerItems.add(new DrawerItem("Accounts", 3));
		// Rows are added in type order, so here position equals type; selectItem still looks the
		// type up by position.
		drawerItems.add(new DrawerItem(accounts.get(0).title, 4));

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new DrawerMenuAdapter(this, drawerItems, accounts));
		drawerList.setOnItemClickListener(new DrawerItemClickListener(this));

		dashboard = new DashboardFragment();
		dashboard.activity = this;
		selectItem(0);
	}

	void selectItem(int position) {
		BaseService service = AppSession.getInstance().getSocialService();
		switch (drawerItems.get(position).getType()) {
			case 0:
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, dashboard).commit();
				break;
			case 1:
				// With no email setting this is a bare mailto: with no address.
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppSession.getInstance().getEmail())));
				break;
			case 2:
				logout();
				break;
			case 4:
				// The account row opens a sign-in only while no account is loaded; otherwise the
				// tap just closes the drawer.
				if (!service.isAccountLoaded()) {
					showSignIn();
				}
				break;
			default:
				break;
		}
		drawerLayout.closeDrawer(drawerList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppSession.getInstance().getSocialService().setActivity(this);
		// The commit in selectItem(0) is asynchronous, so updateUser waits until the fragment is
		// actually attached.
		if (dashboard.isAdded()) {
			dashboard.updateUser();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful sign-in that names a user starts the reload; Back or a failure changes
		// nothing.
		if (requestCode == SIGN_IN_REQUEST && resultCode == RESULT_OK && data.getStringExtra("user_id") != null) {
			AppSession.getInstance().getSocialService().setActivity(this);
			dashboard.reloadAll();
		}
	}

	@Override
	public void logout() {
		super.logout();
		// The base logout has already cleared the account, so the dashboard is redrawn without it.
		dashboard.updateUser();
	}
}
