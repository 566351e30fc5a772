/*
 * Builds the call that writes a rejected confirm status back to outsourcing documents when a
 * purchase order is rejected. getDynamicObjects keeps only rows of the business type that
 * isPmOmBussinessType accepts, and getProperty and getGroupKeys pick each row's order id, order
 * entry id and business type number. assembleJointParam reads the license mode type to choose the
 * target: either the mmc cloud's sfc service keyed by entry ids, or the scmc cloud's pm service
 * keyed by order ids. No enable check or callBack is overridden here.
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
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * @Desscription 采购订单拒绝 回写委外拒绝状态 标准 插件
 **/
public final class ScpOrderRejectForSelfCosmicStdByOmPlugin extends AbstractCustomParamPlugin {

    /**
     * 返回业务对象
     */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        final List<DynamicObject> queryDynamicObjects = queryDynamicObjects(pkIds);
        // Only rows of the PmOm business type pass, the same set the self-service stock bill
        // delete plugin excludes.
        return queryDynamicObjects.stream().filter(dy -> BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype"))).collect(Collectors.toList());
    }

    /**
     * 返回查询字段
     */
    protected Collection<String> getProperty() {
        // The aliases pobillid, poentryid and businesstype are the keys the methods below read.
        Set<String> propertys = new HashSet<String>(1);
        propertys.add("materialentry.pobillid pobillid");
        propertys.add("materialentry.poentryid poentryid");
        propertys.add("businesstype.number businesstype");
        return propertys;
    }

    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<String>(1);
        groupKey.add("pobillid");
        groupKey.add("poentryid");
        groupKey.add("businesstype");
        return groupKey;
    }

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        // No rows gives null, and the args built on the previous line are discarded.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }

        // 按许可模式决定回写到车间委外还是委外采购订单
        int modeType = LicenseServiceHelper.getModeType();
        // Mode type 2 or 4 selects the entry level branch; any other value falls to the order
        // level branch.
        boolean isxk = modeType == 2 || modeType == 4;
        if (isxk) {
            // A set, so repeated entry ids from grouped rows are sent once; rows with "5", "5" and
            // "" give entryids [5].
            Set<Long> confirmIdSet = new HashSet<>();
            for (DynamicObject bill : dynamicObjects) {
                String poentryid = bill.getString("poentryid");
                if (poentryid != null && !poentryid.trim().isEmpty()) {
                    // Blank ids are skipped above, but a non numeric id makes Long.parseLong throw
                    // NumberFormatException.
                    confirmIdSet.add(Long.parseLong(poentryid));
                }
            }
            // List order follows the set's iteration, not the order of the rows.
            List<Long> confirmIds = new ArrayList<>(confirmIdSet);
            scMultiParamArgs.setCloudId("mmc");
            scMultiParamArgs.setAppId("sfc");
            scMultiParamArgs.setServiceName("SfcSupColService");
            scMultiParamArgs.setMethodName("upOutSendConfirmStatus");
            Map<String, Object> logisticsMap = new HashMap<>(2);
            logisticsMap.put("status", ConfirmStatusEnum.REJECT.getVal());
            // The map receives a fresh copy of the list.
            logisticsMap.put("entryids", new ArrayList<>(confirmIds));
            // Both branches send a gathered map.
            scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
            scMultiParamArgs.setParamMap(logisticsMap);
        } else {
            scMultiParamArgs.setCloudId("scmc");
            scMultiParamArgs.setAppId("pm");
            scMultiParamArgs.setServiceName("OmPurOrderOpmService");
            scMultiParamArgs.setMethodName("writeBackStatus");
            // Sent as the entity value alongside the order ids.
            String entityKey = "pm_om_purorderbill";
            Set<Long> confirmIdSet = new HashSet<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                // This branch keys on the order header id, so all entries of one order collapse to
                // one id; rows ("100", entry 1) and ("100", entry 2) send ids [100].
                String poBillId = dynamicObject.getString("pobillid");
                if (poBillId != null && !poBillId.trim().isEmpty()) {
                    confirmIdSet.add(Long.parseLong(poBillId));
                }
            }
            Map<String, Object> confirmMap = new HashMap<>(2);
            List<Long> confirmIds = new ArrayList<>(confirmIdSet);
            confirmMap.put("ids", confirmIds);
            confirmMap.put("confirmstatus", ConfirmStatusEnum.REJECT.getVal());
            confirmMap.put("entity", entityKey);
            scMultiParamArgs.setParamMap(confirmMap);
            scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
        }

        // Both branches return the same args object, filled for whichever target was chosen.
        return scMultiParamArgs;
    }
}
