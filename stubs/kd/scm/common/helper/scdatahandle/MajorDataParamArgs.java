/*
 * Stand-in for the shared supply-chain library: the major data of a data-handle run (the bills,
 * the data service id, the ISC data link number). The class name is the stand-in's own choice:
 * the code reaches it only through getMajorDataParamArgs().
 */
package kd.scm.common.helper.scdatahandle;

import kd.bos.dataentity.entity.DynamicObject;

public class MajorDataParamArgs {

    private final DynamicObject[] dynamicObjects;

    private final String dataServiceId;

    private final String iscDataLinkNumber;

    public MajorDataParamArgs(DynamicObject[] dynamicObjects, String dataServiceId, String iscDataLinkNumber) {
        this.dynamicObjects = dynamicObjects;
        this.dataServiceId = dataServiceId;
        this.iscDataLinkNumber = iscDataLinkNumber;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public String getDataServiceId() {
        return dataServiceId;
    }

    public String getIscDataLinkNumber() {
        return iscDataLinkNumber;
    }
}
