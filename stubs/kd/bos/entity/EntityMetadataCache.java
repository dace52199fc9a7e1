/*
 * Stand-in for the kd.bos platform: entity metadata, which here is the entity's name alone.
 */
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
