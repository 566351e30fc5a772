/*
 * Stand-in for the shared supply-chain library: a call to an external system through ISC: the
 * data link and source numbers, the facade service it reaches and the custom parameters.
 */
package kd.scm.common.helper.multisystemjoint.param;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScMultiCosmicIscParamArgs extends ScMultiParamArgs {

    private final ScMultiCosmicStdParamArgs stdDelegate = new ScMultiCosmicStdParamArgs();

    private final Map<String, Object> customMap = new LinkedHashMap<>();

    private String iscLinkNumber;

    private String iscSourceNumber;

    private String facadeService;

    public ScMultiCosmicStdParamArgs getStdDelegate() {
        return stdDelegate;
    }

    public String getIscLinkNumber() {
        return iscLinkNumber;
    }

    public void setIscLinkNumber(String iscLinkNumber) {
        this.iscLinkNumber = iscLinkNumber;
    }

    public String getIscSourceNumber() {
        return iscSourceNumber;
    }

    public void setIscSourceNumber(String iscSourceNumber) {
        this.iscSourceNumber = iscSourceNumber;
    }

    public String getFacadeService() {
        return facadeService;
    }

    public void setFacadeService(String facadeService) {
        this.facadeService = facadeService;
    }

    public Map<String, Object> getCustomMap() {
        return customMap;
    }

    public void putCustomMap(String key, Object value) {
        customMap.put(key, value);
    }
}
