/*
 * Base class for models stored as GridEntityDTO rows. Each instance gets a random UUID at
 * construction. serialize and instantiate both wrap the model in a new DTO carrying that uuid and
 * the subclass's identifier, and populateWithData restores the uuid from a DTO. Two models are
 * equal when they share a class and a uuid.
 */
package com.galvevik.vera.grid.database;

import java.util.UUID;

public abstract class PersistableModel implements Persistable<PersistableModel> {

    private static final String tag = "PersistableModel";

    private UUID uuid;

    public PersistableModel() {
        this.uuid = UUID.randomUUID();
    }

    @Override
    public GridEntityDTO serialize() {
        return instantiate();
    }

    @Override
    public GridEntityDTO instantiate() {
        return new GridEntityDTO(this);
    }

    @Override
    public PersistableModel populateWithData(final GridEntityDTO dto) {
        // Throws IllegalArgumentException if the DTO's uuid is not a UUID string, such as the
        // empty string set by the DTO's no-argument constructor.
        uuid = UUID.fromString(dto.getUuid());
        return this;
    }

    public String getUuid() {
        return uuid.toString();
    }

    public abstract String getName();

    @Override
    public boolean equals(Object obj) {
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        PersistableModel other = (PersistableModel) obj;
        return this.getUuid().equals(other.getUuid());
    }

    @Override
    public int hashCode() {
        return uuid != null ? parseIntFromUUID(uuid.toString()) : super.hashCode();
    }

    /**
     * Takes the top 32 bits of the UUID. For example, 12345678-9abc-4def-8000-000000000000 gives
     * 0x12345678.
     */
    private int parseIntFromUUID(String uuidString) {
        UUID uuid = UUID.fromString(uuidString);
        long mostSignificantBits = uuid.getMostSignificantBits();
        return (int)(mostSignificantBits >> 32);
    }
}
