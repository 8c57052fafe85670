/*
 * Shows a list of users, each row with a username, full name, rounded avatar and one of three
 * buttons: follow, unfollow or requested. The button is chosen by looking up the user in the
 * service's following map. The constructor copies the map's values into a new list, so rows follow
 * HashMap iteration order and later adds or removals in the map are not reflected. Clicks call
 * followUser or unfollowUser with the activity's actionListener and swap button visibility at
 * once, without waiting for the result.
 */
package com.obvatra.app;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.library.socialaccounts.models.BaseModelUser;
import com.library.socialaccounts.models.Following;
import com.library.socialaccounts.services.BaseService;
import com.socialelite.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UserListAdapter extends ArrayAdapter<BaseModelUser> {
    
    UserListActivity activity;
    DisplayImageOptions imageOptions;
    BaseService accountService;
    
    public UserListAdapter(final UserListActivity activity, final BaseService accountService, final HashMap<String, BaseModelUser> users) {
        super(activity, R.layout.userlist_row, new ArrayList<BaseModelUser>(users.values()));
        
        this.activity = activity;
        this.accountService = accountService;
        
        // The no_avatar image stands in while loading, for a null URL and on failure.
        // RoundedBitmapDisplayer(23) rounds avatar corners with a radius of 23 pixels.
        imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.no_avatar)
            .showImageForEmptyUri(R.drawable.no_avatar)
            .cacheInMemory(true)
            .showImageOnFail(R.drawable.no_avatar)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(23))
            .build();
    }
        
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View rowView = null;
    	UserRowHolder holder = null;

    	// A new row is inflated only when there is nothing to recycle, and its child views are
    	// cached in a UserRowHolder on the tag. Recycled rows reuse the holder, so every field
    	// below must be reset on each bind.
    	if (convertView == null) {

			rowView = activity.getLayoutInflater().inflate(R.layout.userlist_row, null);
    			
    		holder = new UserRowHolder();
    		holder.unfollowButton = (ImageButton) rowView.findViewById(R.id.unfollowButton);
    		holder.followButton = (ImageButton) rowView.findViewById(R.id.followButton);
    		holder.requestedButton = (ImageButton) rowView.findViewById(R.id.requestedButton);
    		holder.usernameLabel = (TextView) rowView.findViewById(R.id.usernameLabel);
    		holder.fullnameLabel = (TextView) rowView.findViewById(R.id.fullnameLabel);
    		holder.profilePicture = (ImageView) rowView.findViewById(R.id.profilePicture);

    		rowView.setTag(holder);
    	} else {
    		rowView = convertView;
    		// fill data
    		holder = (UserRowHolder) rowView.getTag();
    	}
    	
        final BaseModelUser user = getItem(position);
        
        // The click listeners read the user id from the clicked button's tag, so a recycled row
        // acts on the user it currently shows.
        holder.unfollowButton.setTag(user.userId);
        holder.followButton.setTag(user.userId);
        holder.requestedButton.setTag(user.userId);

        // Not in the following map shows follow. Present with privateUser true shows requested.
        // Present otherwise shows unfollow. A null privateUser counts as false.
        Following follow = accountService.getFollowingMap().get(user.userId);
        if (follow == null) {
        	holder.unfollowButton.setVisibility(View.GONE);
        	holder.followButton.setVisibility(View.VISIBLE);
        	holder.requestedButton.setVisibility(View.GONE);
        } else {
        	if ( follow.privateUser != null && follow.privateUser ) {
            	holder.unfollowButton.setVisibility(View.GONE);
            	holder.followButton.setVisibility(View.GONE);
            	holder.requestedButton.setVisibility(View.VISIBLE);
        	} else {
            	holder.unfollowButton.setVisibility(View.VISIBLE);
            	holder.followButton.setVisibility(View.GONE);
            	holder.requestedButton.setVisibility(View.GONE);
        	}
        }

        
        // Listeners are replaced on every bind. Each click shows the other button by looking it up
        // through the button's parent, which is cast to RelativeLayout, then hides itself.
        holder.unfollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageButton) ((RelativeLayout) v.getParent()).findViewById(R.id.followButton)).setVisibility(View.VISIBLE);
                accountService.unfollowUser((String) v.getTag(), activity.actionListener);
                v.setVisibility(View.GONE);
            }
        });

        // Requested sends the same unfollowUser call as unfollow and also returns the row to the
        // follow button.
        holder.requestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageButton) ((RelativeLayout) v.getParent()).findViewById(R.id.followButton)).setVisibility(View.VISIBLE);
                accountService.unfollowUser((String) v.getTag(), activity.actionListener);
                v.setVisibility(View.GONE);
            }
        });

        
        // After a follow, the row shows unfollow even for a private user. The requested state
        // appears only when a later bind finds privateUser set in the following map.
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageButton) ((RelativeLayout) v.getParent()).findViewById(R.id.unfollowButton)).setVisibility(View.VISIBLE);
                accountService.followUser((String) v.getTag(), activity.actionListener);
                v.setVisibility(View.GONE);
            }
        });
                
        // Colours are set on every bind, so a recycled row never keeps colours from elsewhere.
        holder.usernameLabel.setTextColor(Color.parseColor("#000000"));
        holder.fullnameLabel.setTextColor(Color.parseColor("#808080"));
            
        // A null username, full name or picture clears what a recycled row showed; a null picture
        // gets the options' empty-URI image.
        if (user.username != null) {
            holder.usernameLabel.setText(user.username);
        } else {
            holder.usernameLabel.setText("");
        }

        if (user.fullName != null) {
            holder.fullnameLabel.setText(user.fullName);
        } else {
            holder.fullnameLabel.setText("");
        }

        if (user.profilePicture != null) {
            ImageLoader.getInstance().displayImage(user.profilePicture, holder.profilePicture, imageOptions);
        } else {
            ImageLoader.getInstance().displayImage(null, holder.profilePicture, imageOptions);
        }
        
        return rowView;
    }
}
