package com.galvevik.vera.grid.drive;

/**
 * A link handed out by the drive: its parts are joined as they come
 * (protocol + address + port + path + token), so each carries its own delimiters.
 */
public class DriveLink {

    private String protocol;
    private String address;
    private String port;
    private String path;
    private String token;

    public String getProtocol() {
        return protocol;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getToken() {
        return token;
    }
}
