/*
 * Converts profile data both ways: it builds bodies for a profile update and for a lookup by user
 * id, and it parses a response into a Profile. Email and phone lists travel as JSON text inside a
 * string field. The update path therefore serializes each list to a string with Jackson, and the
 * parse path decodes those strings again with Gson after reading the outer object. Every method is
 * static and keeps no state.
 */
package com.galvevik.vera.grid.mapper;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.profile.Profile;
import com.galvevik.vera.grid.profile.ProfileGroupData;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import java.util.Arrays;

public class ProfileMapper {


    public static final String TAG = ProfileMapper.class.getSimpleName();
    private static final String RESPONSE = "response";

    private static final String EMAIL = "email";
    private static final String PHONE = "phone";
    private static final String USER_UID = "user_id";

    /**
     * Returns an object with no fields, {}.
     */
    public static JsonNode mapEmptyNode() {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.createObjectNode();
    }

    public static JsonNode mapProfileUpdateNode(Profile profile) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();

        // Each list is serialized on its own, so when one fails, its key is left out, the failure
        // is only logged, and the other list is still sent.
        try {
            String emailsSting = mapper.writeValueAsString(profile.getEmailObject());
            parent.put(EMAIL, emailsSting);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "mapProfileUpdateNode: ", e);

        }

        try {
            String phonesString = mapper.writeValueAsString(profile.getPhoneObject());
            parent.put(PHONE, phonesString);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "mapProfileUpdateNode: ", e);
            e.printStackTrace();
        }

        return parent;
    }

    public static JsonNode mapProfileWithUID(String userUID) {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode parent = mapper.createObjectNode();
        parent.put(USER_UID, userUID);

        return parent;
    }

    /**
     * A non-null payload must carry a response field, since its toString result is what Gson
     * parses; a null payload returns null.
     */
    public static Profile mapProfile(JsonNode payload) {
        Gson gson = new Gson();

        if (payload != null) {
            Profile profile = gson.fromJson(payload.get(RESPONSE).toString(), Profile.class);
            if (profile != null) {
                // Email holds a JSON array of ProfileGroupData as text. The empty string and the
                // literal text null are both skipped, which leaves emailObject unset; phone below
                // follows the same rule.
                if (!TextUtils.isEmpty(profile.getEmail()) && !profile.getEmail().equals("null")) {
                    ProfileGroupData[] emailParsed = gson.fromJson(profile.getEmail(), ProfileGroupData[].class);
                    profile.setEmailObject(Arrays.asList(emailParsed));
                }

                if (!TextUtils.isEmpty(profile.getPhone()) && !profile.getPhone().equals("null")) {
                    ProfileGroupData[] phoneParsed = gson.fromJson(profile.getPhone(), ProfileGroupData[].class);
                    profile.setPhoneObject(Arrays.asList(phoneParsed));
                }
            }

            return profile;
        } else {
            return null;
        }
    }

}
