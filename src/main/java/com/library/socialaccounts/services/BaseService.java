/*
 * Keeps a local ActiveAndroid copy of one account's followers, followed users, unfollowers and
 * users who block it, and drives the progress and error dialogs shown around syncing them. Before
 * saveAllUsers runs, followers, following, currentFollowerIds and currentFollowingIds must be
 * filled. saveAllUsers then runs saveFollowers, saveFollowing and reloadCounters in that order:
 * the two saves diff the stored rows against the fresh lists, and reloadCounters writes the totals
 * onto the UserAccount. Users who drop out of either list are queued in unknownUsers, and
 * processUnknownUsers hands them to checkRelationship. Count and list queries share static id and
 * row caches that clearCaches resets. Most UI work is posted to the activity's UI thread, and the
 * dialogShowing flag keeps most alerts to one at a time.
 */
package com.library.socialaccounts.services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.library.socialaccounts.BaseActivity;
import com.library.socialaccounts.R;
import com.library.socialaccounts.models.ActionRequest;
import com.library.socialaccounts.models.BaseModelUser;
import com.library.socialaccounts.models.BlocksMe;
import com.library.socialaccounts.models.Follower;
import com.library.socialaccounts.models.Following;
import com.library.socialaccounts.models.Like;
import com.library.socialaccounts.models.MediaItem;
import com.library.socialaccounts.models.Unfollower;
import com.library.socialaccounts.models.UnknownUser;
import com.library.socialaccounts.models.UserAccount;
import com.library.socialaccounts.purchase.PreferenceStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Shared base for the per-account services. Subclasses override getAccountType, getServiceName,
 * the refresh methods and the follow and unfollow actions. The base actions report
 * onError(0, null), so a caller's callback still completes when a subclass leaves one out. The
 * caches further down are static, so every instance shares them.
 */
public class BaseService {

    public static int STATE_NONE = 0;
    public static int STATE_ACTIVE = 1;
    public static int STATE_PENDING = 2;
    public static int STATE_DONE = 3;
    public static int MODE_SINGLE = 1;
    public static int MODE_MULTI = 2;

    public static int MAX_ACTIONS = 6;

    public static String ACTIONS_PER_HOUR_KEY = "kServiceActionsPerHour";
    public static String API_VERSION_KEY = "kServiceAPIVersion";
    public static String SERVICE_MODE_KEY = "kServiceMode";

    public static String PRIVATE_MODE = "PRIVATE";
    public static String EXPLICIT_MODE = "EXPLICT";
    public static String IMPLICIT_MODE = "IMPLICT";

    public static String ANDROID_GUID_KEY = "kAndroidGUID";
    public static String PREMIUM_PACK_KEY = "kAppPremiumPack";
    public static String APP_VERSION_KEY = "kAppVersion";
    public static String APP_INSTALL_DATE_KEY = "kAppInstallDate";
    public static String GCM_TOKEN_KEY = "kGCMToken";
    public static String DEVICE_ID_KEY = "kDeviceID";
    public static String OFFER_WALL_KEY = "kServiceOfferWall";
    public static String COINS_PER_FOLLOW_KEY = "kServiceCoinsPerFollow";
    public static String COINS_PER_FOLLOWER_KEY = "kServiceCoinsPerFollower";
    public static String COINS_PER_REWARD_VIDEO_KEY = "kServiceCoinsPerRewardVideo";
    public static String VALIDATE_INCOMING_KEY = "kServiceValidateIncomingUsers";
    public static String VALIDATE_OUTGOING_KEY = "kServiceValidateOutgoingUsers";
    public static String FOLLOWING_TIME_OFFSET_KEY = "kServiceFollowingTimeOffset";
    public static String FOLLOWING_TIME_OFFSET_MAX_KEY = "kServiceFollowingTimeOffsetMax";
    public static String INSTAGRAM_CLIENT_ID_KEY = "kServiceInstagramClientID";
    public static String INSTAGRAM_REDIRECT_URI_KEY = "kServiceInstagramRedirectURI";
    public static String LOGIN_URI_KEY = "kServiceLoginURI";
    public static String IAP_PACKS_KEY = "kServiceIAPPacks";
    public static String STRIPE_KEY = "kServiceStripe";
    public static String SHARED_APPS_KEY = "kSharedApps";

    public static String NO_USER = "nouser";
    public static String NONE_ACTION = "none";
    public static String ACTION_FOLLOWS = "follows";
    public static String ACTION_BLOCKS = "blocks";
    public static String ACTION_REQUESTED = "requested";
    public static String ACTION_FOLLOWED_BY = "followed_by";

    protected String authorizationUrl;
    protected StringListener listener;

    /**
     * Progress of the current processUnknownUsers batch. pendingCount is how many checks were
     * started, and completedCount is how many have called back, whether they succeeded or failed.
     */
    protected int pendingCount = 0;
    protected int completedCount = 0;

    /**
     * Set by saveRelationship as soon as it gets a non-null user id and status, and cleared again
     * by clearCaches.
     */
    public Boolean hasChanges = false;
    /**
     * Set by saveFollowers when the store held no followers for the account, which marks every
     * follower saved in that sync as already seen.
     */
    protected Boolean noExistingFollowers = false;
    /**
     * Guards showVerifyDialog, showLoginDialog, showErrorMessage, showAlert and showUpdateRequired
     * so only one of them is open at a time. Their buttons and cancel handlers set it back to
     * false.
     */
    protected Boolean dialogShowing = false;
    /**
     * A separate guard for showUpdateDialog, so an update prompt neither waits for nor blocks the
     * dialogs guarded by dialogShowing.
     */
    protected Boolean updateDialogShowing = false;
    /**
     * While true, hideProgress leaves the dialog on screen, just as it does while loading is true.
     */
    public Boolean suppressProgress = false;
    public Boolean loadingFollowers = false;
    public Boolean loadingFollowing = false;
    protected Boolean isRetrying = false;
    /**
     * resetState sets this to 0.
     */
    public int progressMax = 2;
    protected Boolean signedOut = false;

