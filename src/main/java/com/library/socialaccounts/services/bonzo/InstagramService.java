/*
 * Talks to the Instagram private API through InstagramApi to load the signed-in profile, page
 * through the follower and following lists, check one relationship, and follow or unfollow users.
 * The session identity is held in the userId and csrfToken fields. setAccount fills them from a
 * UserAccount, onReady and logout clear them, and isAccountLoaded requires both before either list
 * is paged. refreshProfile is meant to run before refreshRelations: it stores the profile counts
 * on the account and raises loadingFollowers and loadingFollowing, and refreshRelations uses these
 * to size its progress bar and to call saveAllUsers only after both lists finish. Every request
 * reports through a JsonResponseListener whose success, failure-with-response and plain failure
 * callbacks turn server replies into listener codes and user-facing messages.
 */
package com.library.socialaccounts.services.bonzo;

import android.util.Log;

import android.webkit.CookieManager;

import bolts.Task;

import com.library.socialaccounts.BaseActivity;
import com.library.socialaccounts.models.Follower;
import com.library.socialaccounts.models.Following;
import com.library.socialaccounts.models.UnknownUser;
import com.library.socialaccounts.models.UserAccount;
import com.library.socialaccounts.services.BaseService;
import com.library.socialaccounts.services.JsonResponseListener;
import com.library.socialaccounts.services.ResultListener;
import com.library.socialaccounts.services.ResponseListener;
import com.library.socialaccounts.services.SessionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state such as account, loading, the progress dialog and the follower and following lists
 * comes from BaseService, and the callbacks below read and write it from whichever thread the API
 * client calls back on.
 */
public class InstagramService extends BaseService {

    /**
     * Server id of the signed-in user, used only in the users/{id}/info path of refreshProfile.
     * The paging and follow calls use account.userId instead.
     */
    public String userId = null;
    /**
     * Written only from setAccount. It is copied onto the account in refreshProfile, and follow
     * and unfollow send that account copy.
     */
    public String csrfToken = null;
    /**
     * Built lazily by getApi, which also attaches the activity. Go through getApi rather than this
     * field so no request runs on an unconfigured client.
     */
    protected InstagramApi apiClient = null;

    public InstagramService(BaseActivity activity) {
        super(activity);
    }

    @Override
    public String getServiceName() {
        return "Instagram";
    }

    @Override
    public String getAccountType() {
        return "com.apple.instagram";
    }

    @Override
    public void onStart() {
    }

    /**
     * onReady, resetState and every request path call this, so whichever of them runs first
     * creates the client.
     */
    public InstagramApi getApi() {
        if (apiClient == null) {
            apiClient = new InstagramApi();
            apiClient.setActivity(activity);
        }
        return apiClient;
    }

    @Override
    public Boolean isAccountLoaded() {
        // Both values must be non-null. onReady and logout set them to null, and setAccount fills
        // them only from non-null account values, so a half-filled account can leave this false.
        return (userId != null && csrfToken != null);
    }

