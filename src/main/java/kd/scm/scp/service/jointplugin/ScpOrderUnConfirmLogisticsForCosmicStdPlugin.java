/*
 * Builds the remote-call parameters for the unconfirm-logistics step on bills whose business type
 * fails BussinessTypeUtils.isPmOmBussinessType, the exact complement of the ByOm variant.
 * getProperty and getGroupKeys select and group pobillid and businesstype, and getDynamicObjects
 * filters the rows. assembleJointParam then sends the distinct pobillid values to
 * PmSupColService.upLogisticsStatus as one GATHERMAP call, with no licence-mode branch.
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
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

public final class ScpOrderUnConfirmLogisticsForCosmicStdPlugin extends AbstractCustomParamPlugin {

    @Override
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        List<DynamicObject> queryDynamicObjects = queryDynamicObjects(pkIds);
        // Negated check: rows whose business type number passes isPmOmBussinessType are left to
        // ScpOrderUnConfirmLogisticsForCosmicStdByOmPlugin.
        return queryDynamicObjects.stream().filter(dy -> !BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype"))).collect(Collectors.toList());
    }

    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        propertys.add("materialentry.pobillid pobillid");
        propertys.add("businesstype.number businesstype");
        return propertys;
    }

    @Override
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        // Entry ids are not selected, so grouping on bill id and business type gives one row per
        // distinct pair.
        groupKey.add("pobillid");
        groupKey.add("businesstype");
        return groupKey;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // An empty or null list yields null, so no call is made.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }

        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        scMultiParamArgs.setCloudId("scmc");
        scMultiParamArgs.setAppId("pm");
        scMultiParamArgs.setServiceName("PmSupColService");
        scMultiParamArgs.setMethodName("upLogisticsStatus");
        Set<Long> confirmIdSet = new HashSet(8);
        for (DynamicObject bill : dynamicObjects) {
            String poBillId = bill.getString("pobillid");
            // Blank values are skipped and the set drops duplicates; a non-numeric value throws
            // NumberFormatException from Long.parseLong.
            if (poBillId != null && !poBillId.trim().isEmpty()) {
                confirmIdSet.add(Long.parseLong(poBillId));
            }
        }

        Map<String, Object> confirmMap = new HashMap<>(2);
        List<Long> confirmIds = new ArrayList(confirmIdSet);
        // status goes out as an empty string alongside the collected bill ids.
        confirmMap.put("status", "");
        confirmMap.put("ids", confirmIds);
        scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
        scMultiParamArgs.setParamMap(confirmMap);
        return scMultiParamArgs;
    }
}
