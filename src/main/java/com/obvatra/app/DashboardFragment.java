/*
 * Hosts the dashboard web page in a bridged WebView and feeds it account data from the shared
 * AppSession social service. onCreateView loads the page, registers two handlers the page can call
 * (one opens a user list, one asks for the user data again) and sends the user data once.
 * updateUser builds a map of account fields, or placeholder values when no account is loaded,
 * serialises it with Gson and passes it to the page's "loadUser" handler on the UI thread.
 * reloadAll chains service calls in sequence: profile, then relations, then unknown users. Each
 * callback moves to the UI thread, switches the page's loading indicators and calls updateUser
 * again, while the service's progressDialog field is shared with the cancel handling.
 */
package com.obvatra.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.google.gson.Gson;
import com.library.socialaccounts.models.MediaItem;
import com.library.socialaccounts.models.UserAccount;
import com.library.socialaccounts.purchase.AppSession;
import com.library.socialaccounts.services.SessionListener;
import com.library.ui.BaseWebFragment;
import com.socialelite.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DashboardFragment extends BaseWebFragment {
	
	/**
	 * Set to true right after onCreateView asks for the dashboard page to load.
	 */
	protected Boolean pageLoaded = false;
    /**
     * Fallback returned by getMainActivity when the fragment has no attached activity.
     */
    public MainActivity activity = null;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the superclass is discarded; this method inflates and returns its
        // own layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.webview, container, false);
        
        // Assigns the inherited webView field, so setupWebView, loadPage and every later
        // callHandler in this class use this bridge view.
        webView = (BridgeWebView) rootView.findViewById(R.id.mainView);
        // Messages the page sends without a registered handler name go to this default handler.
        webView.setDefaultHandler(new DefaultHandler());
        
        setupWebView();
		loadPage("/dashboard.html");
        pageLoaded = true;

        // The page sends the list kind as data, and it is passed on unchanged as the "listType"
        // extra. Without a loaded account, the login dialog is shown and no activity is started.
        webView.registerHandler("openList", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				Log.i("Dashboard", "handler = openList, data from web = " + data);
                
                if ( !AppSession.getInstance().getSocialService().isAccountLoaded()) { 
                    AppSession.getInstance().getSocialService().showLoginDialog();
                } else {
                    Intent intent = new Intent(getContext(), UserListActivity.class);
                    intent.putExtra("listType", data );
                    startActivity(intent);
                }
			}
        });
        
        // The updateUser call at the end of onCreateView can run before the page has finished
        // loading. This handler sends the data again once the page reports it is ready.
        webView.registerHandler("didScreenLoaded", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Skips the UI update when the activity is closing, because the action bar
                        // and WebView may already be going away.
                        if (!getMainActivity().isFinishing()) {
                            updateUser();
                        }
                    }
                });
            }
        });

        // First push of user data, made right after the page load was requested.
        updateUser();
        
        return rootView;
    }
	
	/**
	 * Prefers the attached activity and falls back to the assigned field. It returns null when
	 * neither is available.
	 */
	protected MainActivity getMainActivity() {
        if ( getActivity() != null ) {
            return (MainActivity) getActivity();
        }
        if ( activity != null ) {
            return activity;
        }
        return null;
    }
	
	/**
	 * All work runs in a Runnable posted to the UI thread, because it touches the action bar and
	 * the WebView. A loaded account sends real values and leaves hiding the progress to the page
	 * callback. An account that is not loaded sends placeholders and stops the page's loading
	 * indicator instead.
	 */
	public void updateUser() {
        try {

            // Setting user info
            getMainActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (!getMainActivity().isFinishing()) {
                if (AppSession.getInstance().getSocialService().isAccountLoaded()) {
                	
                        // If the service reports a loaded account but getAccount() returns null,
                        // nothing is sent to the page and the title is left unchanged.
                        UserAccount account = AppSession.getInstance().getSocialService().getAccount();
    					
                        if ( account != null ) {
                        	
                        	getMainActivity().getSupportActionBar().setTitle(
        							 AppSession.getInstance()
                                     .getSocialService()
                                     .getAccount()
                                     .username
                           );
    	                    // A null full name is sent as an empty string rather than omitted.
    	                    String fullName =account.fullName != null ? account.fullName : "";
    	
    	                    // Without a profile picture, a path to an anonymous-user image is
    	                    // sent, for the page to use in place of a remote URL.
    	                    String profilePhotoUrl = AppSession.getInstance().getSocialService().getAccount().profilePicture != null ?
    	                        AppSession.getInstance().getSocialService().getAccount().profilePicture : "img/anonymous-user.png";
    	
    	                    // Long date and short time in the device's default locale. A null
    	                    // lastUpdated is sent as an empty string, whereas the not-loaded
    	                    // branch sends "Never".
    	                    DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(
                                    DateFormat.LONG, DateFormat.SHORT);
                            Date lastUpdated = account.lastUpdated;
                            String lastUpdatedText = lastUpdated != null ? dateFormat.format(lastUpdated) : "";
    	
    	                    // The map keys become JSON property names in the string passed to
    	                    // loadUser. Both branches use the same keys, so the page receives one
    	                    // shape in both cases.
    	                    Map<String, Object> args = new HashMap<String, Object>();
    	                    args.put("lastUpdated", lastUpdatedText);
    	                    args.put("profilePhoto", profilePhotoUrl);
    	                    args.put("username", AppSession.getInstance().getSocialService().getAccount().username);
    	                    args.put("fullname", fullName);
    	                    args.put("mediaCount", AppSession.getInstance().getSocialService().getAccount().mediaCount);
                            args.put("followersCount", AppSession.getInstance().getSocialService().getAccount().followersCount);
                            args.put("followingCount", AppSession.getInstance().getSocialService().getAccount().followingCount);
                            args.put("newFollowersCount", AppSession.getInstance().getSocialService().getAccount().newFollowersCount);
                            args.put("newUnfollowersCount", AppSession.getInstance().getSocialService().getAccount().newUnfollowersCount);
                            args.put("themNotFollowingBackCount", AppSession.getInstance().getSocialService().getAccount().themNotFollowingBackCount);
                            args.put("imNotFollowingBackCount", AppSession.getInstance().getSocialService().getAccount().imNotFollowingBackCount);
                            args.put("blockedMeCount", AppSession.getInstance().getSocialService().getAccount().blockedMeCount);
    	
                            // mediaPhotoURL is added only when non-null and non-empty. Otherwise
                            // the key is absent, unlike the not-loaded branch, which always sends
                            // a default background.
                            if ( AppSession.getInstance().getSocialService().getAccount().mediaPhotoURL != null
                                    && AppSession.getInstance().getSocialService().getAccount().mediaPhotoURL.length() != 0) {
    	                        args.put("mediaPhotoURL", AppSession.getInstance().getSocialService().getAccount().mediaPhotoURL);
    	                    }
                            if ( webView != null ) {
        	                    webView
        	                        .callHandler("loadUser",
        	                        new Gson().toJson(args), 
        	                        new CallBackFunction() {
        	                            @Override
        	                            public void onCallBack(String data) {
        	                                // Runs after the page has handled loadUser, so the
        	                                // service's progress indicator stays visible until the
        	                                // page has drawn the data.
        	                                Log.d("Dashboard", "callback loadUser");
        	                              AppSession.getInstance().getSocialService().hideProgress();
        	                            }
        	                        }
        	                    );
                            }
                        }
                }
                else {

					// No account loaded: the title falls back to "Dashboard" and every field gets
					// a placeholder.
					getMainActivity().getSupportActionBar().setTitle(
	    				    "Dashboard"
	    		            );
	                    Map<String, Object> args = new HashMap<String, Object>();
	                    args.put("lastUpdated", "Never");
	                    args.put("profilePhoto", "img/anonymous-user.png");
	                    args.put("username", "-");
	                    args.put("fullname", "-");
	                    // Counts are boxed Integers in the Object map and are serialised by Gson
	                    // as JSON numbers.
	                    args.put("mediaCount", 0);
	                    args.put("followersCount", 0);
	                    args.put("followingCount", 0);
	                    args.put("newFollowersCount", 0);
	                    args.put("newUnfollowersCount", 0);
	                    args.put("themNotFollowingBackCount", 0);
	                    args.put("imNotFollowingBackCount", 0);
	                    args.put("blockedMeCount", 0);
	                    args.put("mediaPhotoURL", "img/default-back-instagram.png");
	
                        if ( webView != null ) {
        	                    webView
        	                        .callHandler("loadUser",
        	                        new Gson().toJson(args), 
        	                        new CallBackFunction() {
        	                            @Override
        	                            public void onCallBack(String data) {
        	                                // Stopping the page's loading indicator waits for the
        	                                // page to acknowledge the placeholder data.
        	                                if ( webView != null ) {
	        	                            	webView.callHandler("stopUILoading", null, null);          
                                            }
        	                            }
        	                        }
        	                    );
        	            }
        	        }
                    }
                }
            });
        } catch (Exception ex) {
         // Only exceptions thrown while posting the Runnable are caught here. Exceptions inside
         // run() happen later on the UI thread, outside this try block.
         ex.printStackTrace();
        }
    }
	
	/**
	 * Runs fetchRecentMedia for the account's own userId with 1. On success, the latest media item's
	 * photoURI is stored on the account, and the page gets it in a "loadBackgroundImage" call. onError
	 * does nothing. A null account or media item ends in a printed exception.
	 */
	final void loadMediaPhoto() {
        try {
            AppSession.getInstance().getSocialService().fetchRecentMedia(AppSession.getInstance().getSocialService().getAccount().userId, 1, new SessionListener() {
                @Override public void onSuccess(Object object) {
                    try {
                        // The item is read from the service after success rather than from the
                        // callback's argument.
                        MediaItem item = AppSession.getInstance().getSocialService().getLatestMediaItem();
                        // Storing the URL on the account makes every later updateUser include it
                        // as mediaPhotoURL.
                        AppSession.getInstance().getSocialService().getAccount().mediaPhotoURL = item.photoURI;

                        // The WebView is touched only from the UI thread, so the bridge calls are
                        // posted there.
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (!getMainActivity().isFinishing()) {
                                    if ( webView != null ) {
	                                    webView
                                        .callHandler("",
                                        null, 
                                        null
                                    );
                                    }

                                    // Sends only the background URL, so the page can change the
                                    // image without a full loadUser.
                                    Map<String, Object> args = new HashMap<String, Object>();
                                    args.put("mediaPhotoURL", item.photoURI);

                                    if ( webView != null ) {
                                    // No callback is passed, so nothing waits for the page to
                                    // respond.
                                    webView.callHandler("loadBackgroundImage", new Gson().toJson(args), null);
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override public void onError(int code, String message) {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refresh chain: reset state, then refresh the profile, then the relation lists, then
     * processUnknownUsers. Each stage updates the page. The final updateUser runs right away,
     * before any callback, so the page shows the reset state first.
     */
    public void reloadAll() {
        // Clears the service state before any request, so the updateUser at the end of this method
        // shows the reset values.
        AppSession.getInstance().getSocialService().resetState();
        Log.d("Dashboard", "reloading all");
        
        try {
            // A failure to show progress is logged and the refresh still goes ahead.
            AppSession.getInstance().getSocialService().showProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppSession.getInstance().getSocialService().refreshProfile(new SessionListener() {
            @Override public void onSuccess(Object object) {
                // After the profile arrives, the media photo is fetched and the first progress is
                // hidden. Then a horizontal dialog is shown for the remaining stages. The dialog
                // is kept on the shared service, where the cancel listener clears it.
                loadMediaPhoto();
                AppSession.getInstance().getSocialService().hideProgress();
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!getMainActivity().isFinishing()) {
                            AppSession.getInstance().getSocialService().progressDialog = new ProgressDialog(getMainActivity());
                            AppSession.getInstance().getSocialService().progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            // The back key can cancel the dialog, but a touch outside it cannot.
                            AppSession.getInstance().getSocialService().progressDialog.setCancelable(true);
                            AppSession.getInstance().getSocialService().progressDialog.setCanceledOnTouchOutside(false);
                            AppSession.getInstance().getSocialService().progressDialog.setTitle("Reloading Data...");
                            // The Cancel button calls cancel(), which fires the cancel listener
                            // below, so the button and the back key take the same path.
                            AppSession.getInstance().getSocialService().progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    if ( AppSession.getInstance().getSocialService().progressDialog != null ) {
                                        AppSession.getInstance().getSocialService().progressDialog.cancel();
                                    }
                                }
                            });
                            // Cancelling resets the service, drops the shared dialog reference,
                            // stops the page's loading indicator and pushes the reset state.
                            // Nothing here stops refreshRelations, so its callbacks can still run
                            // later and update the page again.
                            AppSession.getInstance().getSocialService().progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override public void onCancel(DialogInterface dialog) {
                                    try {
                                        dialog.dismiss();
                                        AppSession.getInstance().getSocialService().resetState();
                                        AppSession.getInstance().getSocialService().hideProgress();
                                        AppSession.getInstance().getSocialService().progressDialog = null;
                                        if ( webView != null ) {
                                            webView.callHandler("stopUILoading", null, null);
                                        }
                                        updateUser();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            // The dialog is shown before startUILoading, so both indicators appear
                            // together for the relations stage.
                            AppSession.getInstance().getSocialService().progressDialog.show();
                            try {
                                if ( webView != null ) {
                                    webView.callHandler("startUILoading", null, null);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
                // The lists are requested only after the profile succeeds, so the stages run in
                // sequence. This call does not wait for the dialog posted above to appear.
                AppSession.getInstance().getSocialService().refreshRelations(new SessionListener() {
                    @Override public void onSuccess(Object object) {
                        // The refresh time is stamped only after the relations succeed. updateUser
                        // formats this value as lastUpdated.
                        AppSession.getInstance().getSocialService().getAccount().lastUpdated = new Date();
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (!getMainActivity().isFinishing()) {
                                    if ( webView != null ) {
                                        // Ends the relations loading indicator and shows the new
                                        // counts before the unknown-users stage starts its own
                                        // indicator.
                                        webView.callHandler("stopUILoading", null, null);
                                    }
                                    updateUser();
                                    if ( webView != null ) {
                                    	webView.callHandler("startBlocksMeLoading", null, null);
                                    }
                				    AppSession.getInstance().getSocialService().hideProgress();
                                    // Success and failure do the same thing: stop the blocks-me
                                    // indicator, hide progress and push the user data. The page
                                    // therefore never stays in the blocks-me loading state.
                                    AppSession.getInstance().getSocialService().processUnknownUsers(new SessionListener() {
                                        @Override public void onSuccess(Object object) {
                                            getMainActivity().runOnUiThread(new Runnable() {
                                                @Override public void run() {
                                                    if (!getMainActivity().isFinishing()) {

                                                        if ( webView != null ) {
                                                        	webView.callHandler("stopBlocksMeLoading", null, null);
                                                        }
                                                    AppSession.getInstance().getSocialService().hideProgress();
                                                    updateUser();
                                                    }
                                                }
                                            });
                                        }

                                        @Override public void onError(int code, String message) {
                                            getMainActivity().runOnUiThread(new Runnable() {
                                                @Override public void run() {
                                                    if (!getMainActivity().isFinishing()) {

                                                        if ( webView != null ) {
                                                        	webView.callHandler("stopBlocksMeLoading", null, null);
                                                        }
                                                        AppSession.getInstance().getSocialService().hideProgress();
                                                    updateUser();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    // Sends the counts from the relations stage right away,
                                    // without waiting for processUnknownUsers to finish.
                                    updateUser();
                                }
                            }
                        });
                    }

                    // A relations failure skips processUnknownUsers and lastUpdated keeps its
                    // earlier value.
                    @Override public void onError(int code, String message) {
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (!getMainActivity().isFinishing()) {
                                    if ( webView != null ) {                                    	
                                        webView.callHandler("stopUILoading", null, null);
                                    }
                                    updateUser();
                                }
                            }
                        });
                    }
                });
            }

            // A profile failure ends the chain. The lists and processUnknownUsers are not
            // requested.
            @Override public void onError(int code, String message) {
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!getMainActivity().isFinishing()) {
                            if ( webView != null ) {
                                webView.callHandler("stopUILoading", null, null);
                            }
                            updateUser();
                        }
                    }
                });
            }
        });

        updateUser();
    }
}
