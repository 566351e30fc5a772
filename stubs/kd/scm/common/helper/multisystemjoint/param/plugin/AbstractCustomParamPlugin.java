/*
 * Stand-in for the shared supply-chain library: the base of the joint plug-ins, and the host's
 * runner of one joint operation (execute): the bills of the operation's entity -> verifyEnable ->
 * assembleJointParam -> dispatch of the built call -> callBack.
 */
package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.param.ScDataChannelInfo;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

public abstract class AbstractCustomParamPlugin {

    protected final Log logger = LogFactory.getLog(getClass());

    private String entityNumber;

    private Map<String, Object> multiCustomParam = new HashMap<>();

    private ScDataChannelInfo scDataChannelInfo;

    /**
     * The host's entry: runs the operation on the bills of the entity and returns the reply
     * handed to callBack, or null where the plug-in is not enabled or builds no call.
     */
    public MultiDataHandleResult execute(String entityNumber, Long[] pkIds, Map<String, Object> customParam,
            ScDataChannelInfo channel) {
        this.entityNumber = entityNumber;
        this.multiCustomParam = customParam == null ? new HashMap<>() : customParam;
        this.scDataChannelInfo = channel;
        List<DynamicObject> dynamicObjects = getDynamicObjects(pkIds);
        if (!Boolean.TRUE.equals(verifyEnable(dynamicObjects))) {
            return null;
        }
        ScMultiParamArgs args = assembleJointParam(dynamicObjects);
        if (args == null) {
            return null;
        }
        MultiDataHandleResult result = MultiJointParamServiceProxyHelper.invoke(args);
        callBack(result);
        return result;
    }

    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        return queryDynamicObjects(pkIds);
    }

    /** The whole bills of the operation's entity. */
    protected List<DynamicObject> loadDynamicObjects(Long[] pkIds) {
        QFilter filter = new QFilter("id", "in", Arrays.asList(pkIds));
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entityNumber, "id", filter.toArray())));
    }

    /** One row per entry row of getProperty, made distinct on id plus getGroupKeys when it has any. */
    protected List<DynamicObject> queryDynamicObjects(Long[] pkIds) {
        StringBuilder fields = new StringBuilder("id");
        getProperty().forEach(property -> fields.append(',').append(property));
        QFilter filter = new QFilter("id", "in", Arrays.asList(pkIds));
        List<DynamicObject> rows = QueryServiceHelper.query(entityNumber, fields.toString(), filter.toArray());
        Set<String> groupKeys = getGroupKeys();
        if (groupKeys == null || groupKeys.isEmpty()) {
            return rows;
        }
        Map<List<Object>, DynamicObject> distinct = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            key.add(row.get("id"));
            groupKeys.stream().sorted().forEach(groupKey -> key.add(row.get(groupKey)));
            distinct.putIfAbsent(key, row);
        }
        return new ArrayList<>(distinct.values());
    }

    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        return Boolean.TRUE;
    }

    protected Collection<String> getProperty() {
        return new HashSet<>(Arrays.asList("id", "businesstype.number businesstype"));
    }

    protected Set<String> getGroupKeys() {
        return Collections.emptySet();
    }

    protected abstract ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects);

    /** Throws the reply's message where the call failed. */
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        if (!scDataHandleResult.isSuccess()) {
            throw new KDBizException(scDataHandleResult.getMessage());
        }
    }

    protected Map<String, Object> getMultiCustomParam() {
        return multiCustomParam;
    }

    protected ScDataChannelInfo getScDataChannelInfo() {
        return scDataChannelInfo;
    }
}
