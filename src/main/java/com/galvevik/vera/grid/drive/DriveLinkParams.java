package com.galvevik.vera.grid.drive;

/**
 * The file id of a get_download_link or delete_file request.
 */
public class DriveLinkParams {

    private final String id;

    public DriveLinkParams(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
