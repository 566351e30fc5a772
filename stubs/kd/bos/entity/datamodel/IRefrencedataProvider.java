/*
 * Stand-in for the host platform: fills the reference data of loaded objects.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] dataEntitys, IDataEntityType dType);
}
