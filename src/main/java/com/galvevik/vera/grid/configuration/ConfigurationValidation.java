package com.galvevik.vera.grid.configuration;

import com.galvevik.vera.grid.common.Validation;

/**
 * ConfigurationBuilder validator.
 *
 */
public class ConfigurationValidation implements Validation<ConfigurationBuilder> {

    /**
     * Returns true if all the required parameters for Configuration object are provided,
     * false otherwise.
     * @param what ConfigurationBuilder object to validate.
     * @return Boolean.
     */
    @Override
    public boolean validate(ConfigurationBuilder what) {
        // Only null checks; URLs, names and ssl flags are not inspected.
        return what.getMain() != null && what.getMeetings() != null;
    }
}
