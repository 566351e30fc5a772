/*
 * Stand-in for the host platform: entity metadata, which here is only the entity's name.
 */
package kd.bos.entity;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /**
     * A new type that holds only the name, on every call; the platform returns the entity's full
     * metadata with its properties.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber);
    }
}
