/*
 * Shows one category of related accounts, chosen by the integer code in the launching intent's
 * "listType" extra, and lets the user open a listed account's profile or clear the three "recent"
 * categories. onCreate takes the shared social service from AppSession, builds actionListener,
 * wires row clicks, then calls setupList. setupList sets the title and fetches users on a
 * background task; refreshList then builds a UserListAdapter on the UI thread. The users map is
 * shared state: loadUsers fills it, refreshList hands it to the adapter, and actionListener reads
 * it to copy a user's names into the saved relationship.
 */
package com.obvatra.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.library.socialaccounts.BaseActivity;
import com.library.socialaccounts.purchase.AppSession;
import com.library.socialaccounts.models.BaseModelUser;
import com.library.socialaccounts.models.UnknownUser;
import com.library.socialaccounts.services.BaseService;
import com.library.socialaccounts.services.RelationType;
import com.library.socialaccounts.services.ResponseListener;
import com.library.socialaccounts.services.SessionListener;
import com.socialelite.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class UserListActivity extends BaseActivity implements DialogInterface.OnCancelListener {

    /**
     * Decoded once in onCreate. It picks the title, the empty-list text, whether the Clear menu
     * item exists and which ignoreAll call runs.
     */
    RelationType listType;
    BaseService service = null;
    UserListAdapter adapter = null;
    /**
     * Reset to false by both buttons of cancelClickListener and by onCancel.
     */
    Boolean dialogShowing = false;
    /**
     * Keyed by user id, since actionListener looks rows up with the id it receives. It is null
     * until loadUsers assigns it on the background thread.
     */
    HashMap<String, BaseModelUser> users = null;
    private TextView emptyView;
    /**
     * onSuccess takes a user id and a status. The Object is cast to String, so any other type
     * throws ClassCastException.
     */
    public ResponseListener actionListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_list);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        service = AppSession.getInstance().getSocialService();
        // The service is a session-wide instance, so it is pointed at this activity each time the
        // screen is created.
        service.setActivity(this);
        Bundle extras = this.getIntent().getExtras();
        // The extra must be a decimal integer string, or parseInt throws NumberFormatException.
        // For example, "3" becomes RelationType.fromCode(3).
        this.listType = RelationType.fromCode(Integer.parseInt(extras.getString("listType")));
        this.actionListener = new ResponseListener() {
            @Override
            public void onSuccess(final String userId, Object object) {
                String status = (String)object;
                // When the id is not in users, only userId is set on the record that gets saved.
                UnknownUser unknown = new UnknownUser();
                unknown.userId = userId;
                // The saved row keeps the listed user's names and picture.
                BaseModelUser listed = users.get(userId);
                if (listed != null) {
                    unknown.username = listed.username;
                    unknown.fullName = listed.fullName;
                    unknown.profilePicture = listed.profilePicture;
                }
                service.saveRelationship(unknown, status, new SessionListener() {
                    @Override
                    public void onSuccess(Object result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The save callback can arrive after the user has left the screen,
                                // so a finishing activity is left untouched.
                                if ( !isFinishing() ) {
                                    ListView listView = (ListView)findViewById(R.id.list);

                                    // getChildAt counts from the first visible row. If rows 10 to
                                    // 14 are visible and the match is at 13, the child index is 3.
                                    int firstListItemPosition = listView.getFirstVisiblePosition();
                                    int lastListItemPosition = listView.getLastVisiblePosition();

                                    // Re-bind only the visible row that belongs to this user
                                    for (int position = firstListItemPosition; position <= lastListItemPosition; position++) {
                                        BaseModelUser rowUser = (BaseModelUser)listView.getItemAtPosition(position);
                                        if ( userId.equals(rowUser.userId) ) {
                                            View view = listView.getChildAt(position - firstListItemPosition);
                                            // Passing the existing child as the convertView lets
                                            // the adapter redraw that one row instead of
                                            // rebuilding the list.
                                            listView.getAdapter().getView(position, view, listView);
                                            // Only the first matching row is re-bound.
                                            return;
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {

                    }
                });
            }

            @Override
            public void onError(int status, String error) {
                // A failed relationship lookup rebinds every row, so the clicked one shows its
                // stored state again.
                reloadTable();
            }
        };
        this.emptyView = (TextView)findViewById(R.id.empty_list_view);
        // The empty view shows the loading text until refreshList swaps in a per-type message.
        this.emptyView.setText(getString(R.string.loading));
        ListView list = (ListView)findViewById(R.id.list);
        list.setEmptyView(emptyView);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("ListView", "clicking on " + id);
                BaseModelUser listedUser = (BaseModelUser)parent.getItemAtPosition(position);
                // The "_u/" URL combined with setPackage aims at the Instagram app. When no
                // activity there resolves it, the plain web profile URL is opened instead.
                Uri uri = Uri.parse("http://instagram.com/_u/" + listedUser.username);
                Intent profileIntent = new Intent(Intent.ACTION_VIEW, uri);

                profileIntent.setPackage("com.instagram.android");

                if (isIntentHandled(getApplicationContext(), profileIntent)) {
                    startActivity(profileIntent);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + listedUser.username)));
                }
            }
        });

        setupList();
    }

    /**
     * Returns true when at least one activity matches. MATCH_DEFAULT_ONLY counts only activities
     * that accept CATEGORY_DEFAULT, which is what startActivity needs for an implicit intent.
     */
    final boolean isIntentHandled( Context context, Intent intent ) {
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return infos.size() > 0;
    }

    private void setupList() {

        Log.d("UserListActivity", "loading list type = " + this.listType);
        // A type not listed below leaves the title empty.
        String title = "";
        if (this.listType == RelationType.FOLLOWERS) {
            title = "Followers";

        } else if (this.listType == RelationType.FOLLOWING) {
            title = "Following";

        } else if (this.listType == RelationType.NEW_FOLLOWERS) {
            title = "New Followers";

        } else if (this.listType == RelationType.NEW_UNFOLLOWERS) {
            title = "Have Unfollowed Me";

        } else if (this.listType == RelationType.THEY_NOT_FOLLOWING_BACK) {
            title = "Are Not Following Back";

        } else if (this.listType == RelationType.IM_NOT_FOLLOWING_BACK) {
            title = "I'm Not Following Back";
        } else if (this.listType == RelationType.BLOCKED_ME) {
            title = "Users Who Blocked Me";
        }
        setTitle(title);
        // Failures while setting the action bar title are only printed, so loading still starts.
        try {
            getSupportActionBar().setTitle( title );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // loadUsers runs off the UI thread. Its task is already complete, so the onSuccess
        // continuation runs right away on that same background thread, which is why refreshList is
        // posted with runOnUiThread.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                loadUsers().onSuccess(new Continuation<String, Object>() {
                    @Override
                    public Object then(Task<String> task) throws Exception {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ( !isFinishing() ) {
                                    refreshList();
                                }
                            }
                        });

                        return null;
                    }
                });

                return null;
            }
        });
    }

    /**
     * Builds a new adapter from the current users map on every call, instead of updating the old
     * one. It also replaces the loading text with the empty message for this list type.
     */
    final void refreshList() {
        adapter = new UserListAdapter(UserListActivity.this, service, users);
        ListView list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);

        emptyView = (TextView)findViewById(R.id.empty_list_view);
        if (listType == RelationType.NEW_FOLLOWERS) {
            emptyView.setText(getString(R.string.no_recent_new_followers));
        } else if (listType == RelationType.NEW_UNFOLLOWERS) {
            emptyView.setText(getString(R.string.no_recent_unfollowers));
        } else if (listType == RelationType.BLOCKED_ME) {
            emptyView.setText(getString(R.string.no_recent_blocked_me));
        } else {
            emptyView.setText(getString(R.string.no_users));
        }
        list.setEmptyView(emptyView);

        // invalidateViews forces the visible rows to redraw from the new adapter.
        adapter.notifyDataSetChanged();
        list.invalidateViews();
    }

    /**
     * The fetch is synchronous, and the returned task is already completed with a fixed string
     * that setupList ignores. The task form exists only so the caller can chain an onSuccess
     * continuation.
     */
    public Task<String> loadUsers() {
        final TaskCompletionSource<String> tcs = new TaskCompletionSource<String>();

        users = service.getUsersByType(listType);
        tcs.setResult("The good result.");

        return tcs.getTask();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the three "recent" categories get a Clear item. It is added without an id, so
        // onOptionsItemSelected finds it by its title.
        if (listType == RelationType.NEW_FOLLOWERS
                || listType == RelationType.NEW_UNFOLLOWERS
                || listType == RelationType.BLOCKED_ME) {
            MenuItem item = menu.add("Clear");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;

        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();

        } else if (menuItem.getTitle().toString().equals("Clear")) {
            showClearDialog();
        } else {
            result = false;
        }

        return result;
    }

    public void showClearDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Other list types show no dialog.
        if (listType == RelationType.NEW_FOLLOWERS) {
            builder.setMessage("Are you sure you want to clear all recent followers?")
                    .setPositiveButton("Clear List", clearClickListener)
                    .setNegativeButton(getString(R.string.cancel), clearClickListener)
                    .show();
        } else if (listType == RelationType.NEW_UNFOLLOWERS) {
            builder.setMessage("Are you sure you want to clear all recent unfollowers?")
                    .setPositiveButton("Clear List", clearClickListener)
                    .setNegativeButton(getString(R.string.cancel), clearClickListener)
                    .show();
        } else if (listType == RelationType.BLOCKED_ME) {
            builder.setMessage("Are you sure you want to clear all recent blocks?")
                    .setPositiveButton("Clear List", clearClickListener)
                    .setNegativeButton(getString(R.string.cancel), clearClickListener)
                    .show();
        }
    }

    /**
     * On the positive button, tells the service to ignore every entry of the current recent
     * category and zeroes that category's counter on the session's account, then empties the
     * adapter. The negative button does nothing.
     */
    DialogInterface.OnClickListener clearClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int choice) {
            switch (choice) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (listType == RelationType.NEW_FOLLOWERS) {
                        service.ignoreAllFollowers();
                        AppSession.getInstance().getSocialService().getAccount().newFollowersCount = 0;
                    } else if (listType == RelationType.NEW_UNFOLLOWERS) {
                        service.ignoreAllUnfollowers();
                        AppSession.getInstance().getSocialService().getAccount().newUnfollowersCount = 0;
                    } else if (listType == RelationType.BLOCKED_ME) {
                        service.ignoreAllBlocks();
                        AppSession.getInstance().getSocialService().getAccount().blockedMeCount = 0;
                    }

                    // notifyDataSetInvalidated makes the list redraw as empty, so the empty view
                    // with this type's message appears.
                    adapter.clear();
                    adapter.notifyDataSetInvalidated();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Either button only resets dialogShowing.
     */
    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    dialogShowing = false;
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialogShowing = false;
                    break;
            }
        }
    };

    /**
     * Called when a dialog is dismissed with back or an outside tap, neither of which sends a
     * button click.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dialogShowing = false;
    }

    /**
     * Fetches no new data. It only makes the current adapter re-bind its rows, on the UI thread
     * and only while the activity is not finishing.
     */
    public void reloadTable() {
        Log.e("UserListActivity", "reloading table!");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( !isFinishing() ) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
