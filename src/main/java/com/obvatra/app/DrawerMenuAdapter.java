/*
 * Builds navigation drawer rows from DrawerItem entries and picks each row's icon by the item's
 * type. Types 0 to 2 get fixed drawables, type 3 uses a separate header layout, and type 4 loads a
 * remote icon for the linked account whose title matches. A fresh row is inflated on every getView
 * call, and convertView is never reused.
 */
package com.obvatra.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.library.socialaccounts.LinkItem;
import com.library.ui.DrawerItem;
import com.socialelite.app.R;

import java.util.ArrayList;

public class DrawerMenuAdapter extends ArrayAdapter<DrawerItem> {

	private final Context context;
	private final ArrayList<DrawerItem> items;
	private final ArrayList<LinkItem> accounts;
	/**
	 * Remote icons are cached in memory and on disk, and the image's EXIF orientation is honoured.
	 */
	DisplayImageOptions imageOptions;

	public DrawerMenuAdapter(Context context, ArrayList<DrawerItem> items, ArrayList<LinkItem> accounts) {
		super(context, R.layout.drawer_list_item, items);
		this.context = context;
		this.items = items;
		this.accounts = accounts;
		this.imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
                .build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.drawer_list_item, parent, false);

		
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		
		textView.setText(items.get(position).getTitle());

		if ( items.get(position).getType() == 0) {
			imageView.setImageResource(R.drawable.menu_dashboard);
		} else if (items.get(position).getType() == 1) {
			imageView.setImageResource(R.drawable.menu_contactus);
		} else if (items.get(position).getType() == 2) {
			imageView.setImageResource(R.drawable.menu_signout);
		} else if (items.get(position).getType() == 3) {
			// Header rows return their own layout with only a label, so the icon view inflated
			// above is discarded.
			View headerView = inflater.inflate(R.layout.drawer_list_header, parent, false);
			TextView label = (TextView) headerView.findViewById(R.id.label);
			label.setText(items.get(position).getTitle());
			return headerView;
		} else if ( items.get(position).getType() == 4 ) {
			// Social Network Logo
			for (LinkItem item : this.accounts) {
				if ( item.title.equals(items.get(position).getTitle())) {
					// The icon URL is a fixed base plus the account's image name.
					ImageLoader.getInstance()
					  .displayImage( "https://s3.amazonaws.com/assets.appmaker.example/icons/" + item.image,
					      imageView,
					      this.imageOptions );
				}
			}
		}

		return rowView;
	}
}