    public Boolean loading = false;
    protected int failureCount = 0;

    /**
     * The row for the signed-in account. Nearly every query below reads account.userId or
     * account.accountId, so loadAccount or setAccount must run first.
     */
    public UserAccount account;
    /**
     * Created lazily by showProgress. hideProgress sets it back to null once it dismisses it, so
     * the next showProgress builds a fresh dialog.
     */
    public ProgressDialog progressDialog;
    /**
     * Fresh lists that saveFollowers and saveFollowing merge into the store. Both must be non-null
     * before saveAllUsers runs.
     */
    public ArrayList<Follower> followers;
    public ArrayList<Following> following;

    /**
     * Users that were stored as followers or followed accounts but are missing from the latest
     * ids. saveFollowers and saveFollowing append to it, and processUnknownUsers checks at most
     * 100 of them. It must be non-null before any of these run.
     */
    protected ArrayList<UnknownUser> unknownUsers;
    /**
     * Ids from the latest fetch. A stored row whose UserId is not in the matching list is treated
     * as no longer following or followed.
     */
    public ArrayList<String> currentFollowerIds;
    public ArrayList<String> currentFollowingIds;

    public BaseActivity activity;
    protected PreferenceStore preferences;
    int pageIndex = 0;
    ArrayList<HashMap<String, String>> rawRows = null;
    /**
     * These four caches are static, so every instance shares them. The get...Map and get...Ids
     * methods build them on first use, and clearCaches drops them.
     */
    public static HashMap<String, Following> followingCache;
    public static HashMap<String, BlocksMe> blockedMeCache;
    public static ArrayList<String> followerIdCache;
    public static ArrayList<String> followingIdCache;

    /**
     * The PreferenceStore is built from the activity passed here. A later setActivity does not
     * rebuild it.
     */
    public BaseService(BaseActivity activity) {
        this.activity = activity;
        this.preferences = new PreferenceStore(this.activity);
    }

    public void onStart(){

    }

    /**
     * A subclass returns its account type here. The value is stamped onto new rows created in
     * loadAccount, saveFollowers and saveFollowing.
     */
    public String getAccountType(){
        return "";
    }

    public PreferenceStore getPreferences() {
        return preferences;
    }

    public UserAccount getAccount() {
        return account;
    }

    public void setAccount(UserAccount account) {
        this.account = account;
    }

    /**
     * Does nothing when an account is already set. Otherwise it loads the row whose UserId
     * matches, or creates and saves an active one. In a created row accountId equals userId, so
     * queries keyed by either field find the same rows.
     */
    public void loadAccount(String userId) {
        if (this.account == null) {
            UserAccount account = new Select().from(UserAccount.class).where("UserId = ?", userId).executeSingle();
            if (account != null) {
                this.account = account;
            } else {
                this.account = new UserAccount();
                this.account.userId = userId;
                this.account.accountType = this.getAccountType();
                this.account.accountId = userId;
                this.account.active = true;
                this.account.save();
            }
        }
    }

    public String getServiceName() {
        return "";
    }

    public void fetchAccountData(String username, String profilePicture, SessionListener callback) {

    }

    /**
     * Clears loading and suppressProgress before calling hideProgress, because hideProgress will
     * not dismiss the dialog while either flag is true.
     */
    public void resetState() {
        this.loading = false;
        this.suppressProgress = false;
        this.progressMax = 0;
        this.hideProgress();
    }

    public Boolean isAccountLoaded() {
        if (this.account == null) {
            return false;
        }
        return true;
    }

    /**
     * Unlike isAccountLoaded, this also returns false after setSignedOut(true). showLoginDialog
     * and showErrorMessage set signedOut back to false.
     */
    public Boolean isReady() {
        if (this.account == null || this.signedOut) {
            return false;
        }
        return true;
    }

    public Boolean isLoading() {
        return loading;
    }

    public void setSignedOut(Boolean signedOut) {
        this.signedOut = signedOut;
    }

