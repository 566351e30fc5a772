/*
 * Stand-in for the host platform: the metadata of an entity, reduced to its name.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
