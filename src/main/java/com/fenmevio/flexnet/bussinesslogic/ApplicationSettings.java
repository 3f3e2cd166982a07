/*
 * Persists application settings in one private SharedPreferences file. Most string, set and
 * byte-array values are cached in fields, read from preferences on the first get and written
 * through on every set. Collections and byte arrays are stored as JSON array strings through
 * storeArray and read back with readArray, and logon methods are stored as enum ordinals. The
 * password goes through PasswordEncryptor before it is stored and after it is read. Boolean flags
 * are read from preferences on each call, and a real change of the SPP flag is passed to the
 * registered listeners.
 */
package com.fenmevio.flexnet.bussinesslogic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.fenmevio.flexnet.FlexNetApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class ApplicationSettings {
	public static final String KEY_SERVER_LIST = "server_list";
	public static final String KEY_SERVER_NAME = "server_name";
	public static final String KEY_LOGON_METHOD = "logon_method";
	public static final String KEY_CURRENT_LOGON_METHOD = "current_logon_method";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_REMEMBER_ME = "remember_me";
	public static final String KEY_USER_UUID = "user_uuid";
	public static final String KEY_PROGRESS_BAR_VISIBLE = "progress_bar_visible";
	public static final String KEY_DOCUMENT_MENU_LIST = "document_menu_list";
	public static final String KEY_DOCUMENT_MENU_AVAILABLE = "document_menu_available";
	public static final String KEY_DOCUMENT_MENU_OPEN = "document_menu_open";

	private static final String KEY_SPP_ENABLED = "spp_enabled";
	private static final String KEY_SPP_VISIBLE = "spp_visible";

	private static final String KEY_SSL_ENABLED = "ssl_enabled";
	private static final String KEY_FULLSCREEN_SET = "fullscreen_set";

	private static final String KEY_LAST_DEVICE_ID = "last_device_id";
	private static final String KEY_CACHE_PATH = "cache_path";
	public static final String KEY_ENCRYPTION_IV = "encryption_iv";
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ApplicationSettings instance;
	public static final String SETTINGS_FILENAME = "settings";
	private static Logger log = Logger.getLogger(ApplicationSettings.class);

	LinkedList<Document> list = new LinkedList<Document>();

	private SharedPreferences preferences;

	/**
	 * A null field means the value has not been loaded yet; a getter fills it from preferences
	 * once, and a setter updates the field and preferences together.
	 */
	private Set<String> serverList;
	private String lastDeviceId;
	private String cachePath;
	private String serverName;
	private Set<LogonMethod> logonMethods;
	private LogonMethod currentLoginMethod;
	private String loginName;
	private String userUuid;
	private byte[] password;
	private byte[] encryptionIv;
	/**
	 * Notified only by setSppEnabled, and only when the stored value actually changes.
	 */
	private List<ISettingChangedListener<Boolean>> sppListeners = new ArrayList<ISettingChangedListener<Boolean>>();

	/**
	 * Singelton class which stores application specific configuration
	 */
	public ApplicationSettings() {
		// Opens the file through the application object, so FlexNetApplication must already have
		// its instance when this runs.
		preferences = FlexNetApplication.getInstance().getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
	}

	public static ApplicationSettings getInstance() {
		if (instance == null) {
			instance = new ApplicationSettings();
		}

		return instance;
	}

	/**
	 * With no stored value this caches "", which is not null, so preferences are not read again.
	 */
	public String getLastDeviceId() {
		if(lastDeviceId == null)
			lastDeviceId = preferences.getString(KEY_LAST_DEVICE_ID, "");
		return lastDeviceId;
	}

	public void setLastDeviceId(String lastDeviceId) {
		this.lastDeviceId = lastDeviceId;

		Editor editor = preferences.edit();
		editor.putString(KEY_LAST_DEVICE_ID, lastDeviceId);
		// commit writes synchronously, so the value is on disk when the setter returns.
		editor.commit();
	}

	/**
	 * Returns the cached set itself; changes a caller makes to it are not persisted until
	 * setServerList is called.
	 */
	public Set<String> getServerList() {
		if (serverList == null) {
			// LinkedHashSet keeps the stored order and drops duplicate entries.
			serverList = readArray(KEY_SERVER_LIST, new LinkedHashSet<String>());
		}

		return serverList;
	}

	public void setServerList(Set<String> serverList) {
		storeArray(KEY_SERVER_LIST, serverList);
		this.serverList = serverList;
	}

	/**
	 * Fills and returns the given collection. A missing or empty key, or text that is not a JSON
	 * array, leaves the collection unchanged; an element that cannot be read is logged and
	 * skipped. The cast to T is unchecked, so elements keep whatever type JSONArray.get returns.
	 */
	private <T, TCol extends Collection<T>> TCol readArray(String key, TCol collection) {
		String joinedArray = preferences.getString(key, "");

		if (!TextUtils.isEmpty(joinedArray)) {
			JSONArray array;

			try {
				array = new JSONArray(joinedArray);
			} catch (Exception e) {
				return collection;
			}

			for (int i = 0; i < array.length(); i++) {
				try {
					collection.add((T) array.get(i));
				} catch (Exception e) {
					log.error(e);
				}
			}
		}

		return collection;
	}

	private void storeArray(String key, Collection<?> value) {
		// For example, the strings "a" and "b" are stored as the text ["a","b"].
		JSONArray array = new JSONArray(value);
		Editor editor = preferences.edit();
		editor.putString(key, array.toString());
		editor.commit();
	}

	public String getServerName() {
		if(serverName == null)
			serverName = preferences.getString(KEY_SERVER_NAME, "");
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;

		Editor editor = preferences.edit();
		editor.putString(KEY_SERVER_NAME, serverName);
		editor.commit();
	}

	/**
	 * Stored entries are ordinal strings; each is parsed and used as an index into
	 * LogonMethod.cachedValues(), so ["0","2"] yields the first and third constants. Reordering
	 * the enum changes what stored data means.
	 */
	public Set<LogonMethod> getLogonMethods() {
		if (logonMethods == null) {
			logonMethods = new LinkedHashSet<LogonMethod>();
			List<String> values = readArray(KEY_LOGON_METHOD, new ArrayList<String>());
			for (String value : values) {
				logonMethods.add(LogonMethod.cachedValues()[Integer.valueOf(value)]);
			}
		}

		return logonMethods;
	}

	public void setLogonMethods(Set<LogonMethod> logonMethods) {
		this.logonMethods = logonMethods;

		List<String> values = new ArrayList<String>();
		for (LogonMethod logonMethod : logonMethods) {
			// Stored as ordinals, so the meaning of saved data depends on the order of the enum
			// constants.
			values.add(String.valueOf(logonMethod.ordinal()));
		}

		storeArray(KEY_LOGON_METHOD, values);
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;

		Editor editor = preferences.edit();
		editor.putString(KEY_USERNAME, loginName);
		editor.commit();
	}

	public String getLoginName() {
		if(loginName == null)
			loginName = preferences.getString(KEY_USERNAME, "");
		return loginName;
	}

	public void setCurrentLoginMethod(LogonMethod currentLoginMethod) {
		this.currentLoginMethod = currentLoginMethod;

		Editor editor = preferences.edit();
		// Saved as an ordinal string, which getCurrentLoginMethod parses back into an index.
		editor.putString(KEY_CURRENT_LOGON_METHOD, String.valueOf(currentLoginMethod.ordinal()));
		editor.commit();
	}

	public LogonMethod getCurrentLoginMethod() {
		if(currentLoginMethod == null){
			LogonMethod[] cachedValues = LogonMethod.cachedValues();
			// Reads an ordinal stored by setCurrentLoginMethod. Without one, the method stays null.
			String storedLoginValue = preferences.getString(KEY_CURRENT_LOGON_METHOD, "");
			if(!storedLoginValue.isEmpty()){
				int currentLoginValue = Integer.valueOf(storedLoginValue);
				// The parsed ordinal indexes the constant array: a stored "1" selects the second
				// constant.
				currentLoginMethod = cachedValues[currentLoginValue];//todo add default login
			}
		}
		return currentLoginMethod;
	}

	public void setUserUuid(String userUuid) {
		this.userUuid = userUuid;

		Editor editor = preferences.edit();
		editor.putString(KEY_USER_UUID, userUuid);
		editor.commit();
	}

	public String getUserUuid() {
		if(userUuid == null)
			userUuid = preferences.getString(KEY_USER_UUID, "");
		return userUuid;
	}

	/**
	 * Only the encrypted bytes are cached; decryption runs on every call. With nothing stored,
	 * readByteArray yields an empty array, and that is what gets decrypted.
	 */
	public String getPassword() {
		if(password == null){
			password = readByteArray(KEY_PASSWORD);
		}
		return PasswordEncryptor.decryptPassword(password);
	}

	public void setPassword(String password) {
		// The cached field keeps the encrypted form, which is the same form that is persisted.
		this.password = PasswordEncryptor.encryptPassword(password);
		storeByteArray(KEY_PASSWORD, this.password);
	}

	/**
	 * Not cached; false when never set.
	 */
	public boolean isRememberMe() {
		return preferences.getBoolean(KEY_REMEMBER_ME, false);
	}

	public void setRememberMe(boolean rememberMe) {
		Editor editor = preferences.edit();
		editor.putBoolean(KEY_REMEMBER_ME, rememberMe);
		editor.commit();
	}

	/**
	 * Each stored int is narrowed to a byte, so [-1, 65] becomes 0xFF and 0x41. A missing key
	 * gives a zero-length array.
	 */
	public byte[] readByteArray(String key){
		List<Integer> collection = new LinkedList<Integer>();
		readArray(key,collection);
		byte[] encrypted = new byte[collection.size()];
		int index = 0;
		for (int aByte : collection) {
			encrypted[index] = (byte) aByte;
			index++;
		}
		return encrypted;
	}

	/**
	 * Bytes widen as signed values, so 0xFF is stored as -1, which readByteArray narrows back to
	 * 0xFF.
	 */
	public void storeByteArray(String key, byte[] value){
		LinkedList<Integer> integers = new LinkedList<Integer>();
		for (byte b : value) {
			integers.addLast((int)b);
		}
		storeArray(key,integers);

	}

	/**
	 * When nothing is stored, an empty array is cached and returned, not null.
	 */
	public byte[] getEncryptionIv() {
		if(encryptionIv == null)
			encryptionIv = readByteArray(KEY_ENCRYPTION_IV);
		return encryptionIv;
	}

	public void setEncryptionIv(byte[] encryptionIv) {
		this.encryptionIv = encryptionIv;
		storeByteArray(KEY_ENCRYPTION_IV,encryptionIv);
	}

	/**
	 * Defaults to true when never set.
	 */
	public boolean isSppVisible() {
		return preferences.getBoolean(KEY_SPP_VISIBLE, true);
	}

	public void setSppVisible(boolean sppVisible) {
		// Returns early when unchanged, so no write happens.
		if(sppVisible == this.isSppVisible())
			return;

		Editor editor = preferences.edit();
		editor.putBoolean(KEY_SPP_VISIBLE, sppVisible);
		editor.commit();

	}

	public boolean isSppEnabled() {
		return preferences.getBoolean(KEY_SPP_ENABLED, true);
	}

	/**
	 * When the value changes it is written first, and then each listener receives the new value in
	 * registration order.
	 */
	public void setSppEnabled(boolean sppEnabled) {
		if(sppEnabled == this.isSppEnabled())
			return;

		Editor editor = preferences.edit();
		editor.putBoolean(KEY_SPP_ENABLED, sppEnabled);
		editor.commit();
		for (ISettingChangedListener<Boolean> listener : sppListeners) {
			listener.onSettingChanged(sppEnabled);
		}
	}

	/**
	 * Defaults to false when never set.
	 */
	public boolean isSslEnabled() {
		return preferences.getBoolean(KEY_SSL_ENABLED, false);
	}

	public void setSslEnabled(boolean sslEnabled) {
		if(sslEnabled == this.isSslEnabled())
			return;

		Editor editor = preferences.edit();
		editor.putBoolean(KEY_SSL_ENABLED, sslEnabled);
		editor.commit();
	}

	/**
	 * Duplicates are detected with equals, so the same listener is notified only once per change.
	 */
	public void addSppStatusChangeListener(ISettingChangedListener<Boolean> listener) {
		if(!sppListeners.contains(listener))
			sppListeners.add(listener);
	}

	/**
	 * Reads any key from the same preferences file with a default of false, so a key passed here
	 * can name the same entry as one of the named settings.
	 */
	public boolean getBooleanValue(String key)
	{
		return preferences.getBoolean(key, false);
	}

	public void setBooleanValue(String key, boolean value)
	{
		Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public String getCachePath() {
		if(cachePath == null){
			cachePath = preferences.getString(KEY_CACHE_PATH, "");
		}
		return cachePath;
	}

	/**
	 * Uses apply, which writes asynchronously, whereas the other setters use commit; the cached
	 * field updates at once either way.
	 */
	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;

		Editor editor = preferences.edit();
		editor.putString(KEY_CACHE_PATH, cachePath);
		editor.apply();
	}

	public boolean isFullscreenSet() {
		return preferences.getBoolean(KEY_FULLSCREEN_SET, false);
	}

	/**
	 * Skips the write when the stored value already matches.
	 */
	public void setFullscreen(boolean fullScreen) {
		if(fullScreen == isFullscreenSet())
			return;
		Editor editor = preferences.edit();
		editor.putBoolean(KEY_FULLSCREEN_SET, fullScreen);
		editor.commit();
	}
}