    /**
     * Caches are cleared first so that no later count reuses ids from the removed account.
     * deleteAllData then empties every table for all accounts, not only this one. Any exception is
     * printed and swallowed.
     */
    public void logout() {
        clearCaches();
        try {
            if(account!=null) {
                this.account.delete();
            }
            this.deleteAllData();
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    public void refreshProfile(SessionListener callback) {

    }

    public void refreshRelations(SessionListener callback) {

    }

    /**
     * Runs on a Bolts background thread. The caches are dropped first so the two
     * not-following-back counts re-read the ids just written by the saves. The callback is invoked
     * on that background thread, not on the UI thread.
     */
    public void reloadCounters(final SessionListener callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                clearCaches();
                account.followersCount = countFollowers();
                account.followingCount = countFollowing();
                account.newFollowersCount = countNewFollowers();
                account.newUnfollowersCount = countNewUnfollowers();
                account.themNotFollowingBackCount = countThemNotFollowingBack();
                account.imNotFollowingBackCount = countImNotFollowingBack();
                Log.d("Service","reloaded counters");
                account.save();

                if (callback != null) {
                    callback.onSuccess(null);
                }
                return null;
            }
        });
    }

    public void reloadFollowers(SessionListener callback) {
        if (callback != null) {
            callback.onError(0, null);
        }
    }

    public void reloadFollowing(SessionListener callback) {
        if (callback != null) {
            callback.onError(0, null);
        }
    }

    /**
     * Requires a non-null unknownUsers list, a loaded account and a non-null callback. An empty
     * list just recounts the BlocksMe rows and succeeds at once.
     */
    public void processUnknownUsers(final SessionListener callback) {
        if (unknownUsers.size() == 0) {
            this.account.blockedMeCount = countBlockedMe();
            callback.onSuccess(null);
        } else {
            // At most 100 users are checked per call. For example, 150 unknown users cap
            // pendingCount at 100, so only indexes 0 to 99 are passed to checkRelationship. The
            // callback fires when the hundredth result arrives, and the other 50 stay in the list.
            pendingCount = unknownUsers.size();
            completedCount = 0;
            if (unknownUsers.size() > 100) {
                this.account.blockedMeCount = countBlockedMe();
                pendingCount = 100;
            }

            int index = 0;

            for (UnknownUser unknownUser : unknownUsers) {
                if (pendingCount > index) {
                    checkRelationship(unknownUser, true, new ResultListener() {
                        @Override
                        public void onSuccess(String status, String relation) {
                            // The base checkRelationship calls back at once, so with it the
                            // callback can fire before this loop ends.
                            completedCount++;

                            // Success and error both count toward completion and both end in
                            // onSuccess, so one failed check does not stall the batch. The
                            // BlocksMe count is taken after the last check so that rows saved
                            // during the checks are included.
                            if (completedCount == pendingCount) {
                                account.blockedMeCount = countBlockedMe();
                                callback.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            completedCount++;

                            if (completedCount == pendingCount) {
                                account.blockedMeCount = countBlockedMe();
                                callback.onSuccess(null);
                            }
                        }
                    });
                }

                index++;
            }
        }
    }

    public void fetchRecentMedia(String userId, Integer count, SessionListener callback) {
        if (callback != null) {
            callback.onError(0, null);
        }
    }

    public void followUser(String userId, ResponseListener listener) {
        if (listener != null) {
            listener.onError(0, null);
        }
    }

    public void unfollowUser(String userId, ResponseListener listener) {
        if (listener != null) {
            listener.onError(0, null);
        }
    }


    /**
     * processUnknownUsers counts an error as a finished check, so with this base version a batch
     * still completes.
     */
    public void checkRelationship(UnknownUser unknownUser, Boolean saveStatus, ResultListener listener) {
        if (listener != null) {
            listener.onError(0, null);
        }
    }

    /**
     * Runs synchronously on the caller's thread inside one ActiveAndroid transaction and returns a
     * task that is already complete. It first merges this.followers into the stored Follower rows,
     * then turns stored followers missing from currentFollowerIds into Unfollower rows. followers,
     * currentFollowerIds and unknownUsers must all be non-null.
     */
    public Task<Void> saveFollowers() {
        Log.d("Service","Saving followers");
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        ActiveAndroid.beginTransaction();
        List<? extends BaseModelUser> existingFollowers = this.getFollowers();
        HashMap<String, Follower> existingFollowerMap = new HashMap<>();

        for (BaseModelUser baseModelUser : existingFollowers
                ) {
            // Matching uses the first stored row for each UserId. A repeated UserId triggers a
            // delete of the repeated row.
            if (!existingFollowerMap.containsKey(baseModelUser.userId)) {
                existingFollowerMap.put(baseModelUser.userId, (Follower) baseModelUser);
            } else {
                try {
                    baseModelUser.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        Log.d("Service", "got " + existingFollowerMap.size() + " existing followers");

        Log.d("Service", "got " + followers.size() + " new followers");

        // Unfollower rows are indexed by UserId so that a follower who comes back can have their
        // unfollow record removed below.
        List<? extends BaseModelUser> existingUnfollowers = this.getUnfollowers();
        HashMap<String, Unfollower> existingUnfollowerMap = new HashMap<>();


        // If two Unfollower rows share a UserId, the later one in the query result replaces the
        // earlier one in the map.
        for (BaseModelUser baseModelUser : existingUnfollowers
                ) {
            Unfollower unfollower = (Unfollower) baseModelUser;
            existingUnfollowerMap.put(baseModelUser.userId, unfollower);
       }

        // On the first sync every follower is stored as already seen
        if (existingFollowers.size() == 0) {
            this.noExistingFollowers = true;
        } else {
            this.noExistingFollowers = false;
        }

        Log.d("Service", "got " + existingUnfollowers.size() + " existing unfollowers");


        // Each fresh follower either becomes a new row or refreshes the stored row's username,
        // full name and picture. A new row counts as a new follower because ignored is false,
        // except on a first sync.
        for (Follower follower : this.followers) {
            Follower existingFollower = existingFollowerMap.get(follower.userId);
            if (existingFollower == null) {
                Follower newFollower = new Follower();
                newFollower.accountId = account.accountId;
                newFollower.accountType = this.getAccountType();
                newFollower.userId = follower.userId;
                newFollower.username = follower.username;
                newFollower.fullName = follower.fullName;
                newFollower.profilePicture = follower.profilePicture;
                newFollower.date = new Date();
                newFollower.lastChecked = new Date();
                newFollower.ignored = false;
                // On a first sync ignored is true and date is null, so countNewFollowers and
                // getNewFollowers leave these rows out.
                if (noExistingFollowers) {
                    newFollower.ignored = true;
                    newFollower.date = null;
                }
                newFollower.save();

                // A user who had unfollowed and is now back loses their Unfollower row, and
                // removeBlockedMe drops any stored block record for them.
                Unfollower unfollower = existingUnfollowerMap.get(follower.userId);
                if(unfollower!=null){
                    unfollower.delete();
                }
                removeBlockedMe(follower.userId);

            } else {
                // Each field is compared on its own. A null stored value always counts as changed,
                // and the row is written at most once.
                Boolean needsSave = false;
                if (existingFollower.username == null || !existingFollower.username.equals(follower.username)) {
                    existingFollower.username = follower.username;
                    needsSave = true;
                }
                if (existingFollower.fullName == null || !existingFollower.fullName.equals(follower.fullName)) {
                    existingFollower.fullName = follower.fullName;
                    needsSave = true;
                }

                if (existingFollower.profilePicture == null || !existingFollower.profilePicture.equals(follower.profilePicture)) {
                    existingFollower.profilePicture = follower.profilePicture;
                    needsSave = true;
                }

                if (needsSave) {
                    existingFollower.save();
                }

            }

        }
        // Iterates the list read at the start, so the rows added by the loop above are not
        // considered here.
        for (BaseModelUser existingFollower : existingFollowers
                ) {
            // A stored follower missing from currentFollowerIds is queued as an unknown user.
            // Their Unfollower record is created, or reset if one exists, as un-ignored with the
            // current time, so it counts as a new unfollower. Their Follower row is then deleted.
            if (!currentFollowerIds.contains(existingFollower.userId)) {
                UnknownUser unknownUser = new UnknownUser();
                unknownUser.userId = existingFollower.userId;
                unknownUser.username = existingFollower.username;
                unknownUser.fullName = existingFollower.fullName;
                unknownUser.profilePicture = existingFollower.profilePicture;
                unknownUsers.add(unknownUser);

                Unfollower unfollower = findUnfollower(existingFollower.userId);

                if (unfollower == null) {
                    unfollower = new Unfollower();
                    unfollower.accountId = account.accountId;
                    unfollower.accountType = this.getAccountType();
                    unfollower.userId = existingFollower.userId;
                    unfollower.username = existingFollower.username;
                    unfollower.fullName = existingFollower.fullName;
                    unfollower.profilePicture = existingFollower.profilePicture;
                    unfollower.ignored = false;
                    unfollower.date = new Date();
                    unfollower.lastChecked = new Date();
                    unfollower.save();
                } else {
                    unfollower.username = existingFollower.username;
                    unfollower.fullName = existingFollower.fullName;
                    unfollower.profilePicture = existingFollower.profilePicture;
                    unfollower.ignored = false;
                    unfollower.date = new Date();
                    unfollower.lastChecked = new Date();
                    unfollower.save();
                }

                existingFollower.delete();

            }

        }

        // Both passes commit together here.
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();

        // The task is completed before it is returned, so the continueWith steps in saveAllUsers
        // start straight away.
        tcs.setResult(null);
        return tcs.getTask();
    }

    /**
     * Same shape as saveFollowers. Pending requests (PrivateUser set) are matched, so an accepted
     * one becomes a plain follow, but they are not removed here.
     */
    public Task<Void> saveFollowing() {
        Log.d("BaseService","Saving following");
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        ActiveAndroid.beginTransaction();
        // Reads rows by account.userId, while the new rows below are written with
        // account.accountId. For an account created by loadAccount these two values are equal.
        List<? extends BaseModelUser> existingFollowing = new Select().from(Following.class).where("AccountId == ?", this.account.userId).execute();
        HashMap<String, Following> existingFollowingMap = new HashMap<>();

        for (BaseModelUser baseModelUser : existingFollowing
                ) {
            // Rows with a null UserId cannot be matched, so they are deleted along with repeated
            // ids. A repeated id keeps its first row.
            if (baseModelUser.userId != null && !existingFollowingMap.containsKey(baseModelUser.userId)) {
                existingFollowingMap.put(baseModelUser.userId, (Following)baseModelUser);
            } else {
                try {
                    baseModelUser.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // An exception while merging is printed and stops the loop, but the removal pass and the
        // commit below still run.
        try {
            for (Following follow : following) {
                Following existingFollow = existingFollowingMap.get(follow.userId);
                if (existingFollow == null) {
                    existingFollow = new Following();
                    existingFollow.accountId = account.accountId;
                    existingFollow.accountType = getAccountType();
                    existingFollow.userId = follow.userId;
                    existingFollow.username = follow.username;
                    existingFollow.fullName = follow.fullName;
                    existingFollow.profilePicture = follow.profilePicture;
                    existingFollow.date = new Date();
                    existingFollow.lastChecked = new Date();
                    existingFollow.privateUser = false;
                    existingFollow.save();
                    removeBlockedMe(follow.userId);
                } else {
                    Boolean changed = false;
                    // A stored pending request that now appears among the followed accounts
                    // becomes a confirmed follow. This puts it back into countFollowing and
                    // getFollowingIds.
                    if (existingFollow.privateUser) {
                        existingFollow.privateUser = false;
                        changed = true;
                    }
                    if (existingFollow.username == null || !existingFollow.username.equals(follow.username)) {
                        existingFollow.username = follow.username;
                        changed = true;
                    }
                    if (existingFollow.fullName == null || !existingFollow.fullName.equals(follow.fullName)) {
                        existingFollow.fullName = follow.fullName;
                        changed = true;
                    }

                    if (existingFollow.profilePicture == null || !existingFollow.profilePicture.equals(follow.profilePicture)) {
                        existingFollow.profilePicture = follow.profilePicture;
                        changed = true;
                    }
                    if (changed) {
                        existingFollow.save();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        // Confirmed follows missing from currentFollowingIds are deleted and queued as unknown
        // users. Pending requests (privateUser true) are left as they are. Unlike saveFollowers,
        // this pass writes no Unfollower record.
        for (BaseModelUser existingFollow : existingFollowing
                ) {
            if (!currentFollowingIds.contains(existingFollow.userId)) {
                Following follow = (Following)existingFollow;
                if (!follow.privateUser) {
                    UnknownUser unknownUser = new UnknownUser();
                    unknownUser.userId = existingFollow.userId;
                    unknownUser.username = existingFollow.username;
                    unknownUser.fullName = existingFollow.fullName;
                    unknownUser.profilePicture = existingFollow.profilePicture;
                    unknownUsers.add(unknownUser);
                    follow.delete();
                }
            }

        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();

        tcs.setResult(null);
        return tcs.getTask();
    }

    /**
     * Looks the user up through getBlockedMeMap, which loads the cache if needed, then removes
     * them from both the cache and the store. Errors are printed and ignored, so callers carry on
     * either way.
     */
    public void removeBlockedMe(String userId){
        try {
            BlocksMe blocksMe = getBlockedMeMap().get(userId);
            if (blocksMe != null) {
                if(blockedMeCache!=null) {
                    blockedMeCache.remove(blocksMe.userId);
                }
                blocksMe.delete();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Can be called from any thread, because all dialog work is posted to the UI thread. The
     * dialog is created once and reused, and show is skipped when it is already visible. The
     * message is reset on every call, overwriting the message saveAllUsers set.
     */
    public void showProgress() {
        try {
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(activity);
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            Log.v("Service", "creating progress view on " + activity.getClass().getName());

                            // The button calls cancel() rather than dismiss() so that the cancel
                            // listener below runs and resets the service state.
                            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog.cancel();
                                }
                            });

                            progressDialog.setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            try {
                                                dialog.dismiss();
                                                // The dialog is already dismissed at this point, so
                                                // resetState mainly clears loading and
                                                // suppressProgress. The dialog object is kept, and
                                                // the next showProgress reuses it.
                                                resetState();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                        Log.v("Service", "showing progress view on " + activity.getClass().getName());
                        if (!isProgressShowing()) {
                            progressDialog.show();
                        }

                        progressDialog.setMessage("Please Wait ...");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Boolean isProgressShowing() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing while loading or suppressProgress is set, so callers must clear those flags
     * first, as resetState does. The isShowing check is repeated on the UI thread because the
     * dialog can change state between posting and running. The field is then nulled so
     * showProgress builds a new dialog.
     */
    public void hideProgress() {
        Log.v("Service", "trying to hide progress view on " + activity.getClass().getName());
        if (this.isProgressShowing() && !this.loading && !this.suppressProgress) {
            try {
                Log.v("Service", "hiding progress view on " + activity.getClass().getName());
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            progressDialog = null;
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets only the static caches and hasChanges. The next get...Ids or get...Map call reloads
     * from the database.
     */
    public void clearCaches() {
        followingCache = null;
        blockedMeCache = null;
        followerIdCache = null;
        followingIdCache = null;
        hasChanges = false;
    }

    public void updateRelation(UnknownUser unknownUser, String status, SessionListener callback) {
        if (status.equals(ACTION_BLOCKS)) {

        }
    }

    /**
     * Stores the relation that was found for one user. A null userId or status fails with "User
     * not found". hasChanges is set before the status is examined, so an unrecognised status,
     * including ACTION_FOLLOWED_BY, also sets it before failing with "status not found".
     */
    public void saveRelationship(UnknownUser unknownUser, String status, SessionListener callback) {

        if (unknownUser.userId == null || status == null) {
            if (callback != null) {
                callback.onError(0, "User not found");
            }

        } else {
            this.hasChanges = true;

            if (status.equals(ACTION_BLOCKS)) {
                // ACTION_BLOCKS creates or refreshes one BlocksMe row per user. An existing row
                // keeps its ignored flag, while a new row starts un-ignored and is therefore
                // counted by countBlockedMe.
                BlocksMe blocksMe = findBlocksMe(unknownUser.userId);
                if (blocksMe == null) {
                    blocksMe = new BlocksMe();
                    blocksMe.accountId = account.accountId;
                    blocksMe.ignored = false;
                }
                blocksMe.userId = unknownUser.userId;
                blocksMe.date = new Date();
                blocksMe.username = unknownUser.username;
                blocksMe.fullName = unknownUser.fullName;
                blocksMe.profilePicture = unknownUser.profilePicture;

                blocksMe.save();

                if (callback != null) {
                    callback.onSuccess(null);
                }

            } else if (status.equals(ACTION_FOLLOWS)) {
                // ACTION_FOLLOWS stores a confirmed follow. It updates followingCache only if the
                // cache is already built, and it drops any block record for the user.
                Following follow = findFollowing(unknownUser.userId);
                if (follow == null) {
                    follow = new Following();
                    follow.accountId = account.accountId;
                }
                follow.userId = unknownUser.userId;
                follow.date = new Date();
                follow.lastChecked = new Date();
                follow.privateUser = false;
                follow.username = unknownUser.username;
                follow.fullName = unknownUser.fullName;
                follow.profilePicture = unknownUser.profilePicture;

                follow.save();

                if(followingCache!=null) {
                    followingCache.put(unknownUser.userId, follow);
                }
                removeBlockedMe(unknownUser.userId);

                if (callback != null) {
                    callback.onSuccess(null);
                }

            } else if (status.equals(ACTION_REQUESTED)) {
                // ACTION_REQUESTED stores the same row with privateUser true. That keeps it out of
                // countFollowing and getFollowingIds until a later saveFollowing finds the user
                // among the followed accounts.
                Following follow = findFollowing(unknownUser.userId);
                if (follow == null) {
                    follow = new Following();
                    follow.accountId = account.accountId;
                }
                follow.userId = unknownUser.userId;
                follow.date = new Date();
                follow.lastChecked = new Date();
                follow.privateUser = true;
                follow.username = unknownUser.username;
                follow.fullName = unknownUser.fullName;
                follow.profilePicture = unknownUser.profilePicture;

                follow.save();

                if(followingCache!=null) {
                    followingCache.put(unknownUser.userId, follow);
                }

                removeBlockedMe(unknownUser.userId);

                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else if (status.equals(NONE_ACTION)) {
                // NONE_ACTION means there is no relation: the follow row, its cache entry and any
                // block record are all removed.
                Following follow = findFollowing(unknownUser.userId);
                if (follow != null) {
                    follow.delete();
                    if(followingCache!=null) {
                        followingCache.remove(unknownUser.userId);
                    }
                }

                removeBlockedMe(unknownUser.userId);

                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(0,"status not found");
                }
            }
        }
    }

    /**
     * Runs saveFollowers, then saveFollowing, then reloadCounters, changing the progress dialog's
     * title between steps. The saves run on the calling thread because their tasks are already
     * complete and continueWith without an executor runs inline. reloadCounters moves to a
     * background thread. callback must be non-null and is invoked from that background thread.
     */
    public void saveAllUsers(final SessionListener callback) {
        Log.d("Service","Saving users");
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setTitle("Saving Followers...");
                        progressDialog.setMessage("Please wait. This might take a while");

                    }
                }
            });
        }

        this.saveFollowers().continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                Log.d("Service","saved followers");
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.setTitle("Saving Following...");
                                progressDialog.setMessage("Please wait. This might take a while");

                            }
                        }
                    });
                }
                saveFollowing().continueWith(new Continuation() {
                    @Override
                    public Object then(Task task) {
                        Log.d("Service","saved following");

                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.setTitle("Reloading Counters...");
                                        progressDialog.setMessage("Please wait. This might take a while");
                                    }
                                }
                            });
                        }

                        reloadCounters(new SessionListener() {
                            @Override
                            public void onSuccess(Object result) {
                                loading = false;
                                callback.onSuccess(null);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                loading = false;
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
     * Replaces the activity used for dialogs and UI-thread posts. The PreferenceStore keeps the
     * activity given to the constructor.
     */
    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void setListener(StringListener listener) {
        this.listener = listener;
    }

    /**
     * Shows nothing when statusCode is 0 or less or when the body is null. Otherwise error_code
     * picks the dialog, defaulting to 400 with the message "Session Expired". For example,
     * {"error_code":406,"error_message":"Bad token"} leads to showErrorMessage("Bad token"). A
     * body without error_code shows an Error alert, and any code other than 400, 403, 404, 406,
     * 410, 411, 422 or 430 only hides the progress dialog.
     */
    public void handleResponseError(final int statusCode, final JSONObject errorResponse) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!activity.isFinishing()) {
                    if (statusCode > 0 && errorResponse != null) {
                        hideProgress();
                        String errorMessage = "Session Expired";
                        Integer errorCode = 400;
                        // Both fields are read in one try, so if reading error_message fails,
                        // error_code keeps its default of 400 as well.
                        try {

                            if (errorResponse.has("error_message")) {
                                errorMessage = errorResponse.getString("error_message");
                            }
                            if (errorResponse.has("error_code")) {
                                errorCode = errorResponse.getInt("error_code");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (errorCode == 430) {
                            showUpdateDialog(errorResponse);
                        } else if (errorCode == 422) {
                            showVerifyDialog();
                        } else if (errorCode == 411) {
                            showUpdateRequired(errorMessage);
                        } else if (errorCode == 403 || errorCode == 404 || errorCode == 400) {
                            showAlert("Error", errorMessage);
                        } else if (errorCode == 406 || errorCode == 410) {
                            showErrorMessage(errorMessage);
                        }
                    }
                }
            }
        });

    }

    /**
     * This method does not post to the UI thread, so it must be called on it, as
     * handleResponseError does. Verify hands off to activity.onSessionReset.
     */
    protected void showVerifyDialog() {
        if (!dialogShowing) {
            dialogShowing = true;
            new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                    .setTitle("Verify Your Account")
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialogShowing = false;
                        }
                    })
                    .setMessage("Please prove you're not a robot by verifying your account.")
                    .setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialogShowing = false;
                            activity.onSessionReset();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialogShowing = false;
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Shown only when no account is loaded and no other guarded dialog is open. Sign In calls
     * activity.logout rather than starting a login itself.
     */
    public void showLoginDialog() {
        if (!this.isAccountLoaded() && !this.dialogShowing) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!activity.isFinishing()) {
                        setSignedOut(false);
                        dialogShowing = true;
                        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                                .setMessage("Please login to your " + getServiceName() + " account to start")
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialogShowing = false;
                                    }
                                })
                                .setPositiveButton("Sign In", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialogShowing = false;
                                        activity.logout();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialogShowing = false;

                                    }
                                })
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Hides the progress dialog first, then offers Sign In, which calls activity.logout. A null
     * message skips the dialog but the progress dialog is still hidden.
     */
    public void showErrorMessage(final String errorMessage) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!activity.isFinishing()) {
                    hideProgress();
                    if (!dialogShowing && errorMessage != null) {
                        setSignedOut(false);
                        dialogShowing = true;
                        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                                .setTitle("Error")
                                .setMessage(errorMessage)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialogShowing = false;
                                    }
                                })
                                .setPositiveButton("Sign In", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialogShowing = false;
                                        activity.logout();

                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialogShowing = false;
                                    }
                                })
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Checks and sets dialogShowing on the calling thread before posting, so a second call made
     * before the dialog appears is ignored. resetState runs first so the progress dialog can
     * close.
     */
    public void showAlert(final String title, final String message) {
        if (!dialogShowing && !activity.isFinishing() && message != null) {
            dialogShowing = true;
            this.resetState();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!activity.isFinishing()) {
                        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                                .setTitle(title)
                                .setMessage(message)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialogShowing = false;
                                    }
                                })
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialogShowing = false;
                                    }
                                })
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Reached for error_code 430. The title, message and button label come from error_message,
     * error_description and error_button_label, read in that order in one try, so a missing field
     * leaves itself and every later field at its default. The positive button opens error_url, and
     * if that field is missing nothing opens.
     */
    private void showUpdateDialog(final JSONObject errorResponse) {
        if (!updateDialogShowing) {
            updateDialogShowing = true;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!activity.isFinishing()) {
                        String errorMessage = "Update Required";
                        String errorUrl = "Update Required";
                        String errorLabel = "Update Now";

                        try {
                            errorMessage = errorResponse.getString("error_message");
                            errorUrl = errorResponse.getString("error_description");
                            errorLabel = errorResponse.getString("error_button_label");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                                .setTitle(errorMessage)
                                .setMessage(errorUrl)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        updateDialogShowing = false;
                                    }
                                })
                                .setPositiveButton(errorLabel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        updateDialogShowing = false;
                                        try {
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(errorResponse.getString("error_url"))));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        updateDialogShowing = false;
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }


            });
        }
    }

    /**
     * Reached for error_code 411. Update Now opens the URL built from the activity with
     * ACTION_VIEW.
     */
    protected void showUpdateRequired(final String message) {
        if (!dialogShowing) {
            dialogShowing = true;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!activity.isFinishing()) {
                        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                                .setTitle("Update Required")
                                .setMessage(message)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialogShowing = false;
                                    }
                                })
                                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialogShowing = false;
                                        String appURL = org.b.a.b.a().a(activity).toString();
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appURL)));
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialogShowing = false;
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
            });
        }
    }

    public void onReady() {

    }


    /**
     * Static and unfiltered, so it empties these tables for every account. Each delete has its own
     * try, so a failure in one table does not stop the others.
     */
    public static void deleteAllData() {
        try {
            new Delete().from(UserAccount.class).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            new Delete().from(Follower.class).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            new Delete().from(Following.class).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            new Delete().from(BlocksMe.class).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            new Delete().from(Like.class).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            new Delete().from(MediaItem.class).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            new Delete().from(Unfollower.class).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            new Delete().from(ActionRequest.class).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks every follower of the account as seen, which brings countNewFollowers to zero. The
     * table is updated directly by name, so loaded row objects keep their old flag and the stored
     * counters change only after reloadCounters.
     */
    public void ignoreAllFollowers() {
        ContentValues cv = new ContentValues();
        cv.put("Ignored", "1");
        ActiveAndroid.getDatabase().update("Followers", cv, "AccountId == ?", new String[]{this.account.accountId});

    }

    /**
     * Same as ignoreAllFollowers for the Unfollowers table, which brings countNewUnfollowers to
     * zero.
     */
    public void ignoreAllUnfollowers() {
        ContentValues cv = new ContentValues();
        cv.put("Ignored", "1");
        ActiveAndroid.getDatabase().update("Unfollowers", cv, "AccountId == ?", new String[]{this.account.accountId});
    }

    /**
     * Same update for the BlocksMe table, which brings countBlockedMe to zero.
     */
    public void ignoreAllBlocks() {
        ContentValues cv = new ContentValues();
        cv.put("Ignored", "1");
        ActiveAndroid.getDatabase().update("BlocksMe", cv, "AccountId == ?", new String[]{this.account.accountId});
    }

    /**
     * Counts this account's rows still marked unseen (Ignored 0). COUNT(*) always returns exactly
     * one row, so moveToFirst needs no check.
     */
    public int countNewFollowers() {
        Cursor cursor = ActiveAndroid
                .getDatabase()
                .rawQuery("SELECT COUNT(*) FROM Followers WHERE Ignored == 0 AND AccountId == ?", new String[]{this.account.accountId});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int countNewUnfollowers() {
        Cursor cursor = ActiveAndroid
                .getDatabase()
                .rawQuery("SELECT COUNT(*) FROM Unfollowers WHERE Ignored == 0 AND AccountId == ?", new String[]{this.account.accountId});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }


    public int countFollowers() {
        Cursor cursor = ActiveAndroid
                .getDatabase()
                .rawQuery("SELECT COUNT(*) FROM Followers WHERE AccountId == ?", new String[]{this.account.accountId});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }


    /**
     * Pending requests (PrivateUser 1) are excluded from this count.
     */
    public int countFollowing() {
        Cursor cursor = ActiveAndroid
                .getDatabase()
                .rawQuery("SELECT COUNT(*) FROM Following WHERE PrivateUser == 0 AND AccountId == ?", new String[]{this.account.accountId});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Returns the followed ids minus the follower ids. The followed list is copied first so that
     * removeAll does not alter the shared static cache. For example, following {a, b, c} and
     * followers {b, d} leave {a, c}, a count of 2.
     */
    public int countThemNotFollowingBack() {
        ArrayList<String> followerIDs = getFollowerIds();
        ArrayList<String> followingIDs = new ArrayList<String>(getFollowingIds());
        followingIDs.removeAll(followerIDs);
        return followingIDs.size();

    }

    /**
     * The mirror of countThemNotFollowingBack. The follower list is copied so that the static
     * cache stays intact. For example, followers {b, d} and following {a, b, c} leave {d}, a count
     * of 1.
     */
    public int countImNotFollowingBack() {
        ArrayList<String> followerIDs = new ArrayList<String>(getFollowerIds());
        ArrayList<String> followingIDs = this.getFollowingIds();
        followerIDs.removeAll(followingIDs);
        return followerIDs.size();
    }

    public int countBlockedMe() {
        Cursor cursor = ActiveAndroid
                .getDatabase()
                .rawQuery("SELECT COUNT(*) FROM BlocksMe WHERE Ignored == 0 AND AccountId == ?", new String[]{this.account.accountId});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;

    }

    /**
     * Builds a map keyed by userId for one relation type. A repeated userId keeps the last row,
     * and a type without a branch gives an empty map.
     */
    public HashMap<String, BaseModelUser> getUsersByType(RelationType relationType) {
        HashMap<String, BaseModelUser> userMap = new HashMap<>();
        if (relationType == RelationType.FOLLOWERS) {
            for (BaseModelUser baseModelUser : getFollowers()
                    ) {
                userMap.put(baseModelUser.userId, baseModelUser);
            }
        } else if (relationType == RelationType.FOLLOWING) {
            for (BaseModelUser baseModelUser : getFollowingList()
                    ) {
                userMap.put(baseModelUser.userId, baseModelUser);
            }
        } else if (relationType == RelationType.NEW_FOLLOWERS) {
            for (BaseModelUser baseModelUser : getNewFollowers()
                    ) {
                userMap.put(baseModelUser.userId, baseModelUser);
            }
        } else if (relationType == RelationType.NEW_UNFOLLOWERS) {
            for (BaseModelUser baseModelUser : getNewUnfollowers()
                    ) {
                userMap.put(baseModelUser.userId, baseModelUser);
            }
        } else if (relationType == RelationType.THEY_NOT_FOLLOWING_BACK) {
            for (BaseModelUser baseModelUser : getThemNotFollowingBack()
                    ) {
                userMap.put(baseModelUser.userId, baseModelUser);
            }
        } else if (relationType == RelationType.IM_NOT_FOLLOWING_BACK) {
            for (BaseModelUser baseModelUser : getImNotFollowingBack()
                    ) {
                userMap.put(baseModelUser.userId, baseModelUser);
            }
        } else if (relationType == RelationType.BLOCKED_ME) {
            for (BaseModelUser baseModelUser : getBlockedMe()
                    ) {
                userMap.put(baseModelUser.userId, baseModelUser);
            }
        }
        return userMap;
    }

    /**
     * Unseen followers, newest first. Rows saved on a first sync are excluded because they are
     * stored as ignored.
     */
    public List<? extends BaseModelUser> getNewFollowers() {
        return new Select().from(Follower.class).where("Ignored == 0 AND AccountId == ?", this.account.userId).orderBy("Date DESC").execute();
    }

    public List<? extends BaseModelUser> getNewUnfollowers() {
        return new Select().from(Unfollower.class).where("Ignored == 0 AND AccountId == ?", this.account.userId).orderBy("Date DESC").execute();
    }

    public List<? extends BaseModelUser> getFollowingList() {
        return new Select().from(Following.class).where("PrivateUser == 0 AND AccountId == ?", this.account.userId).execute();
    }

    public List<? extends BaseModelUser> getFollowers() {
        return new Select().from(Follower.class).where("AccountId == ?", this.account.userId).execute();
    }

    public List<? extends BaseModelUser> getUnfollowers() {
        return new Select().from(Unfollower.class).where("AccountId == ?", this.account.userId).execute();
    }

    /**
     * Followed rows whose UserId is not among the follower ids. No PrivateUser filter is applied
     * here, so pending requests are included.
     */
    public List<? extends BaseModelUser> getThemNotFollowingBack() {
        ArrayList<String> followerIDs = this.getFollowerIds();
        // Ids are quoted as SQL literals before being put into the clause
        ArrayList<String> quotedIDs = new ArrayList<>();
        for (String followerID : followerIDs) {
            // A null id becomes the bare keyword NULL instead of a quoted string.
            quotedIDs.add(followerID == null ? "NULL" : DatabaseUtils.sqlEscapeString(followerID));
        }
        // For example, the ids a and b' give the clause UserId NOT IN ('a','b'''), because
        // sqlEscapeString wraps each id in quotes and doubles any quote inside it.
        return new Select().from(Following.class).where("AccountId == ? AND UserId NOT IN (" + TextUtils.join(",", quotedIDs) + ")", this.account.userId).execute();
    }

    /**
     * Followers whose UserId is not among the confirmed followed ids, built the same way as
     * getThemNotFollowingBack.
     */
    public List<? extends BaseModelUser> getImNotFollowingBack() {
        ArrayList<String> followingIDs = this.getFollowingIds();
        // Ids are quoted as SQL literals before being put into the clause
        ArrayList<String> quotedIDs = new ArrayList<>();
        for (String followingID : followingIDs) {
            quotedIDs.add(followingID == null ? "NULL" : DatabaseUtils.sqlEscapeString(followingID));
        }
        return new Select().from(Follower.class).where("AccountId == ? AND UserId NOT IN (" + TextUtils.join(",", quotedIDs) + ")", this.account.userId).execute();
    }

    public List<? extends BaseModelUser> getBlockedMe() {
        return new Select().from(BlocksMe.class).where("Ignored == 0 AND AccountId == ?", account.userId).orderBy("Date DESC").execute();
    }

    /**
     * The MediaItem with the newest DateInserted, or null when the account has none.
     */
    public MediaItem getLatestMediaItem() {
        return new Select().from(MediaItem.class).where("AccountId == ?", this.account.userId).orderBy("DateInserted DESC").limit(1).executeSingle();
    }

    /**
     * An empty cache counts as unbuilt, so for an account with no followers this queries the
     * database on every call. Only the Id and userId columns are loaded, so the other fields of
     * these temporary objects are unset.
     */
    protected ArrayList<String> getFollowerIds() {
        if (followerIdCache == null || followerIdCache.isEmpty()) {
            List<Follower> followers = new Select("Id, userId").from(Follower.class).where("AccountId == ?", this.account.userId).execute();
            followerIdCache = new ArrayList<>();
            for (Follower follower : followers
                    ) {
                followerIdCache.add(follower.userId);
            }
        }
        return followerIdCache;
    }

    /**
     * Uses the same caching, limited to confirmed follows (PrivateUser 0), so pending requests
     * never enter the not-following-back counts.
     */
    protected ArrayList<String> getFollowingIds() {
        if (followingIdCache == null || followingIdCache.isEmpty()) {
            List<Following> following = new Select("Id, userId").from(Following.class).where("PrivateUser == 0 AND AccountId == ?", this.account.userId).execute();
            followingIdCache = new ArrayList<>();
            for (Following follow : following
                    ) {
                followingIdCache.add(follow.userId);
            }
        }
        return followingIdCache;
    }

    /**
     * Unlike the id caches, this map includes pending requests and is rebuilt only when null.
     * saveRelationship keeps it current while it exists.
     */
    public HashMap<String, Following> getFollowingMap() {
        if (followingCache == null) {
            List<Following> following = new Select().from(Following.class).where("AccountId == ?", this.account.userId).execute();
            followingCache = new HashMap<>();
            for (Following follow : following
                    ) {
                followingCache.put(follow.userId, follow);
            }
        }
        return followingCache;
    }

    /**
     * Built once after each clearCaches, keyed by userId. removeBlockedMe removes entries from it
     * as it deletes rows.
     */
    public HashMap<String, BlocksMe> getBlockedMeMap() {
        if (blockedMeCache == null) {
            List<BlocksMe> blocksMeList = new Select().from(BlocksMe.class).where("AccountId == ?", this.account.userId).execute();
            blockedMeCache = new HashMap<>();
            for (BlocksMe blocksMe : blocksMeList
                    ) {
                blockedMeCache.put(blocksMe.userId, blocksMe);
            }
        }
        return blockedMeCache;
    }

    /**
     * Returns one matching row, or null when there is none.
     */
    public Unfollower findUnfollower(String userId) {
        return new Select().from(Unfollower.class).where("AccountId == ? AND UserId == ?", this.account.userId, userId).executeSingle();
    }

    public Following findFollowing(String userId) {
        return new Select().from(Following.class).where("AccountId == ? AND UserId == ?", this.account.userId, userId).executeSingle();
    }

    public BlocksMe findBlocksMe(String userId) {
        return new Select().from(BlocksMe.class).where("AccountId == ? AND UserId == ?", this.account.userId, userId).executeSingle();
    }
}
