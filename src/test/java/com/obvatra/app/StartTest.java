/*
 * Launches while signed out and checks the title, the Sign Out label at drawer position 2 and the
 * placeholder dashboard: "-", "Never" and zero followers.
 */
package com.obvatra.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTestSupport {
	@Test
	public void signedOutStartShowsDrawerAndPlaceholderDashboard() throws Exception {
		launch();
		assertEquals("Dashboard", main.getSupportActionBar().getTitle());
		ListView drawer = (ListView) main.findViewById(com.socialelite.app.R.id.left_drawer);
		// getView with a null convertView builds the drawer row directly, without the ListView
		// laying out its children.
		TextView signOut = (TextView) drawer.getAdapter().getView(2, null, drawer).findViewById(com.socialelite.app.R.id.label);
		assertEquals("Sign Out", signOut.getText().toString());
		JSONObject user = dashboardData();
		assertEquals("-", user.getString("username"));
		assertEquals("Never", user.getString("lastUpdated"));
		assertEquals(0, user.getInt("followersCount"));
	}
}
