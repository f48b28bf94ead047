/*
 * Keeps the user's settings as a flat map from string to string, using keys such as the constants
 * here. It converts that map to and from the persisted GridEntityDTO under the SETTINGS_FIELDS
 * entry. The identifier and the name are the same constant, so every instance maps to the same
 * stored record name. The flag helpers read single keys, compare text ignoring case, and treat a
 * missing key as false. The country helpers read the connection manager's current user settings
 * rather than this instance's map.
 */
package com.galvevik.vera.grid.settings;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.grid.GridProvider;
import com.galvevik.vera.grid.IConnectionManager;
import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.mapper.MapperPair;

import java.util.HashMap;
import java.util.Map;

public final class SettingsState extends PersistableModel {

    public static final String SETTINGS_DB_NAME = "settings_state_db";
    public static final String SETTINGS_FIELDS = "settings_fields";
    public static final String FIRST_NAME = "firstname";
    public static final String LAST_NAME = "lastname";
    public static final String DISPLAY_NAME = "displayname";
    public static final String IDENTITY = "identity";
    public static final String EXTENSION = "extension";
    public static final String AVATAR = "avatar";
    public static final String AREA_CODE = "areacode";
    public static final String SHOMI_ENABLED = "shomi_enabled";
    public static final String SHOMI_RATE = "shomi_rate";
    public static final String SHOMI_AUTO_EMAIL = "shomi_auto_email";
    public static final String SHOMI_AUTO_CRM = "shomi_auto_crm";
    public static final String COLIGO_MOBILE = "coligo_mobile";
    public static final String COLIGO_QUBOARD = "coligo_qboard";
    public static final String COUNTRY_ID = "country_id";
    public static final String COLIGO_MOBILE_PAID = "with_softphone";
    public static final String SMART_MOBILE_APP = "smart_mobile_app";
    public static final String PRESENCE_HIDE = "presence_hide";
    public static final String CALLRECORDING_SELF_START = "callrecording_self_start";
    public static final String CALLRECORDING_SELF_LISTEN = "callrecording_self_listen";
    public static final String CALLRECORDING_TRANSCRIPT = "callrecording_transcript";


    public static final String VISIBLE = "yes";
    public static final String NOT_VISIBLE = "no";

    /**
     * Keys may be SettingsMapper's dot-joined paths such as "a.b", and values may be null.
     */
    private Map<String, String> fields;


    public SettingsState() {
        super();
        this.fields = new HashMap<>();
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public String getValue(String key) {
        return fields.get(key);
    }

    public void setValue(String key, String value) {
        fields.put(key, value);
    }

    public void clearValue(String key) {
        fields.remove(key);
    }

    public void setValue(MapperPair pair) {
        fields.put(pair.getKey(), pair.getValue());
    }

    @Override
    public GridEntityDTO instantiate() {
        GridEntityDTO dto = super.instantiate();
        dto.putDataStringMap(SETTINGS_FIELDS, fields);
        return dto;
    }

    @Override
    public SettingsState populateWithData(GridEntityDTO dto) {
        super.populateWithData(dto);
        // Replaces the whole map with the one read from the DTO instead of merging into the
        // current one.
        this.fields = dto.getDataStringMap(SETTINGS_FIELDS);
        return this;
    }

    @Override
    public String getName() {
        // Name and identifier are both SETTINGS_DB_NAME, the key SettingsStateProvider uses to
        // select stored rows.
        return getIdentifier();
    }

    @Override
    public String getIdentifier() {
        return SETTINGS_DB_NAME;
    }

    public boolean hasAccountWithSoftPhone() {
        // True only when coligo_mobile holds exactly "with_softphone" (case-sensitive); an empty
        // or missing value gives false.
        return !TextUtils.isEmpty(fields.get(COLIGO_MOBILE)) &&
                COLIGO_MOBILE_PAID.equals(fields.get(COLIGO_MOBILE));
    }

    public boolean isShomiEnabled() {
        String shomiEnabled = fields.get(SHOMI_ENABLED);
        return shomiEnabled != null && "true".equalsIgnoreCase(shomiEnabled);
    }

    /**
     * True when coligo_qboard is "basic" or "1", ignoring case; both tests read that same key.
     */
    public boolean isQboardLicencePresent() {
        String qboardIsEnabled = fields.get(COLIGO_QUBOARD);
        String qboardPlanTypeID = fields.get(COLIGO_QUBOARD);
        return (qboardIsEnabled != null && "basic".equalsIgnoreCase(qboardIsEnabled)) ||
                (qboardPlanTypeID != null && "1".equalsIgnoreCase(qboardPlanTypeID));
    }

    public boolean canSelfStartRecording() {
        String selfRecordingStart = fields.get(CALLRECORDING_SELF_START);
        // Needs "yes" in any case; a missing key gives false because equalsIgnoreCase(null) is
        // false.
        return VISIBLE.equalsIgnoreCase(selfRecordingStart);
    }

    public boolean hasFlatShomiRate() {
        return "flat".equalsIgnoreCase(fields.get(SHOMI_RATE));
    }

    public boolean canSelfListenRecordings() {
        String canListenRecordings = fields.get(CALLRECORDING_SELF_LISTEN);
        return VISIBLE.equalsIgnoreCase(canListenRecordings);
    }

    public boolean canShowTranscription() {
        String canShowTranscription = fields.get(CALLRECORDING_TRANSCRIPT);
        return VISIBLE.equalsIgnoreCase(canShowTranscription);
    }

    public boolean isAutoEmailEnabled() {
        // Only the text "true" counts, matching what SettingsPresenceMapper.mapAutoEmail writes.
        return "true".equalsIgnoreCase(fields.get(SHOMI_AUTO_EMAIL));
    }

    public boolean isAutoCRMEnabled() {
        return "true".equalsIgnoreCase(fields.get(SHOMI_AUTO_CRM));
    }

    public boolean isSmartMobileApp() {
        String smartMobileApp = fields.get(SMART_MOBILE_APP);
        // Accepts either "yes" or "true" in any case.
        return smartMobileApp != null && ("yes".equalsIgnoreCase(smartMobileApp) ||
                "true".equalsIgnoreCase(smartMobileApp));
    }


    /**
     * Gets country id for user from the connection manager's user settings.
     *
     * @return {@link String}
     */
    public String getCountryId(Context context) {
        // Reads the shared connection manager's user settings, not this instance's fields.
        final IConnectionManager connectionManager =
                GridProvider.INSTANCE.obtain(context).getConnectionManager();

        // Starts empty, so a missing manager or missing settings yields "". Settings that lack
        // country_id still return null.
        String countryId = "";
        if (connectionManager != null) {
            final SettingsState settings = connectionManager.getUserSettings();
            if (settings != null) {
                countryId = settings.getValue(COUNTRY_ID);
            }
        }

        return countryId;
    }

    /**
     * Gets the dialing prefix for the user's country id.
     *
     * @return {@link String}
     */
    public String getDialingPrefix(Context context) {
        final String id = getCountryId(context);
        // Covers both the null from a missing country_id and the empty default from getCountryId.
        if (id == null || id.isEmpty()) {
            return "";
        }
        return CountryId.fromIdOrDefault(id).getDialingPrefix();
    }
}
