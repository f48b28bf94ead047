/*
 * Holds the management channel's join data: the API version kept by the superclass, and a user id
 * that the mapper reads from a join reply.
 */
package com.galvevik.vera.grid.channel.impl.chat;

import com.galvevik.vera.grid.base.CommonJoinParams;

public class ChatManagementJoinParams extends CommonJoinParams {
    /**
     * Key names that ChatManagementJoinParamsMapper looks up when it reads a reply.
     */
    public static final String RESPONSE = "response";
    public static final String USER_ID = "user_id";

    private String userId;

    public ChatManagementJoinParams() {
        super("");
    }

    public ChatManagementJoinParams(String apiVersion) {
        super(apiVersion);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
