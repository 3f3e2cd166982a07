/*
 * Abstract base for session screens: it wires the toolbar, the navigation drawer and a
 * DocumentBrowserModel bound to the document list view, and adds logout, avatar loading and
 * fullscreen toolbar sliding. The model is created in onCreate and bound to the list in
 * setContentView, so subclasses must set their layout after super.onCreate. onResume attaches the
 * edge touch handler and the document event listener, and onPause removes the listener again, so
 * model events reach only the activity in front. tryLoadDocument decides for a URL whether the
 * model opens the document or returns false so the caller keeps its default handling. Avatar and
 * profile data are mapped onto Employee records from the local FlexNetRepository.
 */
package com.fenmevio.flexnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenmevio.flexnet.android.DocumentBrowserModel;
import com.fenmevio.flexnet.android.DocumentGlassLayout;
import com.fenmevio.flexnet.android.DocumentListAdapter;
import com.fenmevio.flexnet.android.DocumentTouchHandler;
import com.fenmevio.flexnet.android.IAction;
import com.fenmevio.flexnet.android.IDocumentBrowser;
import com.fenmevio.flexnet.android.IDocumentBrowserEventsListener;
import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.DisplayTools;
import com.fenmevio.flexnet.bussinesslogic.Document;
import com.fenmevio.flexnet.bussinesslogic.DocumentLoader;
import com.fenmevio.flexnet.bussinesslogic.FlexPart;
import com.fenmevio.flexnet.bussinesslogic.IDocumentDownloadHandler;
import com.fenmevio.flexnet.bussinesslogic.Operation;
import com.fenmevio.flexnet.bussinesslogic.User;
import com.fenmevio.flexnet.bussinesslogic.Utilities;
import com.fenmevio.flexnet.dataaccess.ImageDownloaderAsyncTask;
import com.fenmevio.flexnet.dataaccess.SessionGuard;
import com.fenmevio.flexnet.dataaccess.UserRepository;
import com.fenmevio.flexnet.datastore.model.Employee;
import com.fenmevio.flexnet.datastore.repository.FlexNetRepository;
import com.fenmevio.flexnet.interfaces.OnUserRepositoryResultListener;
import com.fenmevio.flexnet.web.MetadataUtils;

import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Base activity for sessions. Contains session code and views for handling
 * document and application drawers.
 */
