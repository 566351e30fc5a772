/*
 * Stand-in for the shared supply-chain library: a call of a service method of an application,
 * sent through the host's dispatch with the parameter map as its one argument.
 */
package kd.scm.common.helper.scdatahandle.args;

import kd.bos.dataentity.entity.DynamicObject;

public class CosmicParamArgs extends DataHandleArgs {

    private String cloudId;

    private String appId;

    private String serviceName;

    private String methodName;

    private DynamicObject[] dynamicObjects;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    @Override
    public String getAddress() {
        return cloudId + "." + appId + "." + serviceName + "." + methodName;
    }
}
