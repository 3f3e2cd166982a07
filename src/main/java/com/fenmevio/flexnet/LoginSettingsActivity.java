/*
 * Android settings screen where the user enters a server name, the app probes that server, and the
 * user picks login methods before moving on to the login screen. Edits to the server name are
 * debounced on a Timer and then passed to checkServer on the UI thread. checkServer either replays
 * the cached result or sets Connecting and asks ServerRepository, whose callbacks drop stale
 * replies. updateConnectionStatus then derives the available methods, the OK button and the
 * checkbox states. The checked server's name, SSL flag, API version, passport flag and status
 * survive recreation through the saved-state Bundle, and OK or Enter writes the choices to
 * ApplicationSettings.
 */
package com.fenmevio.flexnet;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;

import com.fenmevio.flexnet.android.ComboBox;
import com.fenmevio.flexnet.android.DropdownClickListener;
import com.fenmevio.flexnet.android.MessageType;
import com.fenmevio.flexnet.bussinesslogic.ApiVersion;
import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.LoginMethodCapabilities;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;
import com.fenmevio.flexnet.bussinesslogic.NfcAdapterManager;
import com.fenmevio.flexnet.bussinesslogic.NfcListener;
import com.fenmevio.flexnet.bussinesslogic.NfcTag;
import com.fenmevio.flexnet.bussinesslogic.ServerInformation;
import com.fenmevio.flexnet.bussinesslogic.Utilities;
import com.fenmevio.flexnet.dataaccess.ServerRepository;
import com.fenmevio.flexnet.datastore.repository.FlexNetRepository;
import com.fenmevio.flexnet.interfaces.OnServerInfoResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class LoginSettingsActivity extends FlexNetActivity implements View.OnKeyListener, NfcListener {
	/**
	 * Drives the message, the OK button and the offered methods. Offline means the server could
	 * not be reached but ServerInformation.getServerInformationOffline still returned data for
	 * that name.
	 */
	public enum ConnectionStatus { Success, Connecting, Error, None, Offline }

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	static final String STATE_CURRENT_NAME = "currentName";
	static final String STATE_CURRENT_API_VERSION = "currentApiVersion";
	static final String STATE_CURRENT_SSL = "currentSsl";
	static final String STATE_CURRENT_CONNECTION_STATUS = "currentConnectionStatus";
	static final String STATE_CURRENT_PASSPORT_ENABLED = "currentPassportEnabled";
	/**
	 * Prefix only: getServerSslKey appends the server name, so each server keeps its own SSL flag,
	 * e.g. "srv1" is stored under "ssl_enabledsrv1".
	 */
	private static final String KEY_SSL_ENABLED = "ssl_enabled";

	/**
	 * Describes the last server sent to checkServer. checkServer uses these fields to skip repeat
	 * requests, and isServerNameEdited compares against _currentName.
	 */
	private String _currentName;
	private boolean _currentSslEnabled;
	private ApiVersion _currentApiVersion;
	private ConnectionStatus _currentConnectionStatus;
	private boolean currentPassportEnabled;

	/**
	 * Timer tasks run on the Timer's own thread, so UI work is posted through this Handler
	 * instead. The timer is cancelled in onDestroy.
	 */
	private final Handler uiHandler = new Handler();
	private Timer timer = new Timer();

	/**
	 * Each ControlProvider is bound to a view id and its view is read through get().
	 */
	private ControlProvider<ComboBox> serverEditText = new ControlProvider<ComboBox>(this, R.id.server_name_combo_box);

	private ControlProvider<CheckBox> standardLoginCb = new ControlProvider<CheckBox>(this, R.id.standard_login_cb);
	private ControlProvider<CheckBox> codeLoginCb = new ControlProvider<CheckBox>(this, R.id.code_login_cb);
	private ControlProvider<CheckBox> passportLoginCb = new ControlProvider<CheckBox>(this, R.id.passport_login_cb);

	private ControlProvider<TableRow> loginOptions = new ControlProvider<TableRow>(this, R.id.login_methods_row);
	private ControlProvider<ProgressBar> progressBar = new ControlProvider<ProgressBar>(this, R.id.request_progressbar);
	private ControlProvider<Button> okButton = new ControlProvider<Button>(this, R.id.button_ok);
	private ControlProvider<LinearLayout> dummyLayout = new ControlProvider<LinearLayout>(this, R.id.dummy_focus_layout);

	/**
	 * Null after None or Connecting, empty after Error, otherwise the methods the server allows.
	 * selectedMethods is replaced in createControls by a synchronized HashSet loaded from
	 * settings.
	 */
	private List<LogonMethod> availableMethods;
	/**
	 * SPP setting as it was when the screen opened; onBackPressed restores it.
	 */
	private boolean originalSppEnabledValue;
	private ArrayList<String> serverList;
	private List<ControlProvider<CheckBox>> loginMethodsCheckboxes = new ArrayList<ControlProvider<CheckBox>>();
	private Set<LogonMethod> selectedMethods = new LinkedHashSet<LogonMethod>();

	private FlexNetRepository flexNetRepository = new FlexNetRepository();
	private ServerRepository serverRepository = new ServerRepository(new OnServerInfoResultListener() {

		@Override
		public void onNoConnectionWithServer(String message) {
			// A reply for a name that has since been edited is dropped; the edited name is checked
			// on its own.
			if (isServerNameEdited()) {
				return;
			}
			// No connection: fall back to stored server data so login stays possible as Offline.
			// Without stored data, this is treated as an error.
			ServerInformation serverInformationOffline = ServerInformation.getServerInformationOffline(_currentName, flexNetRepository);
			if (serverInformationOffline != null) {
				_currentConnectionStatus = ConnectionStatus.Offline;
				allowLoginToServer(serverInformationOffline);
			}
			else {
				_currentConnectionStatus = ConnectionStatus.Error;
				updateConnectionStatus(ConnectionStatus.Error, null, false);
			}
		}

		@Override
		public void onConnectionError(String message, boolean isAuthenticationError) {
			if (isServerNameEdited()) {
				return;
			}
			_currentConnectionStatus = ConnectionStatus.Error;
			updateConnectionStatus(ConnectionStatus.Error, null, false);
		}

		@Override
		public void onGetServerInfoResult(ServerInformation serverInfo) {
			if (isServerNameEdited()) {
				return;
			}
			_currentConnectionStatus = ConnectionStatus.Success;
			allowLoginToServer(serverInfo);
		}
	});

	/** Whether the server name has been edited since the request for _currentName was sent. */
	private boolean isServerNameEdited() {
		return !serverEditText.get().getText().trim().equals(_currentName);
	}

	private CompoundButton.OnCheckedChangeListener loginCbClickListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Each checkbox's tag is set to its LogonMethod in createControls.
			LogonMethod method = (LogonMethod) buttonView.getTag();
			if (isChecked) {
				selectedMethods.add(method);
			}
			else {
				selectedMethods.remove(method);
				// Keeps a usable method selected. If unchecking leaves nothing, or leaves only
				// PASSPORT, the method after the unchecked one in availableMethods is added,
				// skipping PASSPORT. Example with [STANDARD, AUTHENTICATION_CODE, PASSPORT]:
				// unchecking AUTHENTICATION_CODE from {AUTHENTICATION_CODE, PASSPORT} gives index
				// (1+1)%3=2, which is PASSPORT, so it moves on to 0 and adds STANDARD.
				if (selectedMethods.size() == 0 && availableMethods != null && availableMethods.size() > 0
						|| (selectedMethods.size() == 1 && selectedMethods.contains(LogonMethod.PASSPORT))) { // add default method
					int index = (availableMethods.indexOf(method) + 1) % availableMethods.size();
					if (availableMethods.get(index) == LogonMethod.PASSPORT) {
						index++;
						index = index % availableMethods.size();
					}
					selectedMethods.add(availableMethods.get(index));
				}
			}

			// Pushes the adjusted set back to every checkbox, so a box the user just unchecked can
			// show as checked again.
			updateLoginMethodsSelection();
		}
	};

	private NfcAdapterManager _nfcAdapter;

	@Override
	public void onNfcStateChanged(final boolean nfcEnabled) {
		// Only the code-login label reacts to NFC; its text switches between the barcode-with-NFC
		// and barcode-only strings.
		refreshCodeLoginCb(nfcEnabled);
	}

	/**
	 * Stores the API version and passport flag so a later checkServer for the same name can replay
	 * this result without a request.
	 */
	private void allowLoginToServer(ServerInformation serverInfo) {
		final ApiVersion apiVersion = ApiVersion.getApiVersion(serverInfo.getApiVersion());
		updateConnectionStatus(_currentConnectionStatus, apiVersion, serverInfo.isPassportEnabled());
		this._currentApiVersion = apiVersion;
		this.currentPassportEnabled = serverInfo.isPassportEnabled();
	}

	private void showProgressBar() {
		progressBar.get().setVisibility(View.VISIBLE);
	}

	private void hideProgressBar() {
		progressBar.get().setVisibility(View.GONE);
	}

	/**
	 * @return The key to keep checkbox value of SSL per server 
	 */
	private String getServerSslKey(String serverName) {
		return KEY_SSL_ENABLED + serverName;
	}

	/**
	 * Add Server Name to the list that can be seen when click dropdown arrow 
	 */
	private void addServerToList() {
		// Uses the untrimmed text, so the stored list and SSL key may include surrounding spaces.
		// Set semantics ignore a name that is already listed.
		String serverName = serverEditText.get().getText();
		Set<String> servers = ApplicationSettings.getInstance().getServerList();
		servers.add(serverName);
		ApplicationSettings.getInstance().setServerList(servers);
		// Save Server SSL checkbox state for current Server
		ApplicationSettings.getInstance().setBooleanValue(getServerSslKey(serverName), isSslEnabled());
		
		// Rebuilt and sorted so the dropdown suggestions show in alphabetical order.
		serverList = new ArrayList<String>(servers);
		Collections.sort(serverList);
		serverEditText.get().setSuggestionSource(serverList);
	}

	/**
	 * Return if "SSL Enabled" is checked
	 */
	private boolean isSslEnabled() {
		return ApplicationSettings.getInstance().isSslEnabled();
	}

	private void updateConnectionStatus(ConnectionStatus connectionStatus, ApiVersion apiVersion, boolean isPassportEnabled) {
		// Reset first, so each case decides the methods: Success and Offline ask
		// LoginMethodCapabilities, Error gives an empty list, and Connecting and None leave null.
		availableMethods = null;
		switch (connectionStatus) {
		case Success:
			hideProgressBar();
			serverEditText.get().setMessage(MessageType.SUCCESS, R.string.connection_ok);
			availableMethods = LoginMethodCapabilities.getAvailableLogonMethods(apiVersion, isPassportEnabled);
			okButton.get().setVisibility(View.VISIBLE);
			// View elevation exists only from API 21 (Lollipop) on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				okButton.get().setElevation(getResources().getDimension(R.dimen.ButtonElevation));
			}
			// A server that answered, or has offline data, is remembered in the dropdown list.
			addServerToList();
			break;
		case Connecting:
			showProgressBar();
			progressBar.get().bringToFront();
			serverEditText.get().setMessage(MessageType.INFO, R.string.connecting);
			okButton.get().setVisibility(View.GONE);
			break;
		case Error:
			hideProgressBar();
			serverEditText.get().setMessage(MessageType.ERROR, R.string.setting_connection_error);
			availableMethods = new ArrayList<LogonMethod>();
			okButton.get().setVisibility(View.GONE);
			break;
		case None:
			hideProgressBar();
			serverEditText.get().setMessage(MessageType.INFO, "");
			okButton.get().setVisibility(View.GONE);
			break;
		case Offline:
			hideProgressBar();
			serverEditText.get().setMessage(MessageType.INFO, R.string.offline_server);
			availableMethods = LoginMethodCapabilities.getAvailableLogonMethods(apiVersion, isPassportEnabled);
			okButton.get().setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				okButton.get().setElevation(getResources().getDimension(R.dimen.ButtonElevation));
			}
			addServerToList();
			break;
		default:
			break;
		}

		// With zero or one method there is nothing to choose, so the whole methods row is hidden.
		if (availableMethods == null || availableMethods.size() <= 1) {
			loginOptions.get().setVisibility(View.GONE);
		}
		else {
			loginOptions.get().setVisibility(View.VISIBLE);
		}

		// Skipped for None and Connecting, so the checkbox states from the last result stay as
		// they are.
		if (availableMethods != null) {
			setAvailableLoginMethods();
		}
	}

	/**
	 * forceRefresh bypasses the cached result. Null or blank names are ignored, and leading or
	 * trailing spaces are trimmed before comparing.
	 */
	private void checkServer(String serverName, Boolean forceRefresh) {
		if (serverName == null) {
			return;
		}

		serverName = serverName.trim();
		if (serverName.isEmpty()) {
			return;
		}

		// Replays the last result without a network call only when no request is pending, the
		// trimmed name and SSL flag match the last check, and an API version is known. A restored
		// Connecting status therefore always sends a new request.
		if (_currentConnectionStatus != ConnectionStatus.Connecting
				&& serverName.equals(_currentName)
				&& _currentSslEnabled == isSslEnabled()
				&& _currentApiVersion != null && !forceRefresh) {
			updateConnectionStatus(_currentConnectionStatus, _currentApiVersion, currentPassportEnabled);
			return;
		}

		// Recorded before the request so that the callbacks can tell whether their reply still
		// matches the text field.
		_currentName = serverName;
		_currentSslEnabled = isSslEnabled();
		_currentConnectionStatus = ConnectionStatus.Connecting;

		updateConnectionStatus(ConnectionStatus.Connecting, null, false);
		serverRepository.getServerInfo(serverName);
	}

	private void setAvailableLoginMethods() {
		// Iterates over an array copy because entries are removed from the set inside the loop.
		for(LogonMethod method : selectedMethods.toArray(new LogonMethod[0])) {
			if (!availableMethods.contains(method)) {
				selectedMethods.remove(method);
			}
		}

		// An empty selection falls back to the server's first method.
		if (selectedMethods.size() == 0 && availableMethods.size() > 0) {
			selectedMethods.add(availableMethods.get(0));
		}

		for (ControlProvider<CheckBox> controlProvider : loginMethodsCheckboxes) {
			final boolean isEnabled = availableMethods.contains(controlProvider.get().getTag());
			controlProvider.get().setEnabled(isEnabled);
			// INVISIBLE rather than GONE, so hidden checkboxes keep their place in the layout.
			controlProvider.get().setVisibility(isEnabled ? View.VISIBLE : View.INVISIBLE);
		}
		updateLoginMethodsSelection();
	}

	private void updateLoginMethodsSelection() {
		for (ControlProvider<CheckBox> controlProvider : loginMethodsCheckboxes) {
			// Tags are LogonMethod values, so membership in selectedMethods decides each
			// checkbox's state.
			controlProvider.get().setChecked(selectedMethods.contains(controlProvider.get().getTag()));
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_nfcAdapter = new NfcAdapterManager(this, this);

		// Restoring the last check lets checkServer in createControls replay it instead of
		// contacting the server again.
		if (savedInstanceState != null) {
			_currentName = savedInstanceState.getString(STATE_CURRENT_NAME);
			_currentSslEnabled = savedInstanceState.getBoolean(STATE_CURRENT_SSL);
			_currentApiVersion = (ApiVersion) savedInstanceState.getSerializable(STATE_CURRENT_API_VERSION);
			currentPassportEnabled = savedInstanceState.getBoolean(STATE_CURRENT_PASSPORT_ENABLED);
			_currentConnectionStatus = (ConnectionStatus) savedInstanceState.getSerializable(STATE_CURRENT_CONNECTION_STATUS);
		}

		setContentView(R.layout.settings);
		removeOldCookies();
		createControls(savedInstanceState != null);
		setupAutoKeyboardHideForEditTextControl(serverEditText.get().getServerNameEditText());
		// Enter in the server name field triggers saveSettings through onKey.
		serverEditText.get().getServerNameEditText().setOnKeyListener(this);
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		savedInstanceState.putString(STATE_CURRENT_NAME, _currentName);
		savedInstanceState.putBoolean(STATE_CURRENT_SSL, _currentSslEnabled);
		savedInstanceState.putSerializable(STATE_CURRENT_API_VERSION, _currentApiVersion);
		savedInstanceState.putBoolean(STATE_CURRENT_PASSPORT_ENABLED, this.currentPassportEnabled);
		savedInstanceState.putSerializable(STATE_CURRENT_CONNECTION_STATUS, _currentConnectionStatus);

		super.onSaveInstanceState(savedInstanceState);
	}

	protected void createControls(final boolean startFromSavedState) {
		// The starting selection is the methods last saved in settings.
		selectedMethods = Collections.synchronizedSet(new HashSet<LogonMethod>(ApplicationSettings.getInstance().getLogonMethods()));

		standardLoginCb.get().setTag(LogonMethod.STANDARD);
		codeLoginCb.get().setTag(LogonMethod.AUTHENTICATION_CODE);
		passportLoginCb.get().setTag(LogonMethod.PASSPORT);
		// Initial label from the static NFC support flag; onNfcStateChanged updates it later.
		refreshCodeLoginCb(NfcAdapterManager.isNfcSupported);

		loginMethodsCheckboxes.add(standardLoginCb);
		loginMethodsCheckboxes.add(codeLoginCb);
		loginMethodsCheckboxes.add(passportLoginCb);

		for (ControlProvider<CheckBox> c : loginMethodsCheckboxes) {
			c.get().setOnCheckedChangeListener(loginCbClickListener);
		}

		serverList = new ArrayList<String>(ApplicationSettings.getInstance().getServerList());
		Collections.sort(serverList);
		originalSppEnabledValue = ApplicationSettings.getInstance().isSppEnabled();
		serverEditText.get().setSuggestionSource(serverList);

		// A restored name takes precedence over the server name saved in settings.
		String initialServerName = TextUtils.isEmpty(_currentName) ? ApplicationSettings.getInstance().getServerName() : _currentName;

		serverEditText.get().setText(initialServerName);

		if (TextUtils.isEmpty(initialServerName) == false) {
			checkServer(initialServerName, false);
			// remove focus from combo-box
			serverEditText.get().clearFocus();
			dummyLayout.get().requestFocus();
		}
		else {
			// An empty _currentName lets isServerNameEdited compare against the still-empty field.
			_currentConnectionStatus = ConnectionStatus.None;
			updateConnectionStatus(ConnectionStatus.None, null, false);
			_currentName = "";
		}

		serverEditText.get().setClickListener(new DropdownClickListener<Object>() {
			@Override
			public void itemSelected(final Object item) {
				// The server's own SSL flag is applied before checkServer, which compares and
				// records it.
				loadSslState(item.toString());
				checkServer(item.toString(), false);
			}

			@Override
			public void deleteItem(final Object item) {
				// Remove from list
				serverList.remove(item);
				// and from settings
				Set<String> servers = ApplicationSettings.getInstance().getServerList();
				// Only the stored set and the local list are changed; the current connection
				// status is left alone.
				servers.remove(item);
				ApplicationSettings.getInstance().setServerList(servers);
			}
		});

		serverEditText.get().addTextChangedListener(new TextWatcher() {
			private TimerTask task;

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Debounce: each edit cancels the pending check, so only a pause of 1000 ms starts
				// one. Typing "abc" quickly schedules three tasks, and the first two are
				// cancelled.
				if (task != null) {
					task.cancel();
				}

				// Clears the status at once, so OK stays hidden while the name is being typed.
				updateConnectionStatus(ConnectionStatus.None, null, false);

				task = new TimerTask() {
					@Override
					public void run() {
						// update UI only in ui thread
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// s is the live Editable, so the check reads the text as it is
								// when the task runs.
								checkServer(s.toString(), false);
							}
						});
					}
				};

				timer.schedule(task, 1000L);
			}
		});

		serverEditText.get().getServerNameEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				// Fires on gaining and on losing focus, and always forces a new request.
				checkServer(((AppCompatEditText)v).getText().toString(), true);
			}
		});
	}

	private void refreshCodeLoginCb(boolean nfcEnabled) {
		codeLoginCb.get().setText(nfcEnabled ? R.string.barcodeNfcLogin : R.string.barcodeLogin);
	}

	private void loadSslState(String serverName) {
		// Copies the per-server flag into the global SSL setting that isSslEnabled and checkServer
		// read.
		boolean sslEnabled = ApplicationSettings.getInstance().getBooleanValue(getServerSslKey(serverName));
		ApplicationSettings.getInstance().setSslEnabled(sslEnabled);
		((CheckBox) this.findViewById(R.id.ssl_enable_button)).setChecked(sslEnabled);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((CheckBox) this.findViewById(R.id.spp_enable_button)).setChecked(ApplicationSettings.getInstance().isSppEnabled());
		((CheckBox) this.findViewById(R.id.ssl_enable_button)).setChecked(ApplicationSettings.getInstance().getBooleanValue(
				getServerSslKey(serverEditText.get().getText())));
	}

	/**
	 * Public method with a single View parameter, the form Android uses for onClick handlers named
	 * in a layout.
	 */
	public void okClicked(final View source) {
		saveSettings();
		serverEditText.get().clearEditTextColor();
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		boolean isHandled = false;

		// Only the key-down of Enter is consumed; all other keys return false and go on to the
		// field.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			saveSettings();
			isHandled = true;
		}

		return isHandled;
	}

	private void saveSettings() {
		String name = serverEditText.get().getText().trim();

		// The name must pass Utilities.isHostNameValid and at least one method must be selected,
		// otherwise an error dialog appears and nothing is saved.
		if (Utilities.isHostNameValid(name) == false || selectedMethods.size() == 0) {
			showErrorDialog("", this.getResources().getString(R.string.server_configuration_error));
		}
		else {
			ApplicationSettings.getInstance().setLogonMethods(selectedMethods);

			// Switching to a different server clears the stored login name and password and turns
			// off remember-me; saving the same server keeps them.
			if (name.equals(ApplicationSettings.getInstance().getServerName()) == false) {
				ApplicationSettings.getInstance().setServerName(name);
				Set<String> serverList = ApplicationSettings.getInstance().getServerList();
				serverList.add(name);
				ApplicationSettings.getInstance().setServerList(serverList);
				ApplicationSettings.getInstance().setLoginName("");
				ApplicationSettings.getInstance().setPassword("");
				ApplicationSettings.getInstance().setRememberMe(false);
			}

			launchLoginActivity(); // start next activity
		}
	}

	private void launchLoginActivity() {
		// The intent extra turns off the startup animation, and finish removes this screen from
		// the back stack.
		final Intent intent = new Intent(this, StandardLoginActivity.class);
		intent.putExtra("ShowStartupAnimation", false);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back discards SPP changes made on this screen by restoring the value read in
		// createControls.
		ApplicationSettings.getInstance().setSppEnabled(originalSppEnabledValue);
		ApplicationSettings.getInstance().setSppVisible(originalSppEnabledValue);

		final Bundle extras = getIntent().getExtras();

		// When the intent carries the "navigated_back" extra, back goes to the login screen
		// instead of the default behaviour.
		boolean navigateBack = (extras != null) && extras.containsKey("navigated_back");

		if (navigateBack == false) {
			super.onBackPressed();
		}
		else {
			launchLoginActivity();
		}
	}

	public void sppCheckboxClicked(final View source) {
		final CheckBox sppCheckbox = (CheckBox) source;
		// One checkbox drives both the SPP visible and SPP enabled settings.
		ApplicationSettings.getInstance().setSppVisible(sppCheckbox.isChecked());
		ApplicationSettings.getInstance().setSppEnabled(sppCheckbox.isChecked());
	}

	public void sslCheckboxClicked(final View source) {
		final CheckBox sslCheckbox = (CheckBox) source;
		ApplicationSettings.getInstance().setSslEnabled(sslCheckbox.isChecked());
		// Forced re-check, because the same server must be probed again with the new SSL setting.
		checkServer(serverEditText.get().getText(), true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer drops any pending debounced check so it cannot post to this
		// destroyed activity.
		timer.cancel();

		_nfcAdapter.unregisterReceiver();
	}

	@Override
	public void onTagRead(final NfcTag tag) {
	}
}
