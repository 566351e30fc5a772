/*
 * Builds the remote-call parameters for an order's unconfirm-logistics step on bills whose
 * business type passes BussinessTypeUtils.isPmOmBussinessType. getProperty and getGroupKeys choose
 * and group the queried fields, getDynamicObjects keeps only the matching rows, and
 * assembleJointParam turns those rows into one GATHERMAP call. The licence mode type picks the
 * target. For modes 2 and 4 it sends the distinct poentryid values to
 * SfcSupColService.upOutSendLogisticsStatus. For any other mode it sends the distinct pobillid
 * values to OmPurOrderOpmService.writeBackStatus.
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
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

public final class ScpOrderUnConfirmLogisticsForCosmicStdByOmPlugin extends AbstractCustomParamPlugin {

    @Override
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        // Rows come back under the aliases declared in getProperty, so businesstype here holds the
        // business type number. ScpOrderUnConfirmLogisticsForCosmicStdPlugin keeps exactly the
        // rows dropped here.
        List<DynamicObject> queryDynamicObjects = queryDynamicObjects(pkIds);
        return queryDynamicObjects.stream().filter(dy -> BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype"))).collect(Collectors.toList());
    }

    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        // Each entry is written as path then alias; the aliases pobillid, poentryid and
        // businesstype are the names read by getString in this class and listed in getGroupKeys.
        propertys.add("materialentry.pobillid pobillid");
        propertys.add("materialentry.poentryid poentryid");
        propertys.add("businesstype.number businesstype");
        return propertys;
    }

    @Override
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        // Grouping on all three aliases yields one row per distinct combination, so a bill with
        // several entries produces several rows for assembleJointParam.
        groupKey.add("pobillid");
        groupKey.add("poentryid");
        groupKey.add("businesstype");
        return groupKey;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // No matching rows means no remote call; returning null skips it.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }

        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        int modeType = LicenseServiceHelper.getModeType();
        // Modes 2 and 4 route to the mmc/sfc service keyed by entry ids; every other mode routes
        // to the scmc/pm service keyed by bill ids.
        boolean isxk = modeType == 2 || modeType == 4;
        if (isxk) {
            Set<Long> confirmIdSet = new HashSet();
            for (DynamicObject bill : dynamicObjects) {
                String poentryid = bill.getString("poentryid");
                // Blank or missing values are skipped, and a non-numeric value makes
                // Long.parseLong throw NumberFormatException. The set collapses duplicates, so
                // rows with poentryid 11, 11 and 12 give the ids 11 and 12 in no fixed order.
                if (poentryid != null && !poentryid.trim().isEmpty()) {
                    confirmIdSet.add(Long.parseLong(poentryid));
                }
            }
            List<Long> confirmIds = new ArrayList<>(confirmIdSet);
            scMultiParamArgs.setCloudId("mmc");
            scMultiParamArgs.setAppId("sfc");
            scMultiParamArgs.setServiceName("SfcSupColService");
            scMultiParamArgs.setMethodName("upOutSendLogisticsStatus");
            Map<String, Object> logisticsMap = new HashMap<>(2);
            // status is sent as an empty string, paired with the entry ids under entryids.
            logisticsMap.put("status", "");
            logisticsMap.put("entryids", new ArrayList<>(confirmIds));
            scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
            scMultiParamArgs.setParamMap(logisticsMap);
        } else {
            scMultiParamArgs.setCloudId("scmc");
            scMultiParamArgs.setAppId("pm");
            scMultiParamArgs.setServiceName("OmPurOrderOpmService");
            scMultiParamArgs.setMethodName("writeBackStatus");
            String entityKey = "pm_om_purorderbill";
            Set<Long> confirmIdSet = new HashSet();
            for (DynamicObject bill : dynamicObjects) {
                String poBillId = bill.getString("pobillid");
                // Same blank-skip and dedup rules as the entry-id branch, but applied to pobillid,
                // so several entries of one bill collapse to one id.
                if (poBillId != null && !poBillId.trim().isEmpty()) {
                    confirmIdSet.add(Long.parseLong(poBillId));
                }

            }
            Map<String, Object> confirmMap = new HashMap<>(2);
            List<Long> confirmIds = new ArrayList<>(confirmIdSet);
            // The keys differ from the other branch: logisticsstatus, ids, and an entity key
            // naming pm_om_purorderbill.
            confirmMap.put("logisticsstatus", "");
            confirmMap.put("ids", confirmIds);
            confirmMap.put("entity", entityKey);
            scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
            scMultiParamArgs.setParamMap(confirmMap);
        }
        return scMultiParamArgs;
    }
}
