/*
 * Stand-in for the host platform: the type of a bill entity.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
