/*
 * Pairs an id with a DriveLink whose parts form a URL.
 */
package com.galvevik.vera.grid.drive;

public class DriveLinkResponse {

    private String id;
    private DriveLink link;

    public DriveLink getLink() {
        return link;
    }

    public void setLink(DriveLink link) {
        this.link = link;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String generateLink() {
        // Joins protocol, address, port, path and token with no added separators; an unset link
        // throws NullPointerException.
        return link.getProtocol() + link.getAddress() + link.getPort() + link.getPath() + link.getToken();
    }

    public String generateDownloadLink() {

        return link.getProtocol() + link.getAddress() + link.getPort() + link.getPath() + link.getToken();
    }

}
