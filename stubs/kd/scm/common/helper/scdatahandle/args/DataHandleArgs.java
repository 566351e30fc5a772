/*
 * Stand-in for the shared supply-chain library: what the three kinds of handle arguments share
 * (the class name is the stand-in's own choice): the data service id, the parameter map and the
 * address the call is sent to.
 */
package kd.scm.common.helper.scdatahandle.args;

import java.util.Map;

public abstract class DataHandleArgs {

    private String dataServiceId;

    private Map<String, Object> paramMap;

    public String getDataServiceId() {
        return dataServiceId;
    }

    public void setDataServiceId(String dataServiceId) {
        this.dataServiceId = dataServiceId;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public abstract String getAddress();
}
