package com.fenmevio.flexnet.dataaccess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenmevio.flexnet.BaseSessionActivity;
import com.fenmevio.flexnet.FlexNetApplication;
import com.fenmevio.flexnet.FlexWebClient;
import com.fenmevio.flexnet.R;
import com.fenmevio.flexnet.android.IAction;
import com.fenmevio.flexnet.android.IPropertyChanged;
import com.fenmevio.flexnet.android.NotifyProperty;
import com.fenmevio.flexnet.bussinesslogic.Logger;
import com.fenmevio.flexnet.bussinesslogic.Settings;
import com.fenmevio.flexnet.bussinesslogic.User;
import com.fenmevio.flexnet.bussinesslogic.Utilities;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Semaphore;

/**
 * Class that is independent from any activity.
 * Its purpose is to periodically prolong the session and check its status on the server,
 * informing the current activity and registered observers about the result.
 *
 * Checking runs only as long as there is a current activity, which SessionGuard observes through FlexNetApplication.
 */
public class SessionGuard {

	private static Logger logger = Logger.getLogger(SessionGuard.class);
	/**
	 * Sent as sessionIdGuid on every status check. When null, the check reports an inactive
	 * session without asking the server.
	 */
	private static String _sessionGuid = "";
	private static String invalidResponse;
	private static String connectionToServerFailed;
	/**
	 * Created during class loading, so the class must first be used on a thread with a Looper. All
	 * checks run on that thread.
	 */
	private static Handler handler = new Handler();
	private static String sessionExpiredNotification;
	private static Runnable callback;
	/**
	 * The instances only supply the class for method lookup; every callback here is static.
	 */
	private static HttpRequestHelper webSessionHelper = new HttpRequestHelper(new SessionGuard(), "onError");
	private static HttpRequestHelper appSessionHelper = new HttpRequestHelper(new SessionGuard(), "onError");
	/**
	 * One permit allows one check at a time. A tick that cannot acquire it skips the check. The
	 * permit is released in onSessionRestoreFinished, or directly when no activity remains.
	 */
	private static Semaphore sessionCheckSemaphore = new Semaphore(1);
	/**
	 * java.util.Observable notifies nobody unless marked changed, so setChanged is called before
	 * every notification.
	 */
	private static Observable forceCheckCallbacks = new Observable() {
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	};
    
    static { //listening to created activities
        // Checking starts when the first activity appears and stops when none is left. Switching
        // from one activity to another does neither.
        FlexNetApplication.getInstance().Activity.addListener(new IPropertyChanged<BaseSessionActivity>() {
            @Override
            public void valueChanged(BaseSessionActivity oldValue, BaseSessionActivity newValue) {
                if(newValue != null && oldValue == null)
                    SessionGuard.start();
                else if(newValue == null && oldValue != null)
                    SessionGuard.stop();
            }
        });
    }
    
	/**
	 * Starts as false and then follows the latest check or login result.
	 */
	public static final NotifyProperty<Boolean> ServerAvailable=new NotifyProperty<Boolean>(false);

	/**
	 * Prepares periodic execution of prolongation and status request. Also calls {@link #initializeStrings(Context)}
	 *
	 * @param context			Context from which current Resources object will be obtained
	 * @param initialGuid		Value of session guid set initially to observe
	 */
	public static void initialize(final Context context, String initialGuid){
		initializeStrings(context);

		// A null initialGuid keeps the previous value.
		if(initialGuid != null)
			_sessionGuid = initialGuid;

		// Does nothing until start() posts it, so initialize must run before start.
		callback = new Runnable() {
			@Override
			public void run() {
				if(sessionCheckSemaphore.tryAcquire())
				{
					// With no network, waiting observers are told at once, and the keep-alive is
					// still attempted.
					if(!Utilities.isNetworkAvailable())
					{
						logger.info("No internet connection");
						
						ServerAvailable.setValue(false);
						
						onSessionRestoreFinished(false, getResources(context).getString(R.string.not_connected_to_server));
						// The keep-alive below still holds the check and releases it when it ends.
						sessionCheckSemaphore.tryAcquire();
					}

                    logger.info("Performing KeepAlive");
					keepAlive();
				}		
		    	// Rescheduled every 20000 ms (20 s), whether or not this tick ran a check, until
		    	// stop() removes it.
		    	handler.postDelayed(this, 20000L);
			}
		};
	}

	/**
	 * Obtains this class String resources and assigns appropriate static fields
	 *
	 * @param context	Context from which current Resources object will be obtained
	 */
	private static void initializeStrings(Context context) {
		Resources resources = getResources(context);

		invalidResponse = resources.getString(R.string.invalid_response);
		connectionToServerFailed = resources.getString(R.string.connection_to_server_failed);
		sessionExpiredNotification = resources.getString(R.string.session_expired_notification);
	}

