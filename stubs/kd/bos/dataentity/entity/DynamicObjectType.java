/*
 * Stand-in for the host platform: the type of a data object, named after its entity.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
