package com.galvevik.vera.grid.configuration;

import com.galvevik.vera.grid.common.Build;

/**
 * Builder for Configuration class.
 *
 */
public class ConfigurationBuilder implements Build<Configuration> {
    /** Main endpoint. */
    private Endpoint main;

    /** Meetings endpoint */
    private Endpoint meetings;

    /** Validation instance for the class. */
    private final ConfigurationValidation validation;

    /** Constructor */
    public ConfigurationBuilder() {
        validation = new ConfigurationValidation();
    }

    /**
     * Main (default) endpoint setter.
     * @param endpoint Endpoint instance.
     * @return ConfigurationBuilder instance.
     */
    public ConfigurationBuilder setMainEndpoint(Endpoint endpoint) {
        main = endpoint;
        return this;
    }

    /**
     * Meetings (videochat) endpoint setter.
     * @param endpoint Endpoint instance.
     * @return ConfigurationBuilder instance.
     */
    public ConfigurationBuilder setMeetingsEndpoint(Endpoint endpoint) {
        meetings = endpoint;
        return this;
    }

    /**
     * Builds Configuration instance.
     * @return Configuration instance.
     * @throws IllegalArgumentException Thrown when required Endpoint instances for Configuration are
     *                                  not set.
     */
    @Override
    public Configuration build() throws IllegalArgumentException {
        // Only presence of both endpoints is checked; a failure reports this builder's toString in
        // the message.
        if (!validation.validate(this)) {
            throw new IllegalArgumentException(String.format("Invalid configuration provided: %s", this));
        }
        // The builder stays usable after build; later setter calls do not change configurations
        // already built.
        return new Configuration(main, meetings);
    }

    /**
     * Requires main to be set; otherwise this throws NullPointerException.
     */
    boolean isSsl() {
        return main.isSsl();
    }

    /**
     * Package-private accessors exist so ConfigurationValidation can read the fields.
     */
    Endpoint getMain() {
        return main;
    }

    Endpoint getMeetings() {
        return meetings;
    }

    @Override
    public String toString() {
        return "ConfigurationBuilder{" +
                ", main=" + main +
                ", meetings=" + meetings +
                ", hashCode=" + hashCode() +
                '}';
    }
}
