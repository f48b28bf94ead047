package com.galvevik.vera.grid.auth;

import android.text.TextUtils;

import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.helper.UUIDHelper;
import com.galvevik.vera.utils.common.preferences.EncryptionHelper;

import java.security.GeneralSecurityException;

/**
 * Model for authorised user
 */
@SuppressWarnings("WeakerAccess")
public final class AuthModel extends PersistableModel{

    /**
     * Persisted under the fixed name AUTH_MODEL_DB_NAME. The username, password, userId and token
     * fields hold encrypted values, and their getters decrypt them.
     */
    private final String tag = AuthModel.class.getSimpleName();
    public static final String ACTIVE = "active";
    public static final String APP_NAME = "app_name";
    public static final String APP_VERSION = "app_ver";
    public static final String AUTH_MODEL_DB_NAME = "auth_model_db";
    public static final String AUTH_MODEL_FIELDS = "auth_model_fields";
    public static final String DEVICE_ID = "device_id";
    public static final String ENVIRONMENT = "environment";
    public static final String PASS = "password";
    public static final String TOKEN = "token";
    public static final String TOKEN_EXPIRY = "token_expiry";
    public static final String TOKEN_GENERATED_TIME = "token_generated_time";
    public static final String USERNAME = "username";
    public static final String USER_ID = "user_id";

    private String username;
    private String password;
    private String appName;
    private String appVersion;
    private Integer active;
    private String userId;
    /**
     * Plain-text cache of userId. It is volatile so a value written by setUserId is visible to
     * readers on other threads.
     */
    private volatile String userIdDecrypted;
    private String environment;
    private String token;
    private Integer tokenExpiryInterval;
    private String tokenGeneratedTime;

    /**
     * Constructor
     */
    public AuthModel() {
        super();
    }


    /**
     * Get username
     *
     * @return decrypted user's name
     */
    public String getUsername() throws GeneralSecurityException {
        // Throws GeneralSecurityException if the stored value cannot be decrypted.
        return EncryptionHelper.INSTANCE.decrypt(username);
    }

    /**
     * Set username.
     * Encrypt the user's name
     *
     * @param username {@link String}
     */
    public void setUsername(String username) {

        // Null or empty input is stored as "" without being encrypted.
        if (TextUtils.isEmpty(username)) {

            this.username = "";
        } else {

            this.username = EncryptionHelper.INSTANCE.encrypt(username);
        }
    }

    /**
     * Get password
     *
     * @return decrypted password
     */
    public String getPassword() throws GeneralSecurityException {
        return EncryptionHelper.INSTANCE.decrypt(password);
    }

    /**
     * Set user's password
     *
     * @param password {@link String}
     */
    public void setPassword(String password) {

        if (TextUtils.isEmpty(password)) {

            this.password = "";
        } else {

            this.password = EncryptionHelper.INSTANCE.encrypt(password);
        }
    }

    /**
     * Device UUID
     *
     * @return Unique identifier of the device
     */
    public String getDeviceId() {
        // Not held in the model and not written by instantiate. It is computed by UUIDHelper on
        // every call.
        return UUIDHelper.getUniqueIdentifier();
    }

    /**
     * Get Active status
     *
     * @return active status
     */
    public Integer getActive() {
        return active;
    }

    /**
     * Set active status
     *
     * @param active active status
     */
    public void setActive(Integer active) {
        this.active = active;
    }

    /**
     * Get App name.
     *
     * @return App name
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Set App name
     *
     * @param appName {@link String}
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Get app version
     *
     * @return app's version number e.g. 2.3.4
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Set app's version number
     *
     * @param appVersion {@link String}
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Get decrypted User {@link String} id
     *
     * @return decrypted {@link String} user id
     */
    public String getUserId() throws GeneralSecurityException {

        // Decrypts only while the cache is empty. After that, the cached plain value is returned.
        if (TextUtils.isEmpty(userIdDecrypted))
            userIdDecrypted = EncryptionHelper.INSTANCE.decrypt(userId);
        return userIdDecrypted;
    }

