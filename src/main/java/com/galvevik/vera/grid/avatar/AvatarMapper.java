/*
 * Copies the link object found at response.link in a channel reply into an Avatar's prefixed
 * fields, with one method for the download link and one for the upload link. Both update the given
 * Avatar in place, or a new one when it is null, and return it, so download and upload parts can
 * accumulate in the same object. The three map*Link methods each return a new empty JSON object.
 */
package com.galvevik.vera.grid.avatar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Transforms the {@link JsonNode} responses from the avatar channel into
 * an appropriate {@link Avatar} model object.
 */
public class AvatarMapper {
    private static final String RESPONSE = "response";
    private static final String LINK = "link";

    public AvatarMapper() {

    }

    public static JsonNode mapAvatarUploadLink() {
        return new ObjectMapper().createObjectNode();
    }

    public static JsonNode mapAvatarDownloadLink() {
        return new ObjectMapper().createObjectNode();
    }

    public static JsonNode mapAvatarDeleteLink() {
        return new ObjectMapper().createObjectNode();
    }

    public static Avatar mapDownloadEnvelopeToAvatar (Avatar existingAvatar, JsonNode avatarEnvelope) {
        // Throws NullPointerException if the envelope lacks response or link, since Jackson's get
        // returns null for an absent field.
        JsonNode link = avatarEnvelope.get(RESPONSE).get(LINK);

        Avatar avatar = existingAvatar;

        if (avatar == null) {
            avatar = new Avatar();
        }

        // A missing field also throws here; a present non-text value is converted by asText, e.g.
        // a numeric port 443 becomes "443".
        avatar.setValue(Avatar.DOWNLOAD_PREFIX + Avatar.PROTOCOL, link.get(Avatar.PROTOCOL).asText());
        avatar.setValue(Avatar.DOWNLOAD_PREFIX + Avatar.ADDRESS, link.get(Avatar.ADDRESS).asText());
        avatar.setValue(Avatar.DOWNLOAD_PREFIX + Avatar.PORT, link.get(Avatar.PORT).asText());
        avatar.setValue(Avatar.DOWNLOAD_PREFIX + Avatar.PATH, link.get(Avatar.PATH).asText());
        // Token not used for download
        return avatar;
    }

    public static Avatar mapUploadEnvelopeToAvatar (Avatar existingAvatar, JsonNode avatarEnvelope) {
        JsonNode link = avatarEnvelope.get(RESPONSE).get(LINK);

        Avatar avatar = existingAvatar;

        if (avatar == null) {
            avatar = new Avatar();
        }

        avatar.setValue(Avatar.UPLOAD_PREFIX + Avatar.PROTOCOL, link.get(Avatar.PROTOCOL).asText());
        avatar.setValue(Avatar.UPLOAD_PREFIX + Avatar.ADDRESS, link.get(Avatar.ADDRESS).asText());
        avatar.setValue(Avatar.UPLOAD_PREFIX + Avatar.PORT, link.get(Avatar.PORT).asText());
        avatar.setValue(Avatar.UPLOAD_PREFIX + Avatar.PATH, link.get(Avatar.PATH).asText());
        avatar.setValue(Avatar.UPLOAD_PREFIX + Avatar.TOKEN, link.get(Avatar.TOKEN).asText());
        return avatar;
    }
}