public abstract class BaseSessionActivity extends FlexNetActivity implements
	OnUserRepositoryResultListener, DialogInterface.OnClickListener {

	/**
	 * Intent extra key for the User object; setupControls reads it and startDocumentActivity
	 * passes it on to the next activity.
	 */
	public static final String USER = "user";

    /**
     * Extra holding a document URL; when it is present, closeDocumentBrowserRequested finishes the
     * activity instead of hiding an inline browser.
     */
    public static final String DOCUMENT = "document";
    public static final String ENTITY = "entity";
	public static final String OPERATION_URL = "operationUrl";

	/**
	 * Extras carrying animation resource ids, set by startDocumentActivity to up_in and up_out.
	 */
	public static final String ANIM_ID_IN = "animIdIn";
	public static final String ANIM_ID_OUT = "animIdOut";

	public static final String INT_DOC_MAIN_WINDOW = "internalDocumentOpenInMainWindow";
	public static final String INT_DOC_NEW_WINDOW = "internalDocumentOpenInNewWindow";

	protected User _user;
	protected UserRepository _userRepository;

	/**
	 * Each ControlProvider pairs this activity with a view id, and the view is reached through
	 * get().
	 */
	protected ControlProvider<TextView> viewTitle = new ControlProvider<TextView>(
			this, R.id.operation_name_textview);
	protected ControlProvider<HorizontalScrollView> titleScrollView = new ControlProvider<HorizontalScrollView>(this, R.id.operation_name_scrollview);
	protected ControlProvider<ListView> _documentListView = new ControlProvider<ListView>(this, R.id.document_list_view);
	protected ControlProvider<ImageButton> _documentListToggle = new ControlProvider<ImageButton>(this, R.id.document_list_toggle);
	protected ControlProvider<ImageButton> documentCloseButton = new ControlProvider<ImageButton>(this, R.id.document_close);
	protected ControlProvider<ImageButton> cardViewButton = new ControlProvider<ImageButton>(this, R.id.list_card_view_toggle);
	protected ControlProvider<RelativeLayout> documentListHeader = new ControlProvider<RelativeLayout>(this, R.id.document_list_header);
	protected ControlProvider<ImageButton> documentLockButton = new ControlProvider<ImageButton>(this, R.id.document_list_pin_button);
	protected ControlProvider<GridView> entitiesGridView = new ControlProvider<GridView>(this, R.id.operations_gridview);

	protected ControlProvider<DrawerLayout> drawerLayout = new ControlProvider<DrawerLayout>(
			this, R.id.drawer_layout);
	protected ControlProvider<Toolbar> toolbar = new ControlProvider<Toolbar>(
			this, R.id.tool_bar);
	protected ControlProvider<ToggleButton> barcodeButton = new ControlProvider<ToggleButton>(
			this, R.id.connect_spp);
	protected ControlProvider<ImageButton> backButton = new ControlProvider<ImageButton>(
			this, R.id.button_back);
	protected ControlProvider<ImageButton> toolbarHomeButton = new ControlProvider<ImageButton>(
			this, R.id.button_home);
	protected ControlProvider<Button> menuHomeButton = new ControlProvider<Button>(
			this, R.id.navigate_home);
	protected ControlProvider<ToggleButton> fullscreenButton = new ControlProvider<ToggleButton>(
			this, R.id.toggle_fullscreen);
	protected ControlProvider<TextView> serverName = new ControlProvider<TextView>(
			this, R.id.server_name);
	protected ControlProvider<LinearLayout> emptyOperationListView = new ControlProvider<LinearLayout>(
			this, R.id.empty_operation_list);
	protected ControlProvider<ImageView> emptyOperationListImage = new ControlProvider<ImageView>(
			this, R.id.empty_operation_list_image);

	/**
	 * Set to true when a document opens inside this activity's own browser and back to false when
	 * that browser is closed.
	 */
	protected boolean shouldBackCloseDocuments;
	protected boolean shouldBackGoHome;
	/**
	 * Static, so the card view choice is shared by every instance of every subclass in the
	 * process.
	 */
	protected static boolean isInCardView = true;
	
	/**
	 * Static avatar cache; once set, downloadUserAvatar reuses it in later activities without
	 * downloading again.
	 */
	protected static Bitmap _userAvatar;
	protected ActionBarDrawerToggle drawerToggle;

	protected DocumentBrowserModel model;

	/**
	 * Bound to the model and the document glass layer on every onResume.
	 */
	public DocumentTouchHandler edgeTouchHandler = new DocumentTouchHandler();
    private FlexNetRepository flexNetRepository = new FlexNetRepository();

	/**
	 * Built up by mapUserToCurrentEmployee and then handed to UserRepository.waitingEmployee by
	 * saveEmployeeData.
	 */
	private Employee currentEmployee = new Employee();
	/**
	 * Looked up once at construction, using the user UUID in the settings at that moment; it
	 * relies on flexNetRepository being declared above, because field initialisers run in order.
	 * It may be null, which downloadUserAvatar checks.
	 */
	private Employee employeeFromRealm = flexNetRepository.getEmployeeByUuid(ApplicationSettings.getInstance().getUserUuid());

	public DocumentBrowserModel getDocumentModel() {
		return model;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Edge touches claimed by the handler, and all touches while the activity is finishing,
		// are consumed before any child view sees them.
		if (edgeTouchHandler.canInterceptEdgeTouch(ev) || this.isFinishing()) {
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// The handler gets first pick of touches that no view consumed.
		if (edgeTouchHandler.onTouchEvent(ev)) {
			return true;
		}

		return super.onTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setupControls runs before the model exists, so it must not touch model.
		super.onCreate(savedInstanceState);
		setupControls();

		//
		// Initialize Document Browser Model
		//
		model = new DocumentBrowserModel();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// model is assigned only at the end of onCreate, so this override works only when a
		// subclass calls it after super.onCreate has returned; otherwise model is still null here.
		model.initModel(this, R.layout.document_list_item,
				_documentListView.get());

	}

	@Override
	protected void onResume() {

		// The glass layer is looked up in the current layout on each resume, so the handler
		// follows layout changes.
		edgeTouchHandler.initialize(model,
				(DocumentGlassLayout) findViewById(R.id.document_layer));
		model.addDocumentEventListener(listener);
		// Tells the model whether this activity can show documents itself or must hand them to
		// another activity.
		model.onResume(this instanceof IDocumentBrowser);

		// Load scroll position
		this.loadScrollPosition();

		super.onResume();

		FlexNetApplication application = FlexNetApplication.getInstance();
		// Publishes this activity as the current one; onPause resets it to null so a paused screen
		// is no longer referenced.
		application.Activity.setValue(this);

		// Toggles are synced from settings on each resume because another activity may have
		// changed them.
		barcodeButton.get().setChecked(ApplicationSettings.getInstance().isSppEnabled());

		boolean isFullscreen = ApplicationSettings.getInstance().isFullscreenSet();
		fullscreenButton.get().setChecked(isFullscreen);
		// On resume the toolbar jumps straight to its position; only toggleFullscreenClicked
		// animates it.
		if (isFullscreen) {
			moveTopBarOut();
		} else {
			moveTopBarIn();
		}
	}

	@Override
	protected void onPause() {

		// Save scroll position
		this.saveScrollPosition();

		FlexNetApplication application = FlexNetApplication.getInstance();
		application.Activity.setValue(null);

		// The model is deinitialized first and the listener is removed afterwards; onResume adds
		// the listener back.
		model.deinitialize();
		model.removeDocumentEventListener(listener);

		super.onPause();
	}

	protected void onDestroy() {
		// Read by showAlert so that no dialog is shown on a destroyed activity.
		_destroyed = true;
		super.onDestroy();
        flexNetRepository.onDestroy();
	}

	@Override
	public boolean isDestroyed() {
		return super.isDestroyed();
	}

	// ------------------------------------------------------------------------
	//
	// Initialization and Controls
	//
	// ------------------------------------------------------------------------
	//

	private void setupControls() {
		// _user stays null when the intent has no extras; setupToolBarAndMenu, logout and
		// downloadUserAvatar call its getters, so this activity needs a USER extra.
		_userRepository = new UserRepository(this);

		if (getIntent().getExtras() != null)
			_user = (User) getIntent().getExtras().get(USER);
	}

	/**
	 * Needs the layout to be set and _user to be present; subclasses call it after setContentView.
	 */
	protected void setupToolBarAndMenu() {

		setSupportActionBar(toolbar.get());
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Populate the toolbar and menu views
		TextView text = (TextView) findViewById(R.id.employee_displayed_name_textview);
		// These header views are optional, and the null checks let a layout leave them out.
		if (text != null) {
			text.setText(_user.getEmployeeDisplayedName());
		}

		text = (TextView) findViewById(R.id.employee_title_textview);
		if (text != null) {
			text.setText(_user.getEmployeeTitle());
		}

		text = (TextView) findViewById(R.id.employee_last_sign_in_on_date_textview);
		if (text != null) {
			text.setText(_user.getEmployeeLastSignOnDate());
		}

		serverName.get().setText(ApplicationSettings.getInstance().getServerName());


		// The pin button is hidden only on smartphones held in portrait.
		if (Utilities.isSmartphoneScreen() && !Utilities.isLandscape()) {
			documentLockButton.get().setVisibility(View.GONE);
		}

		// Offline, the avatar comes from bytes stored locally; online, downloadUserAvatar reuses
		// the cache or fetches the image.
		boolean serverAvailable = SessionGuard.ServerAvailable.getValue();
		if (!serverAvailable) {
			_userAvatar = getAvatarFromRealm();
			setAvatarImageView(_userAvatar);
		} else {
			downloadUserAvatar();
		}

		setupIconColors();
	}

	private void setAvatarImageView(Bitmap bitmap) {
		ImageView image = (ImageView) findViewById(R.id.employee_image_imageview);
		if (image != null) {
			image.setImageBitmap(bitmap);
		}
	}

	/**
	 * Decodes the stored avatar bytes of the employee with the current UUID; it returns null when
	 * no bytes are stored, which leaves the image view empty.
	 */
	private Bitmap getAvatarFromRealm() {
		Bitmap bitmap;
		String uuid = ApplicationSettings.getInstance().getUserUuid();
		Employee employee = flexNetRepository.getEmployeeByUuid(uuid);
		byte[] avatar = employee.getAvatar();
		if (avatar != null) {
			bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
		} else {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Index 0 of getCompoundDrawables is the left drawable; MULTIPLY tints each icon with the text
	 * colour.
	 */
	private void setupIconColors() {
		int color = getResources().getColor(R.color.ds_text);

		Drawable home = menuHomeButton.get().getCompoundDrawables()[0];
		home.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		Drawable fullScreen = fullscreenButton.get().getCompoundDrawables()[0];
		fullScreen.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		Drawable bluetooth = barcodeButton.get().getCompoundDrawables()[0];
		bluetooth.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Sources are tried in order: the static cache, a download from the user's image URL, bytes
	 * stored for employeeFromRealm, and finally the default account icon. Every path except the
	 * cache hit ends in saveEmployeeData.
	 */
	private void downloadUserAvatar() {
		if (_userAvatar != null) {
			setAvatarImageView(_userAvatar);
		} else {
			String avatarName = _user.getEmployeeImageUrl();
			if (avatarName != null && avatarName.length() > 0) {
				ImageView avatar = (ImageView) findViewById(R.id.employee_image_imageview);
				URL url = Utilities.getFullURLFromString(avatarName, true);

				ImageDownloaderAsyncTask imageDownloader = new ImageDownloaderAsyncTask(new IAction<Bitmap>() {
					@Override
					public void execute(Bitmap bitmap) {
						// A failed download, which gives a null bitmap, falls back to the default
						// account icon so the cache is never left null here.
						if (bitmap == null)
							_userAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_account_circle_white_48dp);
						else
							_userAvatar = bitmap;

						setAvatarImageView(_userAvatar);
						saveEmployeeData();
					}
				});

				imageDownloader.execute(avatar, url, null, null);
			} else {

				byte[] avatarBytes = null;
				if (employeeFromRealm != null) {
					avatarBytes = employeeFromRealm.getAvatar();
				}

				if(avatarBytes != null)
					_userAvatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
				else
					_userAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_account_circle_white_48dp);

				setAvatarImageView(_userAvatar);
				saveEmployeeData();
			}
		}
	}

	/**
	 * Encodes the cached avatar into currentEmployee; when there is no avatar, the employee's
	 * previous avatar value is left as it was.
	 */
	private void saveEmployeeAvatar() {
		if(_userAvatar != null) {
		    byte[] avatar = Utilities.encodeBitmap(_userAvatar);
			currentEmployee.setAvatar(avatar);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (drawerToggle != null)
			drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Pass any configuration change to the drawer toggle
		if (drawerToggle != null)
			drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Let Drawer handle actions
		if (drawerToggle != null) {
			// The drawer toggle handles the home or drawer item first, and only unconsumed items
			// reach the superclass.
			if (drawerToggle.onOptionsItemSelected(item))
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void openMenuClicked(View view) {
		drawerLayout.get().openDrawer(Gravity.LEFT);
	}

	public void documentButtonClicked(View view) {
		model.showDocumentList(true);
	}

	public void toggleFullscreenClicked(View view) {
		// A ToggleButton flips its checked state before the click handler runs, so isChecked
		// already holds the new choice.
		if (fullscreenButton.get().isChecked()) {
			slideTopBarOut();
			ApplicationSettings.getInstance().setFullscreen(true);
		} else {
			slideTopBarIn();
			ApplicationSettings.getInstance().setFullscreen(false);
		}
	}

	/**
	 * Here "home" only closes the drawer.
	 */
	public void navigateHomeClicked(View view) {
		drawerLayout.get().closeDrawer(Gravity.LEFT);
	}

	public void toggleSppClicked(View view) {
		ToggleButton toggleButton = (ToggleButton) view;
		boolean sppEnabled = toggleButton.isChecked();
		ApplicationSettings.getInstance().setSppEnabled(sppEnabled);
		if(sppEnabled) {
			Toast.makeText(this, R.string.spp_device_discovery_on, Toast.LENGTH_SHORT).show();			
		} else {
			Toast.makeText(this, R.string.spp_device_discovery_off, Toast.LENGTH_SHORT).show();
		}
	}

	public void pinClicked(View view) {
		// Flips the model's lock state on each click.
		model.setLockState(!model.isLocked());
	}

	public void setTitleText(String text) {
		viewTitle.get().setText(text);
		viewTitle.get().setSelected(true);
	}

	public void logoutClicked(View view) {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the Yes button logs out; No simply dismisses the dialog.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					logout(false);
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.logout_confirmation).setPositiveButton(
				R.string.yes, dialogClickListener).setNegativeButton(
				R.string.no, dialogClickListener);

		builder.show();
	}

	/**
	 * On a timeout, the toast depends on whether remember-me is set; a manual logout also clears
	 * the operation and document caches. Both paths reset the locale, end the server session and
	 * return to the login screen.
	 */
	public void logout(boolean fromSessionTimeout) {

		if (fromSessionTimeout) {
			if (ApplicationSettings.getInstance().isRememberMe()) {
				Toast.makeText(this, R.string.session_timeout, Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, R.string.session_timeout_no_relogin, Toast.LENGTH_LONG).show();
			}			
		} else {
			// if we are closing, clear operation list and document cache.
			EntityAdapter.clearCache();
			DocumentBrowserModel.clearDocuments();
		}

		FlexNetApplication.getInstance().ApplicationLocale.resetAppLocale();

		_userRepository.endUserSession(_user.getSessionIdGuid());
		goToLoginScreen(fromSessionTimeout);
	}

	private void goToLoginScreen(boolean fromSessionTimeout) {
		// CLEAR_TOP removes activities above StartActivity when it is already in the task;
		// autoLogin tells it whether the logout came from a timeout.
		Intent intent = new Intent(getApplicationContext(), StartActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("autoLogin", fromSessionTimeout);
		startActivity(intent);
		finish();
	}

	@Override
	public void onSignInResult(final User user) {
		// Runs a query login for the returned user and shows a toast only when it fails.
		SessionGuard.performQueryLogin(this,user, new IAction<Boolean>() {
			@Override
			public void execute(Boolean success) {
				if (!success) {

					Toast.makeText(BaseSessionActivity.this,
							R.string.couldn_connect_to_service,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

    public abstract void onSessionExpired();

    @Override
	public void onConnectionError(String errorMessage, boolean badCredentials) {
		// Compares against the literal text "null", as produced when a null message is turned into
		// a string; errorMessage itself must not be null.
		if (!errorMessage.equals("null")) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.couldn_connect_to_service,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * No-op OK handler used by showAlert and showDialog; the dialog dismisses itself after the
	 * click.
	 */
	public void onClick(DialogInterface dialog, int which) {
	}

	private boolean _destroyed;

	@Override
	public void onGetOperationsResult(List<Operation> operations) {
	}

	@Override
	public void onGetFlexPartsResult(List<FlexPart> parts,
			boolean isLastPageOfResult) {
	}

	protected void showAlert(String title, String message) {
		if (_destroyed) {
			return;
		}

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(getResources().getString(R.string.ok), this);

		alertDialog.show();
	}

	@Override
	public void onValidateUserResult(boolean isValid, String message) {
	}

	@Override
	public void onNoConnectionWithServer(String errorMessage) {
	}

	@Override
	public void onIsSessionStillActiveResult(boolean isSessionStillActive) {
	}

	public void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(title);
		builder.setMessage(message);

		AlertDialog alert = builder.create();
		alert.setButton(getResources().getString(R.string.ok), this);
		alert.show();
	}

	/**
	 * Registers to doc browser events from current activity.
	 */
	private IDocumentBrowserEventsListener.DocumentBrowserEventsListenerBase listener = new IDocumentBrowserEventsListener.DocumentBrowserEventsListenerBase() {

		// Shows or hides the list toggle and shifts the title padding through setButtonVisibility.
		@Override
		public void onDocumentListAvailabilityChanged(boolean available) {
			setButtonVisibility(_documentListToggle.get(), available);
		}

		@Override
		public void onOpenDocument(Document document) {
            // Document browser activities show the document inline and arm the back button; others
            // open it in a new OperationActivity.
            if (BaseSessionActivity.this instanceof IDocumentBrowser) {
                ((IDocumentBrowser) BaseSessionActivity.this).showDocument(document);
                shouldBackCloseDocuments = true;            //support back button to close docbrowser
            } else
                startDocumentActivity(document);
		}

		@Override
		public void closeDocumentBrowserRequested() {
            // A DOCUMENT extra means this activity was started for one document by
            // startDocumentActivity, so closing finishes it. A non-browser activity without the
            // extra does nothing.
            String extra = getIntent().getStringExtra(DOCUMENT);
            if (TextUtils.isEmpty(extra)) {
                if (BaseSessionActivity.this instanceof IDocumentBrowser) {
                    ((IDocumentBrowser) BaseSessionActivity.this).showDocument(null);
                    shouldBackCloseDocuments = false;
                }
            } else {
                finish();
                overridePendingTransition(R.anim.down_in, R.anim.down_out);
            }
		}
	};

	/**
	 * Attempts to load document specified by url.
	 * 
	 * @param url
	 *            Document url.
	 * @return True if document can be loaded by this method, otherwise false.
	 */
	protected boolean tryLoadDocument(String url) {
		// Example: an internal-type document with target=_blank is added to the list, initialized
		// and reported as true. The same URL without target returns false, so the caller shows it
		// as usual. Any exception, including a malformed URL in URI.create, also returns false.
		try {
			String docUrl = DocumentLoader.prepareDocumentUrl(url);
			// The blob check runs on the prepared URL, not on the raw one.
			final boolean isBlob = docUrl.startsWith("blob");
			Document doc;

			// Find document inside the known list of documents
			if (model.hasDocument(docUrl)) {
				doc = model.getDocument(docUrl);
			} else {
				// Unknown document: create it and fill in its metadata
				doc = new Document(docUrl);
				doc.setAdapter((DocumentListAdapter)_documentListView.get().getAdapter());

				if (isBlob) {
					// Blob documents skip the metadata lookup and get empty names and the mime
					// type "blob".
					doc.setFilename("");
					doc.setTitle("");
					doc.setMimeType("blob");
				} else {
					loadDocumentMetadata(url, doc);
				}
			}

			// The external flag is recomputed on every call, for known documents too.
			doc.setExternal(!DocumentLoader.isMimeTypeInternal(doc.getMimeType()));

			// If url link target is blank always open documents in new window.
			final boolean inNewWindow = isBlob || isDocumentTargetBlank(url);

			// Internal documents not targeted at a new window are left to the browser.
			if (!(inNewWindow || doc.isExternal())) {
				return false;
			}

			// Add doc to list...
			if (inNewWindow && !model.hasDocument(docUrl)) {
				// Only new-window documents are added to the list; an external document that is
				// not targeted at a new window is opened without being added.
				model.addDocument(doc);
			}

			// Initialization is asynchronous, so true is returned before the download finishes.
			DocumentLoader.initializeDocument(this, doc, new IDocumentDownloadHandler() {
				@Override
				public void onSuccess(Document document) {
					model.openDocument(doc);
				}

				@Override
				public void onError(Document document, int error) {
					// A failed document is removed from the model; error 1 shows download_error, 0
					// shows no_application_found, and any other code shows no toast.
					model.removeDocument(doc);

					// Display app error
					if (error == 1) {
						Toast.makeText(BaseSessionActivity.this, R.string.download_error, Toast.LENGTH_LONG).show();
					} else if (error == 0) {
						Toast.makeText(BaseSessionActivity.this, R.string.no_application_found, Toast.LENGTH_LONG).show();
					}
				}
			});

			return true;

		} catch (Exception ex) {
			// If an exception was thrown whilst loading the document, fallback
			// is to default behavior of display what is in browser.
			logger.error("Error while loading document", ex);
			return false;
		}
	}

	/**
	 * Starts document in document activity instance.
	 * 
	 * @param doc
	 */
	protected void startDocumentActivity(Document doc) {
        // The new activity gets up animations and this one slides down; the DOCUMENT extra later
        // makes closeDocumentBrowserRequested finish that activity.
        Intent intent = new Intent(this, OperationActivity.class);
        intent.putExtra(ANIM_ID_IN, R.anim.up_in);
        intent.putExtra(ANIM_ID_OUT, R.anim.up_out);
        intent.putExtra(USER, _user);
        intent.putExtra(DOCUMENT, doc.getUrl());
        startActivity(intent);

        overridePendingTransition(R.anim.down_in, R.anim.down_out);
	}

	/**
	 * Loads metadata about document and saves it to document.
	 * 
	 * @param url
	 * @param doc
	 */
	private void loadDocumentMetadata(String url, Document doc){
		// The metadata comes from the prepared URL, while the title is read from the raw URL's
		// query string.
		MetadataUtils.Metadata metaData = MetadataUtils.getMetadata(doc.getUrl());

		doc.setMimeType(metaData.getMimeType());
		doc.setFilename(metaData.getFilename());

		String title = getDocumentTitle(url);
		// The filename stands in as the title only for ShowDocument.aspx URLs; other URLs without
		// a title parameter keep a null title.
		if(title == null && url.contains("ShowDocument.aspx")){
			doc.setTitle(metaData.getFilename());
		} else {
			doc.setTitle(title);
		}
	}

	/**
	 * Returns the first title query value, decoded as UTF-8, or null when there is none; for
	 * example "?id=5&title=Q1%20Plan" gives "Q1 Plan".
	 */
	private static String getDocumentTitle(String url){
		List<NameValuePair> items;
		items = URLEncodedUtils.parse(URI.create(url), "UTF-8");
		for (NameValuePair nameValuePair : items) {
			if (nameValuePair.getName().equals("title")) {
				return nameValuePair.getValue();
			}
		}
		return null;
	}

	/**
	 * True if any target parameter equals "_blank" exactly, case-sensitive;
	 * "?target=_self&target=_blank" gives true.
	 */
	private static boolean isDocumentTargetBlank(String url){
		List<NameValuePair> items;
		items = URLEncodedUtils.parse(URI.create(url), "UTF-8");
		for (NameValuePair nameValuePair : items) {
			if (nameValuePair.getName().equals("target")) {
				if(nameValuePair.getValue().equals("_blank")){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loads scroll position in ListView
	 */
	protected void loadScrollPosition() {
		((DocumentListAdapter)_documentListView.get().getAdapter()).loadScrollPosition();
	}

	/**
	 * Saves scroll position in ListView
	 */
	protected void saveScrollPosition() {
		((DocumentListAdapter)_documentListView.get().getAdapter()).saveScrollPosition();
	}

	/**
	 * A negative top margin moves the toolbar above its parent's top edge, which is how fullscreen
	 * hides it.
	 */
	private void moveTopBar(int topMargin) {
		ViewGroup.MarginLayoutParams params;
		params = (ViewGroup.MarginLayoutParams) toolbar.get().getLayoutParams();
		params.topMargin = topMargin;
		toolbar.get().setLayoutParams(params);
		((View) toolbar.get().getParent()).invalidate();
	}

	private void moveTopBarIn() {
		moveTopBar(0);
	}

	private void moveTopBarOut() {
		// Moves the toolbar up by its full height so it is completely hidden.
		moveTopBar(-getTopBarHeightInPx());
	}

	/**
	 * Equal margins would give a zero-length animation, so nothing is done.
	 */
	private void slideTopBar(final int oldTopMargin, final int newTopMargin) {
		if (oldTopMargin == newTopMargin)
			return;

		final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.get().getLayoutParams();

		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation transformation) {
				// Linear interpolation between the margins; going from 0 to -168 px, halfway gives
				// -84.
				params.topMargin = (int) (oldTopMargin
						* (1 - interpolatedTime) + newTopMargin
						* interpolatedTime);
				toolbar.get().setLayoutParams(params);
			}
		};
		// Duration is twice the distance converted by DisplayTools.convertToUniversal; a distance
		// that converts to 56 gives 112 ms.
		anim.setDuration((int) (2 * DisplayTools.convertToUniversal(Math
				.abs(oldTopMargin - newTopMargin))));

		toolbar.get().startAnimation(anim);
		((View) toolbar.get().getParent()).invalidate();
	}

	private void slideTopBarIn() {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar
				.get().getLayoutParams();
		// Starting from the current margin lets a slide begin from wherever the toolbar sits now.
		slideTopBar(params.topMargin, 0);
	}

	protected void slideTopBarOut() {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar
				.get().getLayoutParams();
		slideTopBar(params.topMargin, -getTopBarHeightInPx());
	}

	private int getTopBarHeightInPx() {
		// get the height of the toolbar (in dp): smartphone portrait=56,
		// smartphone landscape=48, others=64
		return (int) DisplayTools.convertToDensityBased(
				Utilities.isSmartphoneScreen()
						? (Utilities.isLandscape()
								? DisplayTools.TOOLBAR_DIP_HEIGHT_SMARTPHONE_LANDSCAPE
								: DisplayTools.TOOLBAR_DIP_HEIGHT_SMARTPHONE_PORTRAIT)
						: DisplayTools.TOOLBAR_DIP_HEIGHT_TABLET);
	}

	/**
	 * Changes the visibility of the view and moves the title view accordingly
	 * to show as much as of it as possible
	 * 
	 * @param button
	 * @param visible
	 */
	protected void setButtonVisibility(View button, boolean visible) {
		
		//skip if nothing to do
		if (button.getVisibility() == View.VISIBLE && visible)
			return;
		// A view that is INVISIBLE passes both checks either way, so its padding is always
		// adjusted.
		if (button.getVisibility()== View.GONE && !visible)
			return;
		
		// set visibility
		button.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		// Left padding is kept, while top and bottom padding are forced to zero.
		int left = titleScrollView.get().getPaddingLeft();
		int right = titleScrollView.get().getPaddingRight();
		int top = 0;
		int bottom = 0;

		// get the width of the button(in dp): smartphone portrait=56,
		// smartphone landscape=48, others=64
		int buttonWidth = (int) DisplayTools.convertToDensityBased(
				Utilities.isSmartphoneScreen()
						? (Utilities.isLandscape()
								? DisplayTools.TOOLBAR_DIP_HEIGHT_SMARTPHONE_LANDSCAPE
								: DisplayTools.TOOLBAR_DIP_HEIGHT_SMARTPHONE_PORTRAIT)
						: DisplayTools.TOOLBAR_DIP_HEIGHT_TABLET);

		// Right padding grows or shrinks by one toolbar-height slot, for example 64 dp on a
		// tablet, which keeps the title clear of the button.
		if (visible) {
			right += buttonWidth;
		} else {
			right -= buttonWidth;
		}


		titleScrollView.get().setPadding(left, top, right, bottom);
	}

	/**
	 * Server, login and credential fields are copied from the stored employee with the same UUID,
	 * if one exists; the profile fields come from _user.
	 */
	private void mapUserToCurrentEmployee() {
		currentEmployee.setUuid(ApplicationSettings.getInstance().getUserUuid());

		Employee empByUuid = flexNetRepository.getEmployeeByUuid(currentEmployee.getUuid());
		if (empByUuid != null){
			currentEmployee.setServerName(empByUuid.getServerName());
			currentEmployee.setLoginName(empByUuid.getLoginName());
			currentEmployee.setPassword(empByUuid.getPassword());
			currentEmployee.setAuthenticationCode(empByUuid.getAuthenticationCode());
			currentEmployee.setServerVersion(empByUuid.getServerVersion());
		}

		saveEmployeeAvatar();
		currentEmployee.setDefaultOperationCode(_user.getDefOperationCode());
		currentEmployee.setDefaultOperationRevision(_user.getDefOperationRevision());
		currentEmployee.setDisplayName(_user.getEmployeeDisplayedName());
		currentEmployee.setLastSignIn(_user.getEmployeeLastSignOnDate());
		currentEmployee.setEmployeeTitle(_user.getEmployeeTitle());
		currentEmployee.setLangID(_user.getUILanguageId());
	}

	/**
	 * Only when UserRepository has a waiting employee is the mapped data passed on; otherwise
	 * currentEmployee stays local to this activity.
	 */
	private void saveEmployeeData() {
		mapUserToCurrentEmployee();

		if(UserRepository.waitingEmployee != null) {
			Utilities.updateObjectFields(UserRepository.waitingEmployee, currentEmployee);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
        // The repository is stopped after the superclass, just as onDestroy destroys it after
        // super.onDestroy.
        flexNetRepository.onStop();
	}
}