	/**
	 * Executes prolongation request as HTTP GET on URL got from {@link Settings#getKeepAliveUrl()}.
	 * When finished, {@link #onSessionResult(String)} gets called.
	 */
	private static void keepAlive() {		
		// Runs through executeWithContext, so response cookies are passed on to HttpContextUtils.
		String url = String.format("%s?ProlongateSession=true", Settings
				.getKeepAliveUrl());

		webSessionHelper.newRequest(url, "onSessionResult");
		webSessionHelper.executeWithContext();
	}

	/**
	 * Gets called when prolongation request executed in {@link #keepAlive()} receives response.
	 * If session guid isn't set, the session is treated as inactive, otherwise goes to status request.
	 *
	 * @param result	Parameter received from request, unused
	 */
	public static void onSessionResult(String result) {
		// The keep-alive body is not inspected; only the following status request decides.
		if (_sessionGuid == null) {
			onIsSessionStillActiveResponse("false");
			return;
		}
		
		// newRequest also clears earlier parameters, so sessionIdGuid is sent exactly once.
		appSessionHelper.newRequest(Settings.getIsSessionStillActiveUrl(),
				"onIsSessionStillActiveResponse");
		appSessionHelper.addParameter("sessionIdGuid", _sessionGuid);

		appSessionHelper.executeWithContext();
	}

	/**
	 * Gets called when status request executed in {@link #onSessionResult(String)} receives response.
	 *
	 * @param result	Status string sent from server and received through request
	 */
	public static void onIsSessionStillActiveResponse(String result) {
		// A null result from a request without an entity is treated as an invalid response.
		if (result == null || result.isEmpty()) {
			onError(invalidResponse);
			return;
		}
		
		boolean succeded;

		// Locale.US keeps case folding independent of the device language. "true" is tested first,
		// so a body containing both words counts as active. For example, "{\"d\":true}" gives
		// true.
		String loweredResult = result.toLowerCase(Locale.US);
		if (loweredResult.contains("true")) {
			succeded = true;
		}
		else if (loweredResult.contains("false")) {
			succeded = false;
		} else {
			// The invalid response is reported, and the flow then continues as an inactive
			// session. That flow releases the permit once more, so the one onError released is
			// taken back.
			onError(invalidResponse);
			sessionCheckSemaphore.tryAcquire();
			succeded = false;
		}

		logger.info("Is Session Active: " + succeded);
		BaseSessionActivity activity = FlexNetApplication.getInstance().Activity.getValue();
		
		// No activity means checking has stopped. The permit is released without notifying
		// observers, unless stop() has already put a fresh one in place.
		if (activity == null) {
			if (sessionCheckSemaphore.availablePermits() == 0)
				sessionCheckSemaphore.release();
			return;
		}

		ServerAvailable.setValue(succeded);
		
		if(!succeded){				
			// When background login cannot be attempted, the guid is dropped, so later checks
			// report inactive without a server call.
			if(!LoginInBackgroundManager.loginInBackground(activity)){					
				_sessionGuid = null;
				onSessionRestoreFinished(false, sessionExpiredNotification); 
			}
			
		} else {
			// Observers receive an empty string on success.
			activity.onIsSessionStillActiveResult(true);
			onSessionRestoreFinished(true, "");
		}
	}

