/*
 * Finds the pur_moduledelivery bills tracked as targets of the given pur_saloutstock bills and
 * asks IBillGenericService.unAuditAndDeleteBill to unaudit and delete them. getProperty and
 * getGroupKeys select and group the entry flag mftdirect, and getDynamicObjects keeps the rows
 * where it is true. assembleJointParam traces the downstream bills through BFTrackerServiceHelper.
 * callBack turns a failure reported inside a successful response into a KDException.
 */
package kd.scm.scp.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

public final class ScpSalOutUnAuditDeleteModuleDeliveryForSelfPlugin extends AbstractCustomParamPlugin {

    @Override
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        List<DynamicObject> queryDynamicObjects = queryDynamicObjects(pkIds);
        // Only rows whose entry flag mftdirect is true go on to assembleJointParam; other rows
        // trigger nothing.
        return queryDynamicObjects.stream().filter(dy -> dy.getBoolean("mftdirect")).collect(Collectors.toList());

    }

    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        propertys.add("materialentry.mftdirect mftdirect");
        return propertys;
    }

    @Override
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        // Grouping on the flag alone means a bill yields one row per distinct mftdirect value.
        groupKey.add("mftdirect");
        return groupKey;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        Set<Long> idSet = new HashSet<Long>(8);
        for (DynamicObject dynamicObject : dynamicObjects)
        {
            // Several rows can share one bill id, so the set keeps each source bill once.
            Long pkid = dynamicObject.getLong("id");
            idSet.add(pkid);
        }
        // The tracker returns target bill ids keyed by entity name, and only the
        // pur_moduledelivery entry is used.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("pur_saloutstock", idSet.toArray(new Long[0]));
        HashSet<Long> idHashSet = targetBills.get("pur_moduledelivery");
        // A missing key or an empty set of pur_moduledelivery targets ends with null, and no call
        // is made.
        if(CollectionUtils.isEmpty(idHashSet))
        {
            return null;
        }
        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        scMultiParamArgs.setCloudId("scm");
        scMultiParamArgs.setAppId("pur");
        scMultiParamArgs.setServiceName("IBillGenericService");
        scMultiParamArgs.setMethodName("unAuditAndDeleteBill");
        Map<String, Object> map = new HashMap<>(2);
        List<Long> ids = new ArrayList<>(idHashSet);
        map.put("ids", ids);
        map.put("entityName", "pur_moduledelivery");
        scMultiParamArgs.setParamMap(map);
        scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
        return scMultiParamArgs;
    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        // The base handling runs first, and the checks below apply only when the call itself
        // reported success.
        super.callBack(scDataHandleResult);
        if(scDataHandleResult.isSuccess())
        {
            String message = scDataHandleResult.getMessage();
            // The message is JSON returned by the remote method. An inner success of false, as in
            // {"success":false,"message":"..."}, is raised as a KDException with code
            // SRMERRORCODE005 carrying that message. A missing success key is ignored.
            Map messageResultMap = SerializationUtils.fromJsonString(message, Map.class);
            if (!CollectionUtils.isEmpty(messageResultMap)) {
                Object success = messageResultMap.get("success");
                if (success != null && !(Boolean) success) {
                    Object msg = messageResultMap.get("message");
                    throw new KDException(new ErrorCode("SRMERRORCODE005", (String) msg), new Object[]{msg});
                }
            }
        }
    }
}
