/*
 * Drives sign-in for the login screens, with subclasses supplying the credentials and the
 * follow-up after success. login() shows the busy state, checks the configured host name, records
 * the credentials on an in-memory employee record and requests server information. On that reply
 * the API version is applied and the user is validated. A valid user is then signed in, and
 * onSignInResult applies the UI language and runs SessionGuard's query login, which ends in
 * onSuccessfulLogin or onLoginError. When the server cannot be reached, loginOffline compares the
 * entered credential with an employee record stored locally. The static isBusy flag lets a new
 * instance re-show a login that is still running.
 */
package com.fenmevio.flexnet;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmevio.flexnet.android.IAction;
import com.fenmevio.flexnet.android.IBarcodeReadListener;
import com.fenmevio.flexnet.bussinesslogic.ApiVersion;
import com.fenmevio.flexnet.bussinesslogic.ApplicationSettings;
import com.fenmevio.flexnet.bussinesslogic.FlexPart;
import com.fenmevio.flexnet.bussinesslogic.Hasher;
import com.fenmevio.flexnet.bussinesslogic.LoginData;
import com.fenmevio.flexnet.bussinesslogic.LogonMethod;
import com.fenmevio.flexnet.bussinesslogic.Operation;
import com.fenmevio.flexnet.bussinesslogic.ServerInformation;
import com.fenmevio.flexnet.bussinesslogic.User;
import com.fenmevio.flexnet.bussinesslogic.Utilities;
import com.fenmevio.flexnet.dataaccess.ServerRepository;
import com.fenmevio.flexnet.dataaccess.SessionGuard;
import com.fenmevio.flexnet.dataaccess.UserRepository;
import com.fenmevio.flexnet.datastore.model.Employee;
import com.fenmevio.flexnet.datastore.repository.FlexNetRepository;
import com.fenmevio.flexnet.interfaces.IUserRepository;
import com.fenmevio.flexnet.interfaces.OnServerInfoResultListener;
import com.fenmevio.flexnet.interfaces.OnUserRepositoryResultListener;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class BaseLoginActivity extends FlexNetActivity 
	implements OnUserRepositoryResultListener, IBarcodeReadListener{

	/**
	 * Key of the boolean extra that changeSettings sets to true on the intent that opens the
	 * settings screen.
	 */
	public static final String NavigatedFromLogin = "navigated_back";
	/**
	 * Static, so it outlives a single activity instance. setBusy sets it, while setReady and
	 * onSuccessfulLogin clear it.
	 */
	public static boolean isBusy;
	/**
	 * Holds the credentials of the login in progress. login() sets it from getLoginData, and
	 * validateUser and signIn later reuse the same object.
	 */
	protected LoginData _currentData;
	protected IUserRepository _userRepository;
	/**
	 * Each provider registers with this activity and looks its view up by id only on the first
	 * get(). That is why these providers can be created as field initializers before any layout is
	 * set.
	 */
	protected ControlProvider<ProgressBar> progressBar = new ControlProvider<>(BaseLoginActivity.this, R.id.request_progressbar);
	protected ControlProvider<View> loginButton = new ControlProvider<>(BaseLoginActivity.this, R.id.login_button);
	protected ControlProvider<Button> passportButton = new ControlProvider<>(BaseLoginActivity.this, R.id.passport_button);
	protected ControlProvider<LinearLayout> buttonSeparator = new ControlProvider<>(BaseLoginActivity.this, R.id.button_separator);
	protected ControlProvider<TextView> codeLoginLabel = new ControlProvider<>(this, R.id.code_login_cb);
	protected ControlProvider<View> settingsButton = new ControlProvider<>(BaseLoginActivity.this, R.id.settings);
	protected String passportTicket;
	protected String passportService;

	@Override
	public void onStart()
	{
		super.onStart();
		// Restores the busy look when a login started earlier is still running.
		if (isBusy)setBusy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		removeOldCookies();
		_userRepository= new UserRepository(this);
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onSignInResult(final User user) {
		saveCredentials(user.getPassportUsername());
		Map<String,String> localeMap = Utilities.getLocaleMap(this);
		// Only a UI language id found in the locale map changes the locale; an unknown id keeps
		// the current one.
		if (localeMap.containsKey(user.getUILanguageId())) {
			final Locale locale = new Locale(localeMap.get(user.getUILanguageId()));
			FlexNetApplication.getInstance().ApplicationLocale.setLocale(locale);
		}
		
		SessionGuard.performQueryLogin(BaseLoginActivity.this, user, new IAction<Boolean>() {
			@Override
			public void execute(final Boolean success) {
				// The result handling touches views, so it is posted to the UI thread whatever
				// thread the callback arrives on.
				BaseLoginActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (success)onSuccessfulLogin(user);
						else onLoginError(getContext().getResources().getString(R.string.couldn_connect_to_service));
					}
					
				});
			}
		});
		// Runs right after the query login is started, without waiting for its result.
		saveEmployeeToRepository();
	}
	
	protected abstract void saveCredentials(String username);

	/**
	 * The base version only clears the busy flag; subclasses override it to continue after a login
	 * succeeds online or offline.
	 */
	protected void onSuccessfulLogin(final User user){

		isBusy = false;
	}
	
	
	@Override
	public void onGetOperationsResult(List<Operation> operationsResult) {
	}

	@Override
	public void onGetFlexPartsResult(List<FlexPart> flexPartsResult, boolean loadedFromCache) {
	}

	@Override
	public void onValidateUserResult(boolean valid, String errorDescription) {
		if(valid){
			_userRepository.signIn(_currentData);
		}
		else{
			// The error text can arrive as the literal string "null", and that case is shown as
			// wrong credentials. The local employee record with the current uuid is also deleted.
			errorDescription = "null".equals(errorDescription) ? getResources().getString(R.string.wrong_creditionals) : errorDescription;
			
			flexNetRepository.deleteEmployeeByUuid(_currentEmployee.getUuid());
			
			onLoginError(errorDescription);
		}
	}
	


	@Override
	public void onNoConnectionWithServer(String errorMessage) {
		// loginOffline returns false only when the API version check fails; in that case this
		// method shows the server's error.
		if (!loginOffline())
			onLoginError(errorMessage);
	}
	@Override
	public void onConnectionError(String errorMessage, boolean serverAvailable) {
		// If the server is available the error is shown at once. Otherwise offline login is tried
		// first, because the || operator skips loginOffline when serverAvailable is true.
		if(serverAvailable || !loginOffline()){
			onLoginError(errorMessage);
		}
	}

	@Override
	public void onIsSessionStillActiveResult(boolean isStillActive) {
		// Do nothing
	}
	
	public void changeSettingsClicked(View v){
		changeSettings();
	}
	
	private void changeSettings() {
		Intent intent = new Intent(BaseLoginActivity.this, LoginSettingsActivity.class);
		Bundle extras = new Bundle();
		extras.putBoolean(NavigatedFromLogin, true);
		intent.putExtras(extras);
		startActivity(intent);
		// Finishing the activity removes the login screen from the back stack once settings are
		// open.
		finish();
	}
	
	public void loginClicked(View v){
		login(LogonMethod.STANDARD);
	}
	
	public void dsPassportClicked(View v){
		Intent intent = new Intent(BaseLoginActivity.this, PassportLoginActivity.class);
		startActivity(intent);
		finish();
	}
	

	/**
	 * Hides only the controls of the logon methods that are enabled. The separator is hidden only
	 * when both standard and passport login are enabled. The settings button is disabled, so
	 * settings cannot be opened during a login.
	 */
	public void setBusy(){
		//while app is busy, keyboard should be hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		progressBar.get().setVisibility(View.VISIBLE);
		if (ApplicationSettings.getInstance().getLogonMethods().contains(LogonMethod.STANDARD)) {
			loginButton.get().setVisibility(View.INVISIBLE);
			if (ApplicationSettings.getInstance().getLogonMethods().contains(LogonMethod.PASSPORT))
				buttonSeparator.get().setVisibility(View.INVISIBLE);
		}
		if (ApplicationSettings.getInstance().getLogonMethods().contains(LogonMethod.PASSPORT))
			passportButton.get().setVisibility(View.INVISIBLE);
		if (ApplicationSettings.getInstance().getLogonMethods().contains(LogonMethod.AUTHENTICATION_CODE))
			codeLoginLabel.get().setVisibility(View.INVISIBLE);
		settingsButton.get().setEnabled(false);
		isBusy = true;
	}
	

	/**
	 * Reverses setBusy for the same enabled methods, and also sets the flag back to false.
	 */
	public void setReady(){
		progressBar.get().setVisibility(View.INVISIBLE);
		if (ApplicationSettings.getInstance().getLogonMethods().contains(LogonMethod.STANDARD)) {
			setButtonReady(loginButton.get());
			if (ApplicationSettings.getInstance().getLogonMethods().contains(LogonMethod.PASSPORT))
				buttonSeparator.get().setVisibility(View.VISIBLE);
		}
		if (ApplicationSettings.getInstance().getLogonMethods().contains(LogonMethod.PASSPORT))
			setButtonReady(passportButton.get());
		if (ApplicationSettings.getInstance().getLogonMethods().contains(LogonMethod.AUTHENTICATION_CODE))
			codeLoginLabel.get().setVisibility(View.VISIBLE);
		settingsButton.get().setEnabled(true);
		isBusy = false;
	}

	/**
	 * View.setElevation exists only from API 21, so the explicit version check guards it and the
	 * NewApi lint warning is suppressed.
	 */
	@SuppressLint("NewApi")
	private void setButtonReady(View button) {
		button.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			button.setElevation(getResources().getDimension(R.dimen.ButtonElevation));
		}
	}
	
	protected abstract LoginData getLoginData(LogonMethod logonMethod);
	
	/**
	 * setBusy runs first so every later error path can return the controls through onLoginError.
	 * If the host name is valid, the credentials are captured and copied onto _currentEmployee
	 * before the server request, because both the offline fallback and saveEmployeeToRepository
	 * read that record later.
	 */
	protected void login(LogonMethod logonMethod) {
		setBusy();

		final String serverName = ApplicationSettings.getInstance().getServerName();
		if(Utilities.isHostNameValid(serverName)){
			_currentData = getLoginData(logonMethod);
			saveLoginDataForCurrentEmployee(logonMethod);
			serverRepository.getServerInfo(serverName);
		}else {
			onLoginError(getResources().getString(R.string.invalid_server_name));
		}
	}

	/**
	 * For standard login, the password is stored as its SHA-256 hash, so the offline check
	 * compares hashes. An authentication code is stored unchanged. The server version starts as
	 * the app's major.minor, for example "1.5", and onGetServerInfoResult later replaces it with
	 * the server's value.
	 */
	private void saveLoginDataForCurrentEmployee(LogonMethod logonMethod) {
		if(logonMethod == LogonMethod.STANDARD){
			_currentEmployee.setLoginName(_currentData.getLoginName());
			_currentEmployee.setPassword(Hasher.computeSHA256(_currentData.getPassword()));
		} else if(logonMethod == LogonMethod.AUTHENTICATION_CODE){
			_currentEmployee.setAuthenticationCode(_currentData.getLoginCode());
		}
		_currentEmployee.setServerVersion(ApiVersion.getAppMajor() + "." + ApiVersion.getAppMinor());
		_currentEmployee.setServerName(ApplicationSettings.getInstance().getServerName());
	}

	/**
	 * Looks up a stored employee that matches the current login data. If none exists, a random
	 * UUID becomes the user uuid, and the employee is handed to UserRepository.waitingEmployee
	 * instead of being written here. If one exists, its uuid is reused. This runs both after
	 * server info arrives and after sign-in.
	 */
	private void saveEmployeeToRepository() {
		final Employee employee = flexNetRepository.getEmployeeByLoginData(_currentEmployee);

		if(employee == null){
			String uuid = UUID.randomUUID().toString();
			ApplicationSettings.getInstance().setUserUuid(uuid);
			_currentEmployee.setUuid(uuid);
			UserRepository.waitingEmployee = _currentEmployee;
		}
		else{
			ApplicationSettings.getInstance().setUserUuid(employee.getUuid());
			_currentEmployee.setUuid(employee.getUuid());
		}
	}
	
	
	/**
	 * Always returns the controls to ready first. An empty message, or the literal "null", is
	 * replaced by the generic cannot-connect text.
	 */
	protected void onLoginError(String message){
		setReady();
		message = TextUtils.isEmpty(message) || message.equals("null")? getResources().getString(R.string.couldn_connect_to_service) : message;
		showErrorDialog(getResources().getString(R.string.login_failed), message);
	}

	/**
	 * Returns true when it has handled the outcome, either by logging in or by showing an error.
	 * It returns false only when the API version check fails, so the caller then shows its own
	 * error. A standard login with an empty login name, or no matching stored employee, ends in an
	 * error dialog.
	 */
	private boolean loginOffline(){
		final LogonMethod currentLoginMethod = ApplicationSettings.getInstance().getCurrentLoginMethod();

		if ((currentLoginMethod == LogonMethod.STANDARD && _currentEmployee.getLoginName().isEmpty())) {
			onLoginError(getResources().getString(R.string.wrong_creditionals));
			return true;
		}

		Employee foundEmployee = flexNetRepository.getEmployeeByLoginData(_currentEmployee);
		if(foundEmployee == null){
			onLoginError(getResources().getString(R.string.user_not_found_in_offline_base));
			return true;
		}
		// When the app major version is 0, the version saved with the stored employee is applied
		// before the version check.
		if (ApiVersion.getAppMajor() == 0 && foundEmployee != null)
			ApiVersion.setAplicationApiVersion(foundEmployee.getServerVersion());
		// Unless ApiVersion.higherOrEqual(1, 5) holds, no credential comparison is made and the
		// caller handles the failure.
		if(!ApiVersion.higherOrEqual(1, 5))return false;
		String currentEmployeeCredential = "";
		String employeeCredential = "";
		try{
			currentEmployeeCredential = currentLoginMethod == LogonMethod.STANDARD ? this._currentEmployee.getPassword() : this._currentEmployee.getAuthenticationCode();
			employeeCredential = currentLoginMethod == LogonMethod.STANDARD ? foundEmployee.getPassword() : foundEmployee.getAuthenticationCode();
		}catch (Exception e) {
			onLoginError(e.getMessage());
		}
		// An empty entered credential never matches, so an empty stored value cannot allow an
		// offline login.
		if(!currentEmployeeCredential.isEmpty() && currentEmployeeCredential.equals(employeeCredential)){
			saveCredentials(null);
			ApplicationSettings.getInstance().setUserUuid(foundEmployee.getUuid());
			User user = flexNetRepository.getUserFromEmployee(foundEmployee);
			onSuccessfulLogin(user);
		}
		else {
			onLoginError(getResources().getString(R.string.wrong_creditionals));
		}
		return true;
	}



	/**
	 * Local store used for employee lookups, offline users and deletion; it is stopped and
	 * destroyed together with the activity.
	 */
	private FlexNetRepository flexNetRepository = new FlexNetRepository();
	/**
	 * Collects the login name or code, the password hash, the server name, the version and the
	 * uuid during one login attempt.
	 */
	private Employee _currentEmployee = new Employee();

	/**
	 * Both connection callbacks show the invalid-server-name text, whatever message the repository
	 * supplied.
	 */
	private ServerRepository serverRepository = new ServerRepository(new OnServerInfoResultListener() {
		@Override
		public void onNoConnectionWithServer(String errorMessage) {
            if (!BaseLoginActivity.this.loginOffline()) {
				onLoginError(getResources().getString(R.string.invalid_server_name));
			}
		}

		@Override
		public void onConnectionError(String errorMessage, boolean serverAvailable) {
			if(serverAvailable || !BaseLoginActivity.this.loginOffline()) {
				onLoginError(getResources().getString(R.string.invalid_server_name));
			}
		}

		@Override
		public void onGetServerInfoResult(ServerInformation serverInfo) {
			ApiVersion.setAplicationApiVersion(serverInfo.getApiVersion());
			_userRepository.validateUser(_currentData);
			// Only the first login method used is recorded; a method already stored is kept.
			if(ApplicationSettings.getInstance().getCurrentLoginMethod() == null){
				ApplicationSettings.getInstance().setCurrentLoginMethod(_currentData.getMethod());
			}
			// The server's own API version replaces the major.minor value recorded in
			// saveLoginDataForCurrentEmployee.
			_currentEmployee.setServerVersion(serverInfo.getApiVersion());
			saveEmployeeToRepository();
		}
	});

	@Override
	protected void onStop() {
		super.onStop();
		flexNetRepository.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		flexNetRepository.onDestroy();
	}
}
