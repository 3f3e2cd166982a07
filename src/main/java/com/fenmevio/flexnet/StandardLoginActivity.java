/*
 * Runs the login screen with up to three methods: name and password, an authentication code read
 * from a barcode scanner or NFC tag, and passport. populateControls shows only the parts allowed
 * by the configured logon methods. onCreate then either logs in at once with a passport ticket
 * passed from PassportLoginActivity, tries a remembered-credentials login on a fresh start, or
 * just focuses a field. Code input is appended to a hidden field, and a 200 ms timer that restarts
 * on each piece starts the code login once input stops. A successful login clears the cached
 * document list and opens HomeActivity, after any running intro animation ends.
 */
package com.fenmevio.flexnet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmevio.flexnet.android.DocumentBrowserModel;
import com.fenmevio.flexnet.android.HiddenBarcodeReceiverView;
import com.fenmevio.flexnet.android.LoginScreenLinearLayout;
import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.DisplayTools;
import com.fenmevio.flexnet.bussinesslogic.LoginData;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;
import com.fenmevio.flexnet.bussinesslogic.NfcAdapterManager;
import com.fenmevio.flexnet.bussinesslogic.NfcListener;
import com.fenmevio.flexnet.bussinesslogic.NfcTag;
import com.fenmevio.flexnet.bussinesslogic.User;
import com.fenmevio.flexnet.bussinesslogic.Utilities;
import com.fenmevio.flexnet.dataaccess.SessionGuard;

import java.io.File;
import java.util.Set;

public class StandardLoginActivity extends BaseLoginActivity implements NfcListener {

	// Keys for passing values in Extras Bundle
	public static final String ShowAnimation = "ShowStartupAnimation";

	private ControlProvider<EditText> login = new ControlProvider<EditText>(this, R.id.user_name_edittext);
	private ControlProvider<EditText> password = new ControlProvider<EditText>(this, R.id.password_edittext);
	private ControlProvider<HiddenBarcodeReceiverView> loginCode = new ControlProvider<HiddenBarcodeReceiverView>(this, R.id.login_code_edittext);
	private ControlProvider<LoginScreenLinearLayout> loginLayout = new ControlProvider<LoginScreenLinearLayout>(this, R.id.login_screen_linear_layout);
	private ControlProvider<CheckBox> rememberMe = new ControlProvider<CheckBox>(this, R.id.remember_me_cb);

	private ControlProvider<TextView> serverName = new ControlProvider<TextView>(this, R.id.server_name);
	private ControlProvider<ViewGroup> standardLoginTable = new ControlProvider<ViewGroup>(this, R.id.standard_login_table);
	private ControlProvider<View> barcodeLoginTable = new ControlProvider<View>(this, R.id.barcode_login_table);

	NfcAdapterManager _nfcManager;
	/**
	 * Debounce handler for code input; onPause sets it to null and onResume makes a new one.
	 */
	Handler keyTimer;

	private Animation loginAnimation;

	private PerformLoginKeyListener initiateLoginKeyListener = new PerformLoginKeyListener();

	/**
	 * After the base class restores the text, the Enter listener is attached again to the restored
	 * field.
	 */
	class InitiateLoginValuePreserver extends EditTextValuePreserver {

		@Override
		public void restore(EditText current) {
			super.restore(current);
			current.setOnKeyListener(initiateLoginKeyListener);
		}
	}