    /**
     * Set encrypted user id
     *
     * @param userId {@link String} The user id. Note: this is stored encrypted
     */
    public void setUserId(String userId) throws GeneralSecurityException {

        // The cache takes the plain value first, so getUserId returns it without decrypting.
        this.userIdDecrypted = userId;

        if (TextUtils.isEmpty(userId)) {

            this.userId = "";
        } else {

            this.userId = EncryptionHelper.INSTANCE.encrypt(userId);
        }
    }

    /**
     * User environment e.g. UAT
     *
     * @return {@link String} environment
     */
    public String getEnvironment() {
        return environment;
    }

    /**
     * Set environment
     *
     * @param environment {@link String}
     */
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * Get decrypted token
     *
     * @return decrypted token {@link String}
     * @throws GeneralSecurityException if token cannot be decrypted.
     */
    public String getToken() throws GeneralSecurityException {
        // A cleared token (see clearToken) reads as null, so reconnect falls back to the credentials.
        return token == null ? null : EncryptionHelper.INSTANCE.decrypt(token);
    }

    /**
     * Set encrypted token
     *
     * @param token {@link String} Note:This will be stored encrypted
     * @throws GeneralSecurityException if token cannot be encrypted
     */
    public void setToken(String token) throws GeneralSecurityException {

        if (TextUtils.isEmpty(token)) {

            this.token = "";
        } else {

            this.token = EncryptionHelper.INSTANCE.encrypt(token);
        }
    }

    public void clearToken() {

        // Unlike setToken(""), this leaves the field null, so instantiate writes null for TOKEN.
        this.token = null;
    }

    /**
     * Get token expiration time interval
     *
     * @return expiry time interval {@link Integer}
     */
    public Integer getTokenExpiryInterval() {
        return tokenExpiryInterval;
    }

    /**
     * Set token expiry time interval
     *
     * @param tokenExpiryInterval {@link Integer}
     */
    public void setTokenExpiryInterval(Integer tokenExpiryInterval) {
        this.tokenExpiryInterval = tokenExpiryInterval;
    }

    /**
     * Get token generation time
     *
     * @return token generation time {@link String}
     */
    public String getTokenGeneratedTime() {
        return tokenGeneratedTime;
    }

    /**
     * Set token generation time
     *
     * @param tokenGeneratedTime {@link String}
     */
    public void setTokenGeneratedTime(String tokenGeneratedTime) {
        this.tokenGeneratedTime = tokenGeneratedTime;
    }

    /**
     * Writes the fields as held, so the encrypted values are persisted still encrypted. These keys
     * must match the ones read in populateWithData.
     */
    @Override
    public GridEntityDTO instantiate() {

        GridEntityDTO entity = super.instantiate();
        entity.putDataString(USERNAME, username);
        entity.putDataString(PASS, password);
        entity.putDataString(APP_NAME, appName);
        entity.putDataString(APP_VERSION, appVersion);
        entity.putDataInt(ACTIVE, active);
        entity.putDataString(USER_ID, userId);
        entity.putDataString(ENVIRONMENT, environment);
        entity.putDataString(TOKEN, token);
        entity.putDataInt(TOKEN_EXPIRY, tokenExpiryInterval);
        entity.putDataString(TOKEN_GENERATED_TIME, tokenGeneratedTime);
        return entity;
    }

    /**
     * Reads stored values straight into the fields without going through the setters, so encrypted
     * values are not encrypted again.
     */
    @Override
    public AuthModel populateWithData(GridEntityDTO data) {

        super.populateWithData(data);
        username = data.getDataString(USERNAME);
        password = data.getDataString(PASS);
        appName = data.getDataString(APP_NAME);
        appVersion = data.getDataString(APP_VERSION);
        active = data.getDataInteger(ACTIVE);
        userId = data.getDataString(USER_ID);
        environment = data.getDataString(ENVIRONMENT);
        token = data.getDataString(TOKEN);
        tokenExpiryInterval = data.getDataInteger(TOKEN_EXPIRY);
        tokenGeneratedTime = data.getDataString(TOKEN_GENERATED_TIME);
        return this;
    }

    @Override
    public String getName() {
        return getIdentifier();
    }

    /**
     * Every AuthModel uses this one fixed name, and getName returns the same value.
     */
    @Override
    public String getIdentifier() {
        return AUTH_MODEL_DB_NAME;
    }
}