	/**
	 * Method that performs login operation using hidden {@link WebView}.
	 * Prepares WebView instance with client, sets its visibility to GONE and loads login request.
	 *  
	 * @param activity						Activity that executes this login, for global context
	 * @param user							{@link User} object to obtain login data from
	 * @param actionFinishedPerforming	IAction object from which Execute method gets called when operation is finished, can be null, 
	 * 		it should be existing outside to execute some specific functions
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void performQueryLogin(Activity activity, final User user, final IAction<Boolean> actionFinishedPerforming)
	{		
		// The WebView is never attached to a layout; it only runs the login request.
		WebView browser = new WebView(activity);
		browser.setVisibility(View.GONE);
		browser.getSettings().setJavaScriptEnabled(true);
		
    	FlexWebClient chromeClient = new FlexWebClient(activity, null, null);
    	
		browser.setWebViewClient(new WebViewClient() {
			
			// Cleared by onPageFinished. The watchdog reports a timeout only if no page finished
			// within 60000 ms (one minute).
			boolean timeout = true;
			// Set by onReceivedError, so the onPageFinished that follows a failed load reports
			// nothing more.
			boolean failed = false;
			
			@Override
			public void	onPageStarted(WebView view, String url, Bitmap favicon){				
				if(actionFinishedPerforming != null){

					// Started only when a callback was given, since the timeout is reported
					// through it.
					new Thread(new Runnable() {					
						@Override
						public void run() {
							try {
								Thread.sleep(60000);
							} catch (InterruptedException e1) {
								logger.error(e1);
							}
							if(timeout){
								actionFinishedPerforming.execute(false);	
								
								onSessionRestoreFinished(false, "Timeout");
							}
						}
					}).start();			
				}
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				failed = true;
				if(actionFinishedPerforming != null){
					actionFinishedPerforming.execute(false);	
					
					onSessionRestoreFinished(false, description);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				timeout = false;
				if(actionFinishedPerforming != null && !failed){
					// Login counts as successful when the finished URL is not the logon.xml page.
					boolean isLoggedIn = !url.contains("logon.xml");
					if (isLoggedIn)	{
						// The user's guid becomes the one checked by later keep-alive rounds.
						_sessionGuid = user.getSessionIdGuid();
						ServerAvailable.setValue(true);
					}

					actionFinishedPerforming.execute(isLoggedIn);
					
					onSessionRestoreFinished(isLoggedIn, sessionExpiredNotification);
				}
				super.onPageFinished(view, url);
				// The login has ended, so the hidden WebView is released.
				view.destroy();
			}
			
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading URLs it is asked to navigate to.
                return true;
            }			
		});
		
		browser.setWebChromeClient(chromeClient);
		browser.loadUrl(user.getQueryLoginUrl());
	}

	/**
	 * Stops keep alive.
	 */
	public static void stop() {
		// Pending observers are dropped without being notified.
		handler.removeCallbacks(callback);
		forceCheckCallbacks.deleteObservers();

		// A fresh semaphore lets the next start() check at once, even if a check was still
		// running.
		sessionCheckSemaphore = new Semaphore(1);
	}

	/**
	 * Handles error, either from session request or connection error from server.
	 * First lets the activity know about error, through {@link BaseSessionActivity#onNoConnectionWithServer(String)} event,
	 * then marks the server as unavailable and finishes the session restore as failed.
	 *
	 * @param message	Message sent from server through exception, or custom message relative to cause of error
	 */
	public static void onError(String message) {
		BaseSessionActivity activity = FlexNetApplication
		.getInstance().Activity.getValue();

		if (activity != null)
			activity.onNoConnectionWithServer(message);

		logger.error("Server connection error: " + message);
		
		ServerAvailable.setValue(false);
		
		onSessionRestoreFinished(false, message);
	}

	/**
	 * Starts execution of session status checking by putting it on looper queue.
	 */
	public static void start() {
		// Does nothing until initialize has created the callback. A check already scheduled is
		// removed, so one chain of checks runs.
		if (callback != null) {
			handler.removeCallbacks(callback);
			handler.post(callback);
		}
	}
	
	/**
	 * Used for forcing session check in case observing class needs it at any time.
	 * As parameter it keeps a {@link Observer} that will be notified of session check result.
	 * <p> Adds given observing object to observable list, then calls {@link #start()}.
	 * The observer is notified once the session check finishes.
	 *
	 * @param observer	Observer that is observing for session check result.
	 * 	String value will be empty if session is up, otherwise it contains error message.
	 */
	public static void forceSessionCheck(Observer observer){
		// If a check is already running, this run skips it, and the observer is notified when the
		// running check finishes.
		forceCheckCallbacks.addObserver(observer);					
		start();
	}

	/**
	 * This method gets called when session tries to restore, from both keep alive and query login
	 *
	 * @param isSuccess		true if connection had been established, false otherwise
	 * @param errorMessage	error message appended to the notification when isSuccess is false
	 */
	private static void onSessionRestoreFinished(boolean isSuccess, String errorMessage){
		// On failure the message is appended directly to connectionToServerFailed, with no
		// separator.
		forceCheckCallbacks.notifyObservers(isSuccess ? "" : connectionToServerFailed + errorMessage); 
		// Observers are one-shot: each is removed after its first notification.
		forceCheckCallbacks.deleteObservers();

		// A check that was running when stop() replaced the semaphore adds no second permit.
		if (sessionCheckSemaphore.availablePermits() == 0)
			sessionCheckSemaphore.release();
	}

	/**
	 * Gets Resources object from Context.
	 *
	 * @param context	Context of any project's class
	 * @return			Resources object of the given context
	 */
	private static Resources getResources(Context context) {
		return context.getResources();
	}

	/**
	 * Clears active sessions. <p>Set <i>_sessionGuid</i> to null.
	 */
	public static void clearSession()
	{
		// After this, status checks report inactive without a server call.
		_sessionGuid = null;
	}
}
