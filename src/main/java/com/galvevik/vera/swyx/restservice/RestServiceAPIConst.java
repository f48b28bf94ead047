package com.galvevik.vera.swyx.restservice;

/**
 * This class defines the REST API constants used by the application. This
 * class should be used as a public static class the constants do not change
 * during program execution.
 */
public final class RestServiceAPIConst {

    /**
     * Each constant is a complete "Name: value" header line rather than a bare media type, so it
     * is used as a whole header.
     */
    public static final String REST_ACCEPT_JSON = "Accept: application/json";
    public static final String REST_CONTENTTYPE_JSON = "Content-Type:application/json";

    public static final String REST_ACCEPT_BYTE = "Accept: application/byte";
    public static final String REST_CONTENTTYPE_BYTE = "Content-Type:application/byte";

    public static final String REST_CONTENTTYPE_FORMENCODED = "Content-Type:application/x-www-form-urlencoded";

}
