/*
 * Connects the app to Instagram: it builds an OAuth authorization URL, keeps the access token, and
 * sends REST calls through a lazily created InstagramApiClient. Login runs onStart to publish the
 * URL, then fetchAccountData or setAccount stores the token. refreshProfile then loads the profile
 * counts and sets the loadingFollowers and loadingFollowing flags that refreshRelations relies on.
 * refreshRelations pages through followers and followed accounts in parallel, collects them in
 * shared lists, and saves once both finish. Other methods fetch recent media, read a relationship,
 * and follow or unfollow, turning each response or error body into a state for the caller's
 * listener.
 */
package com.library.socialaccounts.services.instagram;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.Token;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.library.socialaccounts.BaseActivity;
import com.library.socialaccounts.purchase.AppSession;
import com.library.socialaccounts.models.Follower;
import com.library.socialaccounts.models.Following;
import com.library.socialaccounts.models.MediaItem;
import com.library.socialaccounts.models.UnknownUser;
import com.library.socialaccounts.models.UserAccount;
import com.library.socialaccounts.services.BaseService;
import com.library.socialaccounts.services.JsonResponseListener;
import com.library.socialaccounts.services.ResponseListener;
import com.library.socialaccounts.services.ResultListener;
import com.library.socialaccounts.services.SessionListener;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramService extends BaseService {
    /**
     * Built on first use by buildOAuthService and reused after that; it is public, so outside code
     * can read or replace it.
     */
    public OAuth20Service oauthService;
    /**
     * Holds the user's token with an empty secret. Null means no user is logged in, which
     * isAccountLoaded reports; onReady and logout set it back to null.
     */
    public Token accessToken;

    /**
     * Stays null until getApiClient first runs; resetState then resets and reuses that same
     * instance.
     */
    protected InstagramApiClient apiClient = null;

    /**
     * The activity goes to the base class, and getApiClient later hands the same activity to the
     * API client.
     */
    public InstagramService(BaseActivity activity) {
        super(activity);
    }

    /**
     * Builds the service once from AppSession values and caches it in oauthService, so later
     * AppSession changes have no effect while the cached service exists.
     */
    private OAuth20Service buildOAuthService() {
        if (this.oauthService == null) {
            this.oauthService = new ServiceBuilder()
                    .apiKey(AppSession.getInstance().getServiceMode())
                    .apiSecret("none")
                    .callback(AppSession.getInstance().getEmail())
                    .scope(AppSession.getInstance().getName())
                    .build(InstagramOAuthApi.instance());
        }
        return this.oauthService;
    }

    /** @return 'Instagram' */
    @Override
    public String getServiceName() {
        return "Instagram";
    }

    /** @return 'com.apple.instagram' */
    @Override
    public String getAccountType() {
        return "com.apple.instagram";
    }

    /**
     * The activity is attached only when the client is first created. A later change to
     * this.activity does not reach a client that already exists.
     */
    public InstagramApiClient getApiClient() {
        if(this.apiClient == null) {
            this.apiClient = new InstagramApiClient();
            this.apiClient.setActivity(this.activity);
        }
        return this.apiClient;
    }

    @Override
    public void resetState() {
        // Clearing loading also stops the paged follower and following loads, because their
        // success callbacks request the next page only while loading is true.
        loading = false;
        suppressProgress = false;
        resetData();

        getApiClient().reset();
    }

    /**
     * Drops the lists that the last fetch collected.
     */
    protected void resetData() {
        // New lists are assigned instead of clearing the old ones, so any code holding a previous
        // list keeps its contents.
        this.followers = new ArrayList<>();
        this.following = new ArrayList<>();
        this.currentFollowerIds = new ArrayList<>();
        this.currentFollowingIds = new ArrayList<>();
    }

    @Override
    public Boolean isAccountLoaded() {
        // Only the token is checked; account may still be null when this returns true.
        return (this.accessToken != null);
    }

    @Override
    public void onReady() {
        super.onReady();

        // super.onReady runs first, then the token is dropped, so the service starts with no
        // logged-in user.
        this.accessToken = null;
    }

    @Override
    public void onStart() {
        // The authorization URL is kept and also handed to the listener when one is set.
        this.authorizationUrl = buildOAuthService().getAuthorizationUrl();
        if (this.listener != null) {
            this.listener.onResult(this.authorizationUrl);
        }
    }

    @Override
    public void fetchAccountData(String accessToken, String tokenSecret, SessionListener sessionListener) {
        // tokenSecret is not used. The token is stored with an empty secret, and the profile is
        // then reloaded with it.
        this.accessToken = new Token(accessToken, "");
        refreshProfile(sessionListener);
    }

    @Override
    public void setAccount(UserAccount userAccount) {
        this.account = userAccount;
        // A null account, or one without a token, leaves the previous accessToken in place.
        if (this.account != null && this.account.accessToken != null) {
            this.accessToken = new Token(this.account.accessToken, "");
        }
    }

    @Override
    public void logout() {
        super.logout();
        this.accessToken = null;
    }

    @Override
    public void refreshRelations(final SessionListener sessionListener) {
        // Each refresh starts with an empty unknownUsers list.
        this.unknownUsers = new ArrayList<UnknownUser>();
        this.progressMax = 2;
        // progressMax becomes the progress dialog maximum: 2, plus one per 50 followers and one per
        // 50 followed accounts, using integer division. For 120 followers and 260 followed
        // accounts that is 2 + 2 + 5 = 9. Each page loaded below advances progress by one.
        // getAccount() must be non-null here.
        this.progressMax = this.progressMax + getAccount().followersCount / 50;
        this.progressMax = this.progressMax + getAccount().followingCount / 50;
        // Dialog updates are posted to the UI thread and are skipped when no progress dialog
        // exists.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMax(progressMax);
                    progressDialog.setTitle("Reloading Data...");
                }

                if (progressDialog != null && !activity.isFinishing())
                    progressDialog.setMax(progressMax);
            }
        });


        // Both loaders run at once, and each success callback saves only when loadingFollowers
        // and loadingFollowing are both false. refreshProfile sets both to true. The last follower
        // page clears loadingFollowers and the last following page clears loadingFollowing, so the
        // save runs from whichever load finishes second.
        reloadFollowers(new SessionListener() {
            @Override
            public void onSuccess(Object value) {
                if (!loadingFollowers && !loadingFollowing)
                    saveAllUsers(sessionListener);
            }

            // Errors from this load are not passed on, so sessionListener hears nothing when a
            // page fails; the page's own failure path shows the alert.
            @Override
            public void onError(int code, String reason) {

            }
        });

        reloadFollowing(new SessionListener() {
            @Override
            public void onSuccess(Object value) {
                if (!loadingFollowers && !loadingFollowing)
                    saveAllUsers(sessionListener);
            }

            @Override
            public void onError(int code, String reason) {

            }
        });
    }

    @Override
    public void refreshProfile(final SessionListener sessionListener) {
        // failureCount is reset at the start of each profile refresh. suppressProgress stays true
        // until the request ends, and every exit path below sets it back to false.
        failureCount = 0;
        suppressProgress = true;

        // The message is posted only while the activity is alive; the request below still goes
        // ahead when the activity is finishing.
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

        // Without a usable token no request is made and sessionListener is never called; only the
        // error message is shown.
        if (this.accessToken == null || this.accessToken.getToken() == null) {
            suppressProgress = false;
            showErrorMessage("Unable to login. Try again");
            return;
        }

        // The token travels as the access_token parameter, as in every other request here.
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", this.accessToken.getToken());

        getApiClient().get("/users/self", params, new JsonResponseListener() {
            @Override
            public void onSuccess(int responseCode, JSONObject response) {
                try {
                    // The lines that follow write to account, so account must be non-null once
                    // loadAccount(userId) returns.
                    String userId = response.getJSONObject("data").getString("id");
                    loadAccount(userId);
                    // accessToken here is the service field, so the stored account gets the same
                    // token this request used.
                    if (accessToken != null)
                        account.accessToken = accessToken.getToken();

                    account.fullName = response.getJSONObject("data").getString("full_name");
                    account.username = response.getJSONObject("data").getString("username");
                    account.profilePicture = response.getJSONObject("data").getString("profile_picture");
                    // follows maps to followingCount and followed_by maps to followersCount.
                    // refreshRelations sizes its progress from these two counts.
                    account.followingCount = response.getJSONObject("data").getJSONObject("counts").getInt("follows");
                    account.followersCount = response.getJSONObject("data").getJSONObject("counts").getInt("followed_by");
                    account.mediaCount = response.getJSONObject("data").getJSONObject("counts").getInt("media");
                    // The save comes before the flags are set, so a JSONException on any field
                    // above leaves the account unsaved and both flags unchanged.
                    account.save();

                    // Both flags must be true before refreshRelations starts its loads. Each paged
                    // load clears one of them only on its last page, and the save waits for both.
                    loadingFollowers = true;
                    loadingFollowing = true;
                    suppressProgress = false;

                    if (sessionListener != null)
                        sessionListener.onSuccess(null);
                } catch (JSONException e) {
                    // A missing field anywhere in data lands here and reports the generic login
                    // error to both the listener and the screen.
                    suppressProgress = false;
                    e.printStackTrace();
                    if (sessionListener != null)
                        sessionListener.onError(0, "Unable to login. Try again");
                    showErrorMessage("Unable to login. Try again");
                }
            }

            @Override
            public void onFailureWithResponse(int responseCode, JSONObject responseBody, Throwable throwable) {
                suppressProgress = false;
                throwable.printStackTrace();
                if (sessionListener != null)
                    sessionListener.onError(0, parseErrorMessage(responseBody, throwable));
                // The same parsed text goes to the listener and to the screen; parseErrorMessage
                // decides which text that is.
                showErrorMessage(parseErrorMessage(responseBody, throwable));
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                suppressProgress = false;
                if (sessionListener != null)
                    sessionListener.onError(0, "Unable to login. Try again");
                showErrorMessage("Unable to login. Try again");
            }
        });
    }

    @Override
    public void reloadFollowers(final SessionListener sessionListener) {
        // loading is shared with reloadFollowing, and each page continues to the next only while
        // it stays true.
        this.loading = true;

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && !activity.isFinishing())
                    progressDialog.setMax(progressMax);
            }
        });

        // The lists are replaced before the first page, so this load appends to empty lists. The
        // first request uses a null cursor, which sends no cursor parameter.
        this.currentFollowerIds = new ArrayList<>();
        this.followers = new ArrayList<>();
        loadFollowers(sessionListener, null);
    }

    public void loadFollowers(final SessionListener sessionListener, String cursor) {
        // accessToken itself must be non-null here. Only a null token string is handled, with a
        // Session Expired message and no listener call.
        if (this.accessToken.getToken() == null) {
            showErrorMessage("Session Expired");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", this.accessToken.getToken());
        if (cursor != null)
            params.put("cursor", cursor);

        getApiClient().get("/users/self/followed-by", params, new JsonResponseListener() {
            @Override
            public void onSuccess(int responseCode, JSONObject response) {
                try {
                    // The progress step has its own try, so a dialog problem cannot stop the page
                    // from being parsed.
                    if (progressDialog != null && !activity.isFinishing())
                        progressDialog.setProgress(progressDialog.getProgress() + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    JSONArray data = response.getJSONArray("data");
                    for (int i=0; i<data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);

                        Follower follower = new Follower();
                        // account must be set, because each follower is tagged with the current
                        // account's id.
                        follower.accountId = account.accountId;
                        follower.userId = item.getString("id");
                        follower.username = item.getString("username");
                        follower.fullName = item.getString("full_name");
                        follower.profilePicture = item.getString("profile_picture");

                        // Duplicates are skipped. The follower check relies on Follower's
                        // equality, while the id list compares user id strings.
                        if (!followers.contains(follower))
                            followers.add(follower);
                        if (!currentFollowerIds.contains(follower.userId))
                            currentFollowerIds.add(follower.userId);
                    }

                    // A next_cursor means more pages, and the next request is sent only while
                    // loading is true. If loading was cleared, the chain stops with
                    // loadingFollowers still true and no listener call, so refreshRelations never
                    // saves.
                    if (response.getJSONObject("pagination").has("next_cursor")) {
                        String nextCursor = response.getJSONObject("pagination").getString("next_cursor");
                        if (loading)
                            loadFollowers(sessionListener, nextCursor);
                    } else {
                        // Only the last page clears loadingFollowers and reports success.
                        loadingFollowers = false;
                        if (sessionListener != null)
                            sessionListener.onSuccess(null);
                    }
                } catch (Exception e) {
                    // Parse errors reach the listener with a null reason. parseErrorMessage(null,
                    // null) returns its default text for the alert.
                    if (sessionListener != null)
                        sessionListener.onError(0, null);
                    showAlert("Error", parseErrorMessage(null, null));
                }
            }

            @Override
            public void onFailureWithResponse(int responseCode, JSONObject responseBody, Throwable throwable) {
                // A failed page ends the chain with loadingFollowers still true.
                if (sessionListener != null)
                    sessionListener.onError(0, null);
                showAlert("Error", parseErrorMessage(responseBody, throwable));
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                if (sessionListener != null)
                    sessionListener.onError(0, null);
                showAlert("Error", "Unable to login. Try again");
            }
        });
    }

    @Override
    public void reloadFollowing(final SessionListener sessionListener) {
        // Sets the same shared loading flag as reloadFollowers, so resetState stops both chains.
        this.loading = true;

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && !activity.isFinishing())
                    progressDialog.setMax(progressMax);
            }
        });

        // Replacing the lists here discards the results of any earlier following load before
        // paging restarts.
        this.currentFollowingIds = new ArrayList<>();
        this.following = new ArrayList<>();
        loadFollowing(sessionListener, null);
    }

    public void loadFollowing(final SessionListener sessionListener, String cursor) {
        if (this.accessToken.getToken() == null) {
            showErrorMessage("Session Expired");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", this.accessToken.getToken());
        if (cursor != null)
            params.put("cursor", cursor);

        getApiClient().get("/users/self/follows", params, new JsonResponseListener() {
            @Override
            public void onSuccess(int responseCode, JSONObject response) {
                try {
                    if (progressDialog != null && !activity.isFinishing())
                        progressDialog.setProgress(progressDialog.getProgress() + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    JSONArray data = response.getJSONArray("data");
                    for (int i=0; i<data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        Following following = new Following();
                        following.accountId = account.accountId;
                        following.userId = item.getString("id");
                        following.username = item.getString("username");
                        following.fullName = item.getString("full_name");
                        following.profilePicture = item.getString("profile_picture");

                        // The outer class name is needed because the local variable following
                        // hides the field of the same name.
                        if (!InstagramService.this.following.contains(following))
                            InstagramService.this.following.add(following);
                        if (!currentFollowingIds.contains(following.userId))
                            currentFollowingIds.add(following.userId);
                    }

                    // The paging rule matches loadFollowers: the next page is requested only while
                    // loading is true, and the last page clears loadingFollowing.
                    if (response.getJSONObject("pagination").has("next_cursor")) {
                        String nextCursor = response.getJSONObject("pagination").getString("next_cursor");
                        if (loading)
                            loadFollowing(sessionListener, nextCursor);
                    } else {
                        loadingFollowing = false;
                        if (sessionListener != null)
                            sessionListener.onSuccess(null);
                    }
                } catch (Exception e) {
                    // As with followers, a parse error leaves loadingFollowing true, so the
                    // combined save in refreshRelations does not run.
                    if (sessionListener != null)
                        sessionListener.onError(0, null);
                    showAlert("Error", parseErrorMessage(null, null));
                }
            }

            @Override
            public void onFailureWithResponse(int responseCode, JSONObject responseBody, Throwable throwable) {
                if (sessionListener != null)
                    sessionListener.onError(0, null);
                showAlert("Error", parseErrorMessage(responseBody, throwable));
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                if (sessionListener != null)
                    sessionListener.onError(0, null);
                showAlert("Error", "Unable to login. Try again");
            }
        });
    }

    @Override
    public void fetchRecentMedia(final String userId, Integer count, final SessionListener sessionListener) {
        if (this.accessToken.getToken() == null) {
            showErrorMessage("Session Expired");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", this.accessToken.getToken());
        // count is optional; when it is null, the count parameter is left out.
        if (count != null)
            params.put("count", count.toString());

        // userId goes straight into the path, so media can be requested for any user id, not only
        // the account owner's.
        getApiClient().get("/users/" + userId + "/media/recent", params, new JsonResponseListener() {
            @Override
            public void onSuccess(int responseCode, JSONObject response) {
                try {
                    JSONArray data = response.getJSONArray("data");
                    for (int i=0; i<data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);

                        MediaItem mediaItem = new MediaItem();
                        // userId is assigned twice and the later line wins, so each item carries
                        // the requested userId rather than the account's.
                        mediaItem.userId = account.userId;
                        mediaItem.accountId = account.accountId;
                        mediaItem.mediaId = item.getString("id");
                        mediaItem.userId = userId;
                        mediaItem.commentsCount = item.getJSONObject("comments").getInt("count");
                        mediaItem.likesCount = item.getJSONObject("likes").getInt("count");
                        mediaItem.thumbnailURI = item.getJSONObject("images").getJSONObject("thumbnail").getString("url");
                        mediaItem.photoURI = item.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
                        // Each item is saved as soon as it is parsed. A JSONException part way
                        // through, such as a missing comments, likes or images field, leaves the
                        // earlier items saved while the listener gets an error.
                        mediaItem.save();
                    }

                    if (sessionListener != null)
                        sessionListener.onSuccess(null);
                } catch (JSONException e) {
                    if (sessionListener != null)
                        sessionListener.onError(0, parseErrorMessage(null, e));
                    showAlert("Error", parseErrorMessage(null, e));
                }
            }

            @Override
            public void onFailureWithResponse(int responseCode, JSONObject responseBody, Throwable throwable) {
                if (sessionListener != null)
                    sessionListener.onError(0, parseErrorMessage(responseBody, throwable));
                showAlert("Error", parseErrorMessage(responseBody, throwable));
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                if (sessionListener != null)
                    sessionListener.onError(0, parseErrorMessage(null, error));
                showAlert("Error", parseErrorMessage(null, error));
            }
        });
    }

    @Override
    public void checkRelationship(final UnknownUser user, final Boolean saveStatus, final ResultListener resultListener) {
        if (this.accessToken.getToken() == null) {
            showErrorMessage("Session Expired");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", this.accessToken.getToken());

        // The relationship is read with GET; followUser and unfollowUser post to the same path
        // with an action parameter.
        getApiClient().get("/users/" + user.userId + "/relationship", params, new JsonResponseListener() {
            @Override
            public void onSuccess(int responseCode, JSONObject response) {
                try {
                    // If either field is missing, a JSONException is thrown and onError is called
                    // with a null reason.
                    String toState = response.getJSONObject("data").getString("outgoing_status");
                    String fromState = response.getJSONObject("data").getString("incoming_status");

                    if (toState != null) {
                        // saveStatus decides whether the relationship is persisted. The outgoing
                        // state is saved and the incoming state is applied through updateRelation.
                        if (saveStatus) {
                            saveRelationship(user, toState, null);
                            updateRelation(user, fromState, null);
                        }

                        // resultListener receives the incoming state first and the outgoing state
                        // second, whether or not anything was saved.
                        if (resultListener != null)
                            resultListener.onSuccess(fromState, toState);
                    } else if (resultListener != null) {
                        resultListener.onError(0, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (resultListener != null)
                        resultListener.onError(0, null);
                }
            }

            @Override
            public void onFailureWithResponse(int responseCode, JSONObject responseBody, Throwable throwable) {
                try {
                    // APINotAllowedError is reported as a success with ACTION_BLOCKS. Other error
                    // bodies, no body, or bodies without meta.error_type, end in onError.
                    if (responseBody != null && responseBody.getJSONObject("meta").getString("error_type").equals("APINotAllowedError")) {
                        // With saveStatus, the blocked state is stored as the outgoing
                        // relationship, and no incoming state is applied on this path.
                        if (saveStatus)
                            saveRelationship(user, ACTION_BLOCKS, null);
                        if (resultListener != null)
                            resultListener.onSuccess(null, ACTION_BLOCKS);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (resultListener != null)
                    resultListener.onError(0, null);
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                if (resultListener != null)
                    resultListener.onError(0, null);
            }
        });
    }

    @Override
    public void followUser(final String userId, final ResponseListener responseListener) {
        HashMap<String, String> params = new HashMap<>();
        // If accessToken is null, the exception is caught and the request still goes out without
        // an access_token parameter.
        try {
            params.put("access_token", this.accessToken.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("action", "follow");

        getApiClient().post("/users/" + userId + "/relationship", params, new JsonResponseListener() {
            @Override
            public void onSuccess(int responseCode, JSONObject response) {
                try {
                    // Maps outgoing_status: follows gives ACTION_FOLLOWS, requested gives
                    // ACTION_REQUESTED, and any other value keeps NONE_ACTION.
                    String newState = NONE_ACTION;
                    if (response.getJSONObject("data").getString("outgoing_status").equals("follows")) {
                        newState = ACTION_FOLLOWS;
                    } else if (response.getJSONObject("data").getString("outgoing_status").equals("requested")) {
                        newState = ACTION_REQUESTED;
                    }
                    // The state is reported only when meta.code is 200. Any other code, or a
                    // JSONException, falls through to onError with STATE_ACTIVE.
                    if (response.getJSONObject("meta").getInt("code") == 200) {
                        if (responseListener != null)
                            responseListener.onSuccess(userId, newState);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (responseListener != null)
                    responseListener.onError(STATE_ACTIVE, "Unable to follow. Try again later");
            }

            @Override
            public void onFailureWithResponse(int responseCode, JSONObject responseBody, Throwable throwable) {
                if (responseBody != null) {
                    // A 404 with a body counts as finished, STATE_DONE, and shows no alert.
                    if (responseCode == 404) {
                        if (responseListener != null)
                            responseListener.onError(STATE_DONE, null);
                    } else {
                        try {
                            // Error Message
                            Log.e("InstagramService", "got " + responseCode + " status with error follow response " + responseBody.toString());

                            // error_message and error_type are read from meta when meta exists,
                            // otherwise from the top level. If meta exists but lacks the field,
                            // the value stays null and the top level is not checked.
                            String errorMessage = null;
                            if (responseBody.has("meta")) {
                                if (responseBody.getJSONObject("meta").has("error_message")) {
                                    errorMessage = responseBody.getJSONObject("meta").getString("error_message");
                                }
                            } else if (responseBody.has("error_message")) {
                                errorMessage = responseBody.getString("error_message");
                            }

                            String errorType = null;
                            if (responseBody.has("meta")) {
                                if (responseBody.getJSONObject("meta").has("error_type")) {
                                    errorType = responseBody.getJSONObject("meta").getString("error_type");
                                }
                            } else if (responseBody.has("error_type")) {
                                errorType = responseBody.getString("error_type");
                            }

                            // Branch order matters. Example: code 400 with type APIError and a
                            // message takes the second branch, STATE_ACTIVE with an alert, before
                            // the third branch's APIError exclusion is checked. A 500 with
                            // OAuthRateLimitException and a message also gives STATE_ACTIVE. A 500
                            // with any other type and a message gives STATE_PENDING and shows the
                            // message. A body with no error_type gives STATE_ACTIVE and no alert.
                            if (errorType != null) {
                                if (errorType.equals("APINotFoundError")) {
                                    if (responseListener != null)
                                        responseListener.onError(STATE_DONE, null);
                                } else if (errorMessage != null && (responseCode == 400 ||
                                        (errorType.equals("OAuthRateLimitException") || errorMessage.equals("You can't follow any more people.")))) {
                                    if (responseListener != null)
                                        responseListener.onError(STATE_ACTIVE, null);
                                    showAlert("Error", errorMessage);
                                } else if (!errorType.equals("APIError") && !errorType.equals("APINotAllowedError") && errorMessage != null) {
                                    if (responseListener != null)
                                        responseListener.onError(STATE_PENDING, errorMessage);
                                    showErrorMessage(errorMessage);
                                } else {
                                    if (responseListener != null)
                                        responseListener.onError(STATE_ACTIVE, null);
                                }
                            } else if (responseListener != null)
                                responseListener.onError(STATE_ACTIVE, null);
                        } catch (Exception e) {
                            // A failure while reading the body gives STATE_ACTIVE and a generic
                            // follow alert.
                            e.printStackTrace();
                            if (responseListener != null)
                                responseListener.onError(STATE_ACTIVE, null);
                            showAlert("Error", "Unable to follow. Try again later");
                        }
                    }
                } else {
                    // With no JSON body there is no error type to inspect, so the result is
                    // STATE_PENDING with a generic alert.
                    if (responseListener != null)
                        responseListener.onError(STATE_PENDING, null);
                    showAlert("Error", "Unable to follow. Try again later");
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                // A plain-text failure gives STATE_PENDING with a reason but shows no alert,
                // unlike unfollowUser's onFailure.
                if (responseListener != null)
                    responseListener.onError(STATE_PENDING, "Unable to follow. Try again later");
            }
        });
    }

    @Override
    public void unfollowUser(final String userId, final ResponseListener responseListener) {
        HashMap<String, String> params = new HashMap<>();
        // As in followUser, a null accessToken is caught and the post goes out without a token
        // parameter.
        try {
            params.put("access_token", this.accessToken.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("action", "unfollow");

        getApiClient().post("/users/" + userId + "/relationship", params, new JsonResponseListener() {
            @Override
            public void onSuccess(int responseCode, JSONObject response) {
                try {
                    // The default is ACTION_FOLLOWS; only outgoing_status none gives NONE_ACTION.
                    // As in followUser, the state is reported only when meta.code is 200.
                    String newState = ACTION_FOLLOWS;
                    if (response.getJSONObject("data").getString("outgoing_status").equals("none")) {
                        newState = NONE_ACTION;
                    }

                    if (response.getJSONObject("meta").getInt("code") == 200) {
                        if (responseListener != null)
                            responseListener.onSuccess(userId, newState);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Non-200 codes and JSON parse errors fall through to STATE_ACTIVE.
                if (responseListener != null)
                    responseListener.onError(STATE_ACTIVE, "Unable to follow. Try again later");
            }

            @Override
            public void onFailureWithResponse(int responseCode, JSONObject responseBody, Throwable throwable) {
                if (responseBody != null) {
                    if (responseCode == 404) {
                        if (responseListener != null)
                            responseListener.onError(STATE_DONE, null);
                    } else {
                        // Unlike followUser, a 400 alone does not select STATE_ACTIVE.
                        // errorMessage comes from parseErrorMessage, so it is the default text or
                        // the throwable's message when the body has none.
                        try {
                            // Error Message
                            String errorMessage = parseErrorMessage(responseBody, throwable);


                            // error_type is found with the same meta-then-top-level rule as in
                            // followUser.
                            String errorType = null;
                            if (responseBody.has("meta")) {
                                if (responseBody.getJSONObject("meta").has("error_type")) {
                                    errorType = responseBody.getJSONObject("meta").getString("error_type");
                                }
                            } else if (responseBody.has("error_type")) {
                                errorType = responseBody.getString("error_type");
                            }

                            // Example: type OAuthRateLimitException gives STATE_ACTIVE plus an
                            // alert. APINotAllowedError with a message gives STATE_ACTIVE with no
                            // alert. Any other type with a message gives STATE_PENDING with a null
                            // reason and shows the message.
                            if (errorType != null) {
                                if (errorType.equals("APINotFoundError")) {
                                    if (responseListener != null)
                                        responseListener.onError(STATE_DONE, null);
                                } else if (errorMessage != null && (errorType.equals("OAuthRateLimitException") || errorMessage.equals("You can't follow any more people."))) {
                                    if (responseListener != null)
                                        responseListener.onError(STATE_ACTIVE, null);
                                    showAlert("Error", errorMessage);
                                } else if (!errorType.equals("APIError") && !errorType.equals("APINotAllowedError") && errorMessage != null) {
                                    if (responseListener != null)
                                        responseListener.onError(STATE_PENDING, null);
                                    showErrorMessage(errorMessage);
                                } else {
                                    if (responseListener != null)
                                        responseListener.onError(STATE_ACTIVE, null);
                                }
                            } else if (responseListener != null)
                                responseListener.onError(STATE_ACTIVE, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (responseListener != null)
                                responseListener.onError(STATE_ACTIVE, null);
                            showAlert("Error", "Unable to unfollow. Try again later");
                        }
                    }
                } else {
                    // With no body, the result is STATE_PENDING and a generic unfollow alert;
                    // onFailure below does the same.
                    if (responseListener != null)
                        responseListener.onError(STATE_PENDING, null);
                    showAlert("Error", "Unable to unfollow. Try again later");
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody, Throwable error) {
                if (responseListener != null)
                    responseListener.onError(STATE_PENDING, null);
                showAlert("Error", "Unable to unfollow. Try again later");
            }
        });
    }

    /**
     * Starts from a default text, prefers meta.error_message, then a top-level error_message, and
     * lets any non-null throwable replace both. Example: meta.error_message A with a throwable
     * whose message is B returns B. No body and no throwable returns the default. A throwable with
     * a null message makes the result null.
     */
    public String parseErrorMessage(JSONObject responseObject, Throwable throwable) {
        String message = "Unable to load data from Instagram. Please try again later.";

        // If meta is not an object, getJSONObject throws. The exception is logged and the default
        // text is kept, unless a throwable replaces it below.
        try {
            if (responseObject != null && responseObject.has("meta") && responseObject.getJSONObject("meta").has("error_message"))
                message = responseObject.getJSONObject("meta").getString("error_message");
            else if (responseObject != null && responseObject.has("error_message"))
                message = responseObject.getString("error_message");

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (throwable != null)
            message = throwable.getMessage();
        return message;
    }
}