    @Override
    public void onReady() {
        // The base class runs first. Then the in-memory ids and both cookie stores are cleared:
        // the client's own store and the WebView's CookieManager. After this, isAccountLoaded
        // stays false until setAccount supplies ids again.
        super.onReady();
        userId = null;
        csrfToken = null;
        getApi().getCookieManager().getCookieStore().removeAll();
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public void resetState() {
        // Clearing loading also stops pagination. fetchFollowers and fetchFollowing request the
        // next page only while loading is true, so a list that is mid-way through paging ends
        // without clearing its loading flag or calling its listener.
        loading = false;
        suppressProgress = false;
        getApi().reset();
        hideProgress();
    }

    @Override
    public void fetchAccountData(String username, String password, final SessionListener listener) {
        // The username and password arguments are not passed on. The caller's listener gets
        // whatever refreshProfile reports.
        refreshProfile(listener);
    }

    @Override
    public void setAccount(UserAccount account) {
        // A null account, or one whose ids are null, leaves the previous userId and csrfToken in
        // place instead of clearing them.
        this.account = account;
        if (this.account != null && this.account.userId != null) {
            this.userId = this.account.userId;
        }
        if (this.account != null && this.account.csrfToken != null) {
            this.csrfToken = this.account.csrfToken;
        }
    }

    @Override
    public void logout() {
        // The base logout runs before the ids are dropped, which turns isAccountLoaded false for
        // any later paging call.
        super.logout();
        this.userId = null;
        this.csrfToken = null;
    }

    @Override
    public void refreshRelations(final SessionListener listener) {
        // The list is reset before either reload starts, so entries from an earlier pass don't
        // carry over.
        unknownUsers = new ArrayList<UnknownUser>();
        // Two steps plus one per page of 200 followers and followings
        progressMax = 2;
        // The counts come from the account as refreshProfile last stored them. Integer division
        // drops partial pages: 450 followers and 120 following give 2 + 2 + 0 = 4.
        progressMax += getAccount().followersCount / 200;
        progressMax += getAccount().followingCount / 200;
        // Set before the reloads start, because the pagers keep following next_max_id only while
        // this stays true.
        loading = true;
        // Dialog changes must run on the UI thread, and this method may be called from elsewhere.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMax(progressMax);
                    progressDialog.setTitle("Reloading Data...");
                }
                if (progressDialog != null && !activity.isFinishing()) {
                    progressDialog.setMax(progressMax);
                }
            }
        });
        // Both reloads start one after the other and page in separate background tasks, so either
        // can finish first. Each completion checks both flags, and the flags are raised only in
        // refreshProfile, so the save waits for both lists only when refreshProfile ran before
        // this.
        reloadFollowers(new SessionListener() {
            @Override
            public void onSuccess(Object result) {
                if (!loadingFollowers && !loadingFollowing) {
                    saveAllUsers(listener);
                }
            }

            // A failed page already raises an alert inside fetchFollowers. Nothing is forwarded
            // here, so the caller's listener gets no callback for that failure.
            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        reloadFollowing(new SessionListener() {
            @Override
            public void onSuccess(Object result) {
                if (!loadingFollowers && !loadingFollowing) {
                    saveAllUsers(listener);
                }
            }

            // The same holds for the following list: fetchFollowing shows the alert and the outer
            // listener is not told.
            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Asks si/fetch_headers/ for signup headers using the client's guid and passes the raw JSON to
     * the listener. Both failure paths report the HTTP status together with the throwable's
     * message.
     */
    public void fetchSignupHeaders(final SessionListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("challenge_type", "signup");
        params.put("guid", getApi().getGuid());
        getApi().get("si/fetch_headers/", params, new JsonResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                listener.onSuccess(response);
            }

            @Override
            public void onFailureWithResponse(int statusCode, JSONObject response, Throwable tr) {
                listener.onError(statusCode, tr.getMessage());
            }

            @Override
            public void onFailure(int statusCode, final String error, Throwable tr) {
                listener.onError(statusCode, tr.getMessage());
            }
        });
    }

    @Override
    public void refreshProfile(final SessionListener listener) {
        // Resets the failure counter and holds back progress updates while the two requests run.
        // Each callback that ends the chain sets suppressProgress back to false.
        failureCount = 0;
        suppressProgress = true;
        // The dialog message is posted only while the activity is alive, because posting to a
        // finishing activity is pointless.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage("Reloading Profile...");
                    }
                }
            });
        }
        // The timeline request works only as a session check. Its body is ignored, and only its
        // success moves on to the profile request.
        getApi().get("feed/timeline/", null, new JsonResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // The userId in this path is the field, set earlier by setAccount. The local that
                // shadows it is declared only inside the inner callback.
                getApi().get("users/" + userId + "/info/", null, new JsonResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        suppressProgress = false;
                        try {
                            Log.d("BonzoService", "get profile response " + response.toString());
                            // This local userId shadows the field. The server's pk is what gets
                            // passed to loadAccount.
                            String userId = response.getJSONObject("user").getString("pk");
                            loadAccount(userId);
                            // Puts the service's token on the account, because followUser and
                            // unfollowUser read account.csrfToken rather than the field.
                            account.csrfToken = csrfToken;
                            account.fullName = response.getJSONObject("user").getString("full_name");
                            account.username = response.getJSONObject("user").getString("username");
                            account.profilePicture = response.getJSONObject("user").getString("profile_pic_url");
                            // These counts set the page estimate in refreshRelations.
                            account.followingCount = response.getJSONObject("user").getInt("following_count");
                            account.followersCount = response.getJSONObject("user").getInt("follower_count");
                            // Any field read above that fails, for example a missing full_name,
                            // throws before the save. The catch then skips both the save and the
                            // raising of the loading flags.
                            account.save();

                            // Both flags stay set until each list finishes. fetchFollowers clears
                            // loadingFollowers on its last page and fetchFollowing clears
                            // loadingFollowing on its last page. The save callbacks in
                            // refreshRelations run saveAllUsers only when both are false, so
                            // saving waits for whichever list finishes second.
                            loadingFollowers = true;
                            loadingFollowing = true;
                            suppressProgress = false;
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                        } catch (Exception ex) {
                            // The listener gets code 0 and a generic message, and loadingFollowers
                            // and loadingFollowing keep their earlier values.
                            ex.printStackTrace();
                            if (listener != null) {
                                listener.onError(0, "Unable to login. Try again");
                            }
                        }
                    }

                    @Override
                    public void onFailureWithResponse(int statusCode, JSONObject response, Throwable tr) {
                        suppressProgress = false;
                        try {
                            // If the response is null, toString throws here and the outer catch
                            // reports the generic login failure.
                            Log.e("BonzoService", "get profile error response " + response.toString());
                            String errorMessage;
                            try {
                                Log.d("InstagramService", "get " + statusCode + " with error like response " + response.toString());
                                // getErrorMessage prefers the throwable's message. If that message
                                // is null, equals below throws into the inner catch, which shows
                                // the generic login message.
                                errorMessage = getErrorMessage(response, tr);
                                // Every branch sends STATE_PENDING with no message, and only the
                                // dialog text differs. A login-required reason and an
                                // outdated-version reason both become Session Expired.
                                if (errorMessage.equals("login_required") || errorMessage.equals("Your version of Instagram is out of date. Please upgrade your app to log in to Instagram.")) {
                                    if (listener != null) {
                                        listener.onError(BaseService.STATE_PENDING, null);
                                    }
                                    showErrorMessage("Session Expired");
                                } else if (errorMessage.equals("checkpoint_required")) {
                                    if (listener != null) {
                                        listener.onError(BaseService.STATE_PENDING, null);
                                    }
                                    showErrorMessage("Instagram has recently added a checkpoint to their app to confirm that you’re a human and not a bot. To get past this, you’ll have to login to the real instagram app and share/like a photo. After you do that, you should be able to access all your 3rd party apps again.");
                                } else if (errorMessage.equals("feedback_required")) {
                                    if (listener != null) {
                                        listener.onError(BaseService.STATE_PENDING, null);
                                    }
                                    showErrorMessage("Instagram has recently starting to limit specific actions. Try again later.");
                                } else {
                                    if (listener != null) {
                                        listener.onError(BaseService.STATE_PENDING, null);
                                    }
                                    // Reasons that match none of the known strings are shown to
                                    // the user as they are.
                                    showErrorMessage(errorMessage);
                                }
                            } catch (Exception ex) {
                                if (listener != null) {
                                    listener.onError(BaseService.STATE_PENDING, null);
                                }
                                showErrorMessage("Unable to login. Try again later");
                            }
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onError(BaseService.STATE_PENDING, null);
                            }
                            showErrorMessage("Unable to login. Try again later");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, final String error, Throwable tr) {
                        // A transport failure without a JSON body is reported as STATE_PENDING
                        // with the generic login message.
                        Log.e("BonzoService", "get profile error response " + error);
                        suppressProgress = false;
                        if (listener != null) {
                            listener.onError(BaseService.STATE_PENDING, null);
                        }
                        showErrorMessage("Unable to login. Try again later");
                    }
                });
            }

            @Override
            public void onFailureWithResponse(int statusCode, JSONObject response, Throwable tr) {
                // Uses the same reason mapping as the profile request, but both fallbacks below
                // say Session Expired instead of the generic login text.
                try {
                    suppressProgress = false;
                    try {
                        // A null reason from getErrorMessage makes equals throw, which sends
                        // control to the catch below.
                        String errorMessage = getErrorMessage(response, tr);
                        if (errorMessage.equals("login_required") || errorMessage.equals("Your version of Instagram is out of date. Please upgrade your app to log in to Instagram.")) {
                            if (listener != null) {
                                listener.onError(BaseService.STATE_PENDING, null);
                            }
                            showErrorMessage("Session Expired");
                        } else if (errorMessage.equals("checkpoint_required")) {
                            if (listener != null) {
                                listener.onError(BaseService.STATE_PENDING, null);
                            }
                            showErrorMessage("Instagram has recently added a checkpoint to their app to confirm that you’re a human and not a bot. To get past this, you’ll have to login to the real instagram app and share/like a photo. After you do that, you should be able to access all your 3rd party apps again.");
                        } else if (errorMessage.equals("feedback_required")) {
                            if (listener != null) {
                                listener.onError(BaseService.STATE_PENDING, null);
                            }
                            showErrorMessage("Instagram has recently starting to limit specific actions. Try again later.");
                        } else {
                            if (listener != null) {
                                listener.onError(BaseService.STATE_PENDING, null);
                            }
                            showErrorMessage(errorMessage);
                        }
                    } catch (Exception ex) {
                        if (listener != null) {
                            listener.onError(BaseService.STATE_PENDING, null);
                        }
                        showErrorMessage("Session Expired");
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(BaseService.STATE_PENDING, null);
                    }
                    showErrorMessage("Session Expired");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, final String error, Throwable tr) {
                // A timeline request that failed without a body is treated as an expired session.
                suppressProgress = false;
                if (listener != null) {
                    listener.onError(BaseService.STATE_PENDING, null);
                }
                showErrorMessage("Session Expired");
            }
        });
    }

    /**
     * Reloads only the follower list. It resets both collections and then pages through
     * friendships/{id}/followers on a background task.
     */
    @Override
    public void reloadFollowers(final SessionListener listener) {
        // Setting loading here lets paging run again after resetState stopped an earlier pass.
        // progressMax keeps the value refreshRelations computed, or its old value when this is
        // called alone.
        loading = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && !activity.isFinishing()) {
                    progressDialog.setMax(progressMax);
                }
            }
        });
        // Both follower collections are replaced before paging starts, so pages from an earlier
        // pass never mix with this one.
        currentFollowerIds = new ArrayList<String>();
        followers = new ArrayList<Follower>();

        // Paging runs off the calling thread through Bolts. The first page is requested with no
        // cursor.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                fetchFollowers(listener, null);
                return null;
            }
        });
    }

    /**
     * Fetches one page and calls itself with the server's next_max_id until a page arrives without
     * one. Only then is loadingFollowers cleared and listener.onSuccess called. Without a loaded
     * account it shows Session Expired and never calls the listener.
     */
    public void fetchFollowers(final SessionListener listener, final String nextCursor) {
        if (!isAccountLoaded()) {
            showErrorMessage("Session Expired");
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            // A null cursor asks for the first page. Later pages pass the previous response's
            // next_max_id as max_id.
            if (nextCursor != null) params.put("max_id", nextCursor);
            // The path uses account.userId, so an account must be set as well as the service
            // fields that isAccountLoaded checks.
            getApi().get("friendships/" + account.userId + "/followers", params, new JsonResponseListener() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        // Each page advances the dialog by one step, which matches the per-200
                        // pages counted into progressMax. An error while updating the dialog is
                        // only logged and does not stop parsing.
                        if (progressDialog != null && !activity.isFinishing()) {
                            progressDialog.setProgress(progressDialog.getProgress() + 1);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        Log.d("BonzoService", "get follower response " + response.toString());
                        JSONArray friends = response.getJSONArray("users");
                        for (int i = 0; i < friends.length(); i++) {
                            JSONObject dict = friends.getJSONObject(i);
                            Follower follower = new Follower();
                            follower.accountId = account.accountId;
                            follower.userId = dict.getString("pk");
                            follower.username = dict.getString("username");
                            follower.fullName = dict.getString("full_name");
                            follower.profilePicture = dict.getString("profile_pic_url");
                            // contains relies on Follower.equals, so entries repeated across pages
                            // are dropped only as far as that method recognises them. Ids are
                            // deduplicated separately by their string value.
                            if (!followers.contains(follower)) {
                                followers.add(follower);
                            }
                            if (!currentFollowerIds.contains(follower.userId)) {
                                currentFollowerIds.add(follower.userId);
                            }
                        }
                        // Example: pages A and B carry next_max_id and page C does not. That makes
                        // three requests, and onSuccess fires once, after C.
                        if (response.has("next_max_id")) {
                            String loadMoreId = response.getString("next_max_id");
                            // If loading was cleared, paging stops quietly: loadingFollowers stays
                            // true and this listener is never called.
                            if (loading) {
                                fetchFollowers(listener, loadMoreId);
                            }
                        } else {
                            loadingFollowers = false;
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                        }
                    } catch (Exception ex) {
                        // A missing key on any page ends the whole list. The listener gets code 0,
                        // and an alert shows the exception's message.
                        if (listener != null) {
                            listener.onError(0, null);
                        }
                        showAlert("Error", getErrorMessage(null, ex));
                    }
                }

                @Override
                public void onFailureWithResponse(int statusCode, JSONObject response, Throwable tr) {
                    // A failure on any page ends paging at that page, and the entries collected so
                    // far stay in the followers list.
                    if (listener != null) {
                        listener.onError(0, null);
                    }
                    showAlert("Error", getErrorMessage(response, tr));
                }

                @Override
                public void onFailure(int statusCode, final String error, Throwable tr) {
                    if (listener != null) {
                        listener.onError(0, null);
                    }
                    showAlert("Error", "Unable to login. Try again");
                }
            });
        }
    }

    /**
     * Reloads only the following list, paging through friendships/{id}/following in the
     * background.
     */
    @Override
    public void reloadFollowing(final SessionListener listener) {
        // Mirrors reloadFollowers for the following list and shares the same loading flag, so
        // resetState stops both pagers.
        loading = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && !activity.isFinishing()) {
                    progressDialog.setMax(progressMax);
                }
            }
        });
        // The following collections are replaced here, while the follower collections are left
        // alone.
        currentFollowingIds = new ArrayList<String>();
        following = new ArrayList<Following>();
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                fetchFollowing(listener, null);
                return null;
            }
        });
    }

    /**
     * Works like fetchFollowers for the following endpoint. It clears loadingFollowing only on the
     * page that has no next_max_id.
     */
    public void fetchFollowing(final SessionListener listener, final String nextCursor) {
        if (!isAccountLoaded()) {
            showErrorMessage("Session Expired");
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            if (nextCursor != null) params.put("max_id", nextCursor);
            getApi().get("friendships/" + account.userId + "/following", params, new JsonResponseListener() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        if (progressDialog != null && !activity.isFinishing()) {
                            progressDialog.setProgress(progressDialog.getProgress() + 1);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        Log.d("BonzoService", "get following response " + response.toString());
                        JSONArray friends = response.getJSONArray("users");
                        for (int i = 0; i < friends.length(); i++) {
                            JSONObject dict = friends.getJSONObject(i);
                            Following following = new Following();
                            following.accountId = account.accountId;
                            following.userId = dict.getString("pk");
                            following.username = dict.getString("username");
                            following.fullName = dict.getString("full_name");
                            following.profilePicture = dict.getString("profile_pic_url");
                            // The local named following shadows the list field, so the field is
                            // reached through InstagramService.this.
                            if (!InstagramService.this.following.contains(following)) {
                                InstagramService.this.following.add(following);
                            }
                            if (!currentFollowingIds.contains(following.userId)) {
                                currentFollowingIds.add(following.userId);
                            }
                        }
                        if (response.has("next_max_id")) {
                            String loadMoreId = response.getString("next_max_id");
                            // A cleared loading flag stops paging here too, leaving
                            // loadingFollowing set and the listener not called.
                            if (loading) {
                                fetchFollowing(listener, loadMoreId);
                            }
                        } else {
                            loadingFollowing = false;
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                        }
                    } catch (Exception ex) {
                        if (listener != null) {
                            listener.onError(0, null);
                        }
                        showAlert("Error", getErrorMessage(null, ex));
                    }
                }

                @Override
                public void onFailureWithResponse(int statusCode, JSONObject response, Throwable tr) {
                    if (listener != null) {
                        listener.onError(0, null);
                    }
                    showAlert("Error", getErrorMessage(response, tr));
                }

                @Override
                public void onFailure(int statusCode, final String error, Throwable tr) {
                    if (listener != null) {
                        listener.onError(0, null);
                    }
                    showAlert("Error", "Unable to login. Try again");
                }
            });
        }
    }

    @Override
    public void checkRelationship(UnknownUser unknownUser, Boolean saveStatus, final ResultListener listener) {
        // The result has two parts. The first says how the other user relates to the account, and
        // the second says how the account relates to them.
        getApi().get("friendships/show/" + unknownUser.userId + "/", null, new JsonResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    String status = BaseService.NONE_ACTION;
                    // followed_by is checked before incoming_request. Example: followed_by false,
                    // incoming_request true, following false and outgoing_request true give
                    // (ACTION_REQUESTED, ACTION_REQUESTED).
                    if (response.getBoolean("followed_by")) {
                        status = BaseService.ACTION_FOLLOWED_BY;
                    } else if (response.getBoolean("incoming_request")) {
                        status = BaseService.ACTION_REQUESTED;
                    }
                    if (response.getBoolean("following")) {
                        if (listener != null) {
                            listener.onSuccess(status, BaseService.ACTION_FOLLOWS);
                        }
                    } else if (response.getBoolean("outgoing_request")) {
                        if (listener != null) {
                            listener.onSuccess(status, BaseService.ACTION_REQUESTED);
                        }
                    } else {
                        if (listener != null) {
                            listener.onSuccess(status, BaseService.NONE_ACTION);
                        }
                    }
                } catch (JSONException e) {
                    // A missing boolean key throws JSONException, which becomes onError with code
                    // 0.
                    if (listener != null) {
                        listener.onError(0, null);
                    }
                }
            }

            @Override
            public void onFailureWithResponse(int statusCode, JSONObject response, Throwable tr) {
                if (listener != null) {
                    listener.onError(0, null);
                }
            }

            @Override
            public void onFailure(int statusCode, final String error, Throwable tr) {
                if (listener != null) {
                    listener.onError(0, null);
                }
            }
        });
    }

    @Override
    public void followUser(final String targetUserId, final ResponseListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", targetUserId);
        // The token and uid come from the account, not the service fields, so account must be
        // non-null before this is called.
        params.put("_csrftoken", account.csrfToken);
        params.put("_uid", account.userId);
        params.put("_uuid", getApi().getUuid());
        getApi().post("friendships/create/" + targetUserId + "/", params, new JsonResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    Log.d("Bonzo", "get ok follow response " + response.toString());
                    // A status other than ok, or a parse error, falls through to the STATE_ACTIVE
                    // error after the try.
                    if (response.getString("status").equals("ok")) {
                        String status = BaseService.NONE_ACTION;
                        if (response.has("friendship_status")) {
                            // following true gives ACTION_FOLLOWS. Otherwise outgoing_request true
                            // gives ACTION_REQUESTED, and anything else gives ACTION_BLOCKS.
                            // Without friendship_status the result is NONE_ACTION.
                            status = (response.getJSONObject("friendship_status").getBoolean("following")) ? BaseService.ACTION_FOLLOWS : (response.getJSONObject("friendship_status").getBoolean("outgoing_request")) ? BaseService.ACTION_REQUESTED : BaseService.ACTION_BLOCKS;
                        }
                        if (listener != null) {
                            listener.onSuccess(targetUserId, status);
                        }
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (listener != null) {
                    listener.onError(BaseService.STATE_ACTIVE, "Unable to follow. Try again later");
                }
            }

            @Override
            public void onFailureWithResponse(int statusCode, JSONObject response, Throwable tr) {
                // A 404 is reported as STATE_DONE with no message, before the response body is
                // examined.
                if (statusCode == 404) {
                    if (listener != null) {
                        listener.onError(BaseService.STATE_DONE, null);
                    }
                } else if (response != null) {
                    try {
                        Log.e("BonzoService", "get " + statusCode + " with error follow response " + response.toString());
                        String reason = getErrorMessage(response, tr);
                        String errorMessage = "Unable to follow. Try again later";
                        // Session-type reasons give STATE_PENDING with no message. Every other
                        // reason gives STATE_ACTIVE with the reason text, except checkpoint, which
                        // passes null.
                        if (reason.equals("login_required") || reason.equals("Please update your Instagram app to continue following.") || reason.equals("Your version of Instagram is out of date. Please upgrade your app to log in to Instagram.")) {
                            errorMessage = "Session Expired";
                            if (listener != null) {
                                listener.onError(BaseService.STATE_PENDING, null);
                            }
                            showErrorMessage(errorMessage);
                        } else if (reason.equals("checkpoint_required")) {
                            errorMessage = null;
                            if (listener != null) {
                                listener.onError(BaseService.STATE_ACTIVE, errorMessage);
                            }
                            showErrorMessage("Instagram has recently added a checkpoint to their app to confirm that you’re a human and not a bot. To get past this, you’ll have to login to the real instagram app and share/like a photo. After you do that, you should be able to access all your 3rd party apps again.");
                        } else if (reason.equals("feedback_required")) {
                            // This branch only notifies the listener and shows no dialog, unlike
                            // the other branches.
                            errorMessage = "You're temporarily blocked from following more users. if the issue persists, login to the real instagram app and follow / like a post.";
                            if (listener != null) {
                                listener.onError(BaseService.STATE_ACTIVE, errorMessage);
                            }
                        } else if (reason.equals("Sorry, you're following the max limit of accounts. You'll need to unfollow some accounts to start following more.") || reason.equals("You can't follow any more people.") || reason.equals("Sorry, too many requests. Please try again later.")) {
                            errorMessage = reason;
                            if (listener != null) {
                                listener.onError(BaseService.STATE_ACTIVE, errorMessage);
                            }
                            showAlert("Error", errorMessage);
                        } else {
                            errorMessage = reason;
                            if (listener != null) {
                                listener.onError(BaseService.STATE_ACTIVE, errorMessage);
                            }
                            showAlert("Error", reason);
                        }
                    } catch (Exception ex) {
                        // Reached when getErrorMessage yields null and equals throws. The caller
                        // gets STATE_PENDING with the generic follow message and no dialog.
                        if (listener != null) {
                            listener.onError(BaseService.STATE_PENDING, "Unable to follow. Try again later");
                        }
                    }
                } else {
                    // A failure that carries no JSON body and is not a 404 also counts as
                    // STATE_PENDING.
                    if (listener != null) {
                        listener.onError(BaseService.STATE_PENDING, "Unable to follow. Try again later");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, final String error, Throwable tr) {
                // A 404 on a plain failure is still STATE_DONE. Any other status also shows
                // Session Expired.
                if (statusCode == 404) {
                    if (listener != null) {
                        listener.onError(BaseService.STATE_DONE, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(BaseService.STATE_PENDING, "Unable to follow. Try again later");
                    }
                    showErrorMessage("Session Expired");
                }
            }
        });
    }

    @Override
    public void unfollowUser(final String targetUserId, final ResponseListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", targetUserId);
        params.put("_csrftoken", account.csrfToken);
        params.put("_uid", account.userId);
        // Sends the same form fields as followUser, so it has the same need for a non-null
        // account.
        params.put("_uuid", getApi().getUuid());
        getApi().post("friendships/destroy/" + targetUserId + "/", params, new JsonResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    Log.d("Bonzo", "get ok unfollow response " + response.toString());
                    // Success always reports NONE_ACTION, because no friendship status is read
                    // from the unfollow reply.
                    if (response.getString("status").equals("ok")) {
                        if (listener != null) {
                            listener.onSuccess(targetUserId, BaseService.NONE_ACTION);
                        }
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (listener != null) {
                    listener.onError(BaseService.STATE_ACTIVE, "Unable to unfollow. Try again later");
                }
            }

            @Override
            public void onFailureWithResponse(int statusCode, JSONObject response, Throwable tr) {
                // A 404 maps to STATE_DONE here too, checked before the body.
                if (statusCode == 404) {
                    if (listener != null) {
                        listener.onError(BaseService.STATE_DONE, null);
                    }
                } else if (response != null) {
                    try {
                        Log.e("BonzoService", "get " + statusCode + " with error unfollow response " + response.toString());
                        String reason = getErrorMessage(response, tr);
                        String errorMessage = "Unable to unfollow. Try again later";
                        // Error mapping follows the same rules as in followUser: session reasons
                        // give STATE_PENDING, other reasons give STATE_ACTIVE, and 404 gives
                        // STATE_DONE.
                        if (reason.equals("login_required") || reason.equals("Please update your Instagram app to continue following.") || reason.equals("Your version of Instagram is out of date. Please upgrade your app to log in to Instagram.")) {
                            errorMessage = "Session Expired";
                            if (listener != null) {
                                listener.onError(BaseService.STATE_PENDING, null);
                            }
                            showErrorMessage(errorMessage);
                        } else if (reason.equals("checkpoint_required")) {
                            errorMessage = null;
                            if (listener != null) {
                                listener.onError(BaseService.STATE_ACTIVE, errorMessage);
                            }
                            showErrorMessage("Instagram has recently added a checkpoint to their app to confirm that you’re a human and not a bot. To get past this, you’ll have to login to the real instagram app and share/like a photo. After you do that, you should be able to access all your 3rd party apps again.");
                        } else if (reason.equals("feedback_required")) {
                            errorMessage = "You're temporarily blocked from following more users. if the issue persists, login to the real instagram app and follow / like a post.";
                            if (listener != null) {
                                listener.onError(BaseService.STATE_ACTIVE, errorMessage);
                            }
                        } else if (reason.equals("Sorry, you're following the max limit of accounts. You'll need to unfollow some accounts to start following more.") || reason.equals("You can't follow any more people.") || reason.equals("Sorry, too many requests. Please try again later.")) {
                            errorMessage = reason;
                            if (listener != null) {
                                listener.onError(BaseService.STATE_ACTIVE, errorMessage);
                            }
                            showAlert("Error", errorMessage);
                        } else {
                            errorMessage = reason;
                            if (listener != null) {
                                listener.onError(BaseService.STATE_ACTIVE, errorMessage);
                            }
                            showAlert("Error", reason);
                        }
                    } catch (Exception ex) {
                        // A null reason makes equals throw into this catch, which gives
                        // STATE_PENDING and the generic unfollow message.
                        if (listener != null) {
                            listener.onError(BaseService.STATE_PENDING, "Unable to unfollow. Try again later");
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError(BaseService.STATE_PENDING, "Unable to unfollow. Try again later");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, final String error, Throwable tr) {
                // As in followUser, a 404 gives STATE_DONE. Any other plain failure gives
                // STATE_PENDING and shows Session Expired.
                if (statusCode == 404) {
                    if (listener != null) {
                        listener.onError(BaseService.STATE_DONE, null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(BaseService.STATE_PENDING, "Unable to unfollow. Try again later");
                    }
                    showErrorMessage("Session Expired");
                }
            }
        });
    }

    /**
     * Returns the response's message key when present, otherwise null. A non-null throwable then
     * replaces that value with its own message, which can itself be null, and callers that call
     * equals on the result throw into their catch blocks in that case.
     */
    public String getErrorMessage(JSONObject response, Throwable tr) {
        String reason = null;
        if (response != null) {
            try {
                // has guards the lookup, so a response without message leaves reason null instead
                // of throwing.
                if (response.has("message") && response.getString("message") != null) {
                    reason = response.getString("message");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // A throwable's message takes precedence over the response message
        if (tr != null) {
            reason = tr.getMessage();
        }
        return reason;
    }
}
