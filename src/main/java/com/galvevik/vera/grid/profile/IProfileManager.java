package com.galvevik.vera.grid.profile;

/**
 * Define the profile interface.
 */
public interface IProfileManager
{
    /**
     * Updates the user's profile.
     * @param profile Profile contacts to be updated.
     */
    public void setProfile(Profile profile);
    /**
     * Both overloads return nothing, so any fetched profile must reach callers some other way.
     */
    public void getProfile(String createdAt);
    public void getProfile();
}