	class PerformLoginKeyListener implements View.OnKeyListener {

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				// Enter pressed in the password field starts a standard login; other keys and
				// key-up events are left to the view.
				case KeyEvent.KEYCODE_ENTER:
					login(LogonMethod.STANDARD);
					return true;
				}
			}
			return false;
		}
	}

	Runnable timerAction = new LoginRunnable();

	private class LoginRunnable implements Runnable {
		@Override
		public void run() {
			login(LogonMethod.AUTHENTICATION_CODE);
		}
	}

	public void onTagRead(NfcTag tag) {
		// An NFC tag's UID goes down the same path as a scanned barcode.
		loginWithCode(tag.getTagUid());
	}

	public void startCodeLoginTimer() {
		if (keyTimer == null)
			keyTimer = new Handler();

		keyTimer.removeCallbacks(timerAction);
		// Restarting the delay on each call means chunks 50 ms apart produce one login, 200 ms
		// after the last chunk.
		keyTimer.postDelayed(timerAction, 200);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		_nfcManager = new NfcAdapterManager(this, this);

		// hasExtra tests only that the key is present, so even a false value takes the passport
		// branch.
		boolean passportAutoLogin = getIntent().hasExtra("passport_auto_login");

		populateControls(passportAutoLogin);

		if (passportAutoLogin) {
			passportTicket = getIntent().getStringExtra("ticket");
			passportService = getIntent().getStringExtra("serviceName");
			login(LogonMethod.PASSPORT);
		} else {
			// A null saved state means a fresh start rather than a rotation, so the animation and
			// auto-login run only once per launch.
			if (savedInstanceState == null && getIntent().getBooleanExtra(ShowAnimation, true)) {
				animateScreen();
				if (!tryAutoLogin()) {
					// A failed auto-login attempt clears the stored remember-me flag, so a later
					// launch does not try again.
					ApplicationSettings.getInstance().setRememberMe(false);
					requestFocusOnProperControl();
				}
			} else {
				requestFocusOnProperControl();
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		_nfcManager.disableForegroundDispatchSystem();

		if (keyTimer != null)
			keyTimer.removeCallbacks(timerAction);
		// Nulling the handler makes startCodeLoginTimer create a fresh one if code arrives before
		// onResume.
		keyTimer = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		_nfcManager.enableForegroundDispatchSystem();
		keyTimer = new Handler();
	}

	private boolean tryAutoLogin() {
		// Auto-login needs the standard method, the AllowAutoLogin extra (absent counts as false)
		// and a stored remember-me flag.
		if (!ApplicationSettings.getInstance().getLogonMethods().contains(LogonMethod.STANDARD))
			return false;

		Intent intent = getIntent();
		boolean allowAutoLogin = intent.getBooleanExtra(StartActivity.AllowAutoLogin, false);

		if (allowAutoLogin && ApplicationSettings.getInstance().isRememberMe()) {

			LinearLayout loginMethods = (LinearLayout) findViewById(R.id.login_methods);
			// Hides the method choices while the remembered credentials are being sent;
			// onLoginError shows them again.
			loginMethods.setVisibility(View.GONE);

			login.get().setText(ApplicationSettings.getInstance().getLoginName());
			password.get().setText(ApplicationSettings.getInstance().getPassword());
			rememberMe.get().setChecked(true);
			login(LogonMethod.STANDARD);
			return true;
		}

		return false;
	}

	private void animateScreen() {
		// On smartphone screens loginAnimation stays null, so onSuccessfulLogin opens the home
		// screen at once.
		if (Utilities.isSmartphoneScreen())
			return;

		Animation flatScreenAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ride_in);
		findViewById(R.id.fenmevio_logo_image).startAnimation(flatScreenAnimation);

		View loginMethods = findViewById(R.id.login_methods);

		loginAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ride_in_delayed);
		loginMethods.startAnimation(loginAnimation);
	}

	@Override
	protected void onSuccessfulLogin(final User currentUser) {
		super.onSuccessfulLogin(currentUser);

		SessionGuard.initialize(this, currentUser.getSessionIdGuid());
		keyTimer = null;
		final Intent homeIntent = new Intent(this, HomeActivity.class);
		final Bundle extras = new Bundle();
		extras.putSerializable("user", currentUser);
		homeIntent.putExtras(extras);
		DocumentBrowserModel.clearDocuments();
		// The stored document list belongs to the previous session and is deleted together with
		// the in-memory list.
		final File file = new File(getFilesDir(), "_serializedDocumentListData_");
		if (file.exists())
			file.delete();
		// If the delayed ride-in animation is still running, opening the home screen waits for its
		// end.
		if (loginAnimation != null && !loginAnimation.hasEnded()) {
			loginAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					startActivity(homeIntent);
					finish();
				}
			});
		} else {
			startActivity(homeIntent);
			finish();
		}
	}

	public void onNfcStateChanged(boolean available) {
		Set<LogonMethod> methods = ApplicationSettings.getInstance().getLogonMethods();
		// More than one configured method selects the "or ..." wording of the code label.
		refreshCodeLoginLabel(available, methods.size() > 1);

	}

	private void refreshCodeLoginLabel(boolean nfcSupported, boolean moreThanOneMethod) {
		int message;
		// Four labels: with several methods, "or barcode/NFC" or "or barcode"; with one, "barcode
		// or NFC" or "barcode" alone.
		if (moreThanOneMethod)
			if (nfcSupported) {
				message = R.string.or_perform_barcode_login_or_nfc_label;
			} else
				message = R.string.or_perform_barcode_login_label;
		else if (nfcSupported) {
			message = R.string.perform_barcode_or_nfc_login_label;
		} else
			message = R.string.perform_barcode_login_label;

		codeLoginLabel.get().setText(message);
	}

	private void populateControls(boolean passportAutoLogin) {
		serverName.get().setText(ApplicationSettings.getInstance().getServerName());
		serverName.get().setSelected(true);
		Set<LogonMethod> methods = ApplicationSettings.getInstance().getLogonMethods();
		// During a passport auto-login every input part is hidden, since the ticket is sent
		// without user input.
		if (methods.contains(LogonMethod.STANDARD) && !passportAutoLogin) {
			standardLoginTable.get().setVisibility(View.VISIBLE);
			password.get().setOnKeyListener(initiateLoginKeyListener);
			password.get().setOnFocusChangeListener(focusListener);
			login.get().setText(ApplicationSettings.getInstance().getLoginName());
			login.get().setOnFocusChangeListener(focusListener);
		} else {
			loginButton.get().setVisibility(View.GONE);
			standardLoginTable.get().setVisibility(View.GONE);
		}

		if (methods.contains(LogonMethod.AUTHENTICATION_CODE) && !passportAutoLogin) {
			barcodeLoginTable.get().setVisibility(View.VISIBLE);
			boolean nfcSupported = NfcAdapterManager.isNfcSupported;
			boolean moreThanOne = methods.size() > 1;

			refreshCodeLoginLabel(nfcSupported, moreThanOne);
			if (methods.size() > 1) {
				codeLoginLabel.get().requestLayout();
			} else {
				// When code login is the only method, the label gets a 100 dp top margin in place
				// of the default spacing.
				ViewGroup.MarginLayoutParams codeLoginLabelMargin = (ViewGroup.MarginLayoutParams) codeLoginLabel.get().getLayoutParams();
				codeLoginLabelMargin
						.setMargins(codeLoginLabelMargin.leftMargin, (int) DisplayTools.convertToDensityBased(100), codeLoginLabelMargin.rightMargin,
								codeLoginLabelMargin.bottomMargin);
				codeLoginLabel.get().requestLayout();

			}
		} else
			barcodeLoginTable.get().setVisibility(View.GONE);

		if (methods.contains(LogonMethod.PASSPORT) && !passportAutoLogin) {
			passportButton.get().setVisibility(View.VISIBLE);
		} else
			passportButton.get().setVisibility(View.GONE);

		// The separator sits between the login and passport buttons, so it shows only when both
		// are visible.
		if (methods.contains(LogonMethod.STANDARD) && methods.contains(LogonMethod.PASSPORT) && !passportAutoLogin)
			buttonSeparator.get().setVisibility(View.VISIBLE);
		else
			buttonSeparator.get().setVisibility(View.GONE);

		// Remember-me is hidden when passport is the only method or a passport ticket is being
		// used.
		if ((methods.contains(LogonMethod.PASSPORT) && methods.size() == 1) || passportAutoLogin)
			rememberMe.get().setVisibility(View.GONE);
		else
			rememberMe.get().setVisibility(View.VISIBLE);

		if (methods.size() == 1 && methods.contains(LogonMethod.AUTHENTICATION_CODE)) {
			((RelativeLayout.LayoutParams) codeLoginLabel.get().getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}

		loginLayout.get().setLoginActivity(this);
		loginLayout.get().setLoginCodeEditText(loginCode.get());
	}

	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {

			// Focusing a field asks for the soft keyboard; losing focus asks to hide it.
			getWindow().setSoftInputMode(hasFocus ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
					: WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		}
	};

	@Override
	protected void saveCredentials(String loginName) {
		// A null loginName falls back to the text in the name field.
		ApplicationSettings.getInstance().setLoginName(loginName == null ? login.get().getText().toString() : loginName);
		ApplicationSettings.getInstance().setCurrentLoginMethod(_currentData.getMethod());
		// The password is stored only for a standard login with remember-me checked; code and
		// passport logins store no secret.
		if (rememberMe.get().isChecked() && _currentData.getMethod().equals(LogonMethod.STANDARD)) {
			ApplicationSettings.getInstance().setPassword(password.get().getText().toString());
			ApplicationSettings.getInstance().setRememberMe(true);
		}
	}

	private void requestFocusOnProperControl() {
		if (TextUtils.isEmpty(login.get().getText().toString()))
			login.get().requestFocus();
		else
			password.get().requestFocus();
	}

	@Override
	protected LoginData getLoginData(LogonMethod loginMethod) {
		if (loginMethod == LogonMethod.AUTHENTICATION_CODE) {
			return LoginData.getCodeLoginData(loginCode.get().getText().toString());
		} else if (loginMethod == LogonMethod.PASSPORT) {
			return LoginData.getPassportLoginData(passportTicket, passportService);
		}
		// Any method other than code or passport is sent as a standard name and password login.
		return LoginData.getStandardLoginData(login.get().getText().toString(), password.get().getText().toString());
	}

	@Override
	protected void onLoginError(String message) {
		super.onLoginError(message);

		// The inputs disabled in login are enabled again so the user can retry.
		enableControls(standardLoginTable.get(), true);

		final LinearLayout loginMethods = (LinearLayout) findViewById(R.id.login_methods);
		loginMethods.setVisibility(View.VISIBLE);
		rememberMe.get().setChecked(false);

		password.get().setText("");
		// Clearing the code field makes the next scan start empty instead of appending to the
		// failed code.
		loginCode.get().setText("");
	}

	@Override
	protected void login(LogonMethod loginMethod) {
		// A method missing from the configured set is ignored silently, except passport, which can
		// arrive from PassportLoginActivity regardless.
		if (!ApplicationSettings.getInstance().getLogonMethods().contains(loginMethod) && loginMethod != LogonMethod.PASSPORT)
			return;

		ApplicationSettings.getInstance().setCurrentLoginMethod(loginMethod);
		// Inputs stay disabled until onLoginError enables them again.
		enableControls(standardLoginTable.get(), false);
		super.login(loginMethod);
	}

	@Override
	public void onScannerDataRead(String code) {
		loginWithCode(code);
	}

	private void loginWithCode(String code) {
		if (!ApplicationSettings.getInstance().getLogonMethods().contains(LogonMethod.AUTHENTICATION_CODE))
			return;

		// Input is appended, so a code that arrives in several pieces builds up in the hidden
		// field until the timer fires.
		loginCode.get().getText().append(code);
		startCodeLoginTimer();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// NFC tags caught by foreground dispatch arrive here as new intents and are passed to the
		// NFC manager.
		_nfcManager.readIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_nfcManager.unregisterReceiver();
	}
}
