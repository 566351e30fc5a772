/*
 * Assembles a same-platform call that turns purchase orders into receipt notices.
 * getDynamicObjects drops orders whose business type is PmOm or matches the product-outsourcing
 * code, and verifyEnable requires every organization's auto-receipt switch. assembleJointParam
 * runs only when the receipt version check passes: it feeds eligible rows to the shared builder
 * and has executeService build the parameter map from the collected data.
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.scp.business.ScpAutoStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.service.scpsaloutstock.ScpAutoSalOutStockPlugin;

/**
 * @desc 采购订单数据生成收货通知单，直发行和验收类行类型的分录不生成
 */
public final class ScpOrderCreateStockBillForSelfCosmicStdPlugin extends AbstractCustomParamPlugin {

    // 产品外协
    public static final String BIZ_TYPE_PRODUCT_OUTSOURCING_PREFIX = "116";

    /**
     * 过滤掉不需要生成收货通知单的业务类型
     *
     * @param pkIds
     * @return
     */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        // 1. 查询数据
        List<DynamicObject> queryDynamicObjects = super.loadDynamicObjects(pkIds);
        // 2. 过滤单据,排除PmOm业务类型
        return queryDynamicObjects.stream().filter(dy -> {
            // Two filters run in order, and an order is kept only if it passes both.
            DynamicObject businessType = (DynamicObject) dy.get("businesstype");
            return !BussinessTypeUtils.checkIsPmOmBussinessType(businessType);
        }).filter(dy -> {
            // 3. 过滤单据,产品外协无需生成收货通知单
            DynamicObject businessType = (DynamicObject) dy.get("businesstype");
            // Orders matched by the check against the 116 code are excluded as product
            // outsourcing.
            return !BussinessTypeUtils.checkBussinessType(businessType, BIZ_TYPE_PRODUCT_OUTSOURCING_PREFIX);
        }).collect(Collectors.toList());
    }

    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        Collection<Long> unitOrgIds = new HashSet<>(16);
        for (DynamicObject bill : dynamicObjects) {
            unitOrgIds.add(bill.getLong("org.id"));
        }
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
        // True only when every org flag is true; an empty flag map also passes.
        return autoReceiptNoticeBill.values().stream().allMatch(row -> row);
    }

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs scMultiParamArgs = null;
        // An empty list returns null at once. A failed receipt version check, or a batch where no
        // row yields push data, also ends in null.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        if (ScmcUtil.checkReceiptVersion()) {
            Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);
            LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = new LinkedHashMap<String, List<Map<String, String>>>(56);
            Set<String> salOutEntryIds = new HashSet<>(16);
            Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
            Set<String> recOrgIdSet = new HashSet<>(8);
            String orgId = "";
            // The three collections are shared by all documents, so one call covers every eligible
            // row in the batch.
            for (DynamicObject bill : dynamicObjects) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : rows) {
                    // Rows flagged mftdirect are skipped, and so are rows whose line type is
                    // acceptance; only the remaining rows reach the builder.
                    boolean mftdirect = row.getBoolean("mftdirect");
                    if (mftdirect) {
                        continue;
                    }
                    boolean lineTypeacceptance = LineTypeUtil.isLineTypeacceptance(row);
                    if (!lineTypeacceptance) {
                        ScpAutoSalOutStockPlugin.buildParam(bill, row, pushOrderData, rowSalOutInfoMap, salOutEntryIds,
                                                autoExtEntryPro, false);
                    }
                }
                // orgId is overwritten per document, so the status chosen later is the one for the
                // last document that has an organization, while recOrgIdSet holds them all.
                DynamicObject org = bill.getDynamicObject("org");
                if (org != null) {
                    recOrgIdSet.add(org.getString("id"));
                    orgId = org.getString("id");
                }
            }
            // One parameter lookup covers all collected organization ids.
            Map<String, String> billstatusMap = ParamUtil.getParam("eae607fb000143ac",
                                    "recbillstatus", recOrgIdSet);
            // Args are created only when at least one row produced push data; otherwise null is
            // returned.
            if (!CollectionUtils.isEmpty(pushOrderData)) {
                scMultiParamArgs = new ScMultiCosmicStdParamArgs();
                scMultiParamArgs.setCloudId("scm");
                scMultiParamArgs.setAppId("scp");
                scMultiParamArgs.setServiceName("IPurSalOutStockToReceive");
                scMultiParamArgs.setMethodName("salOutStockToReceive");
                scMultiParamArgs.setParamMap(executeService(pushOrderData, rowSalOutInfoMap,
                                        salOutEntryIds, orgId, billstatusMap));
            }
        }
        return scMultiParamArgs;
    }

    /**
     * 组装收货通知单造单参数
     *
     * @param pushOrderData
     * @param rowSalOutInfoMap
     * @param salOutEntryIds
     * @param orgId
     * @param billstatusMap
     * @return
     */
    private Map<String, Object> executeService(Map<Long, Collection<Long>> pushOrderData, LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap,
                            Set<String> salOutEntryIds, String orgId, Map<String, String> billstatusMap) {
        // 源单为采购订单，目标为收货通知单
        Map<String, Object> toStockParamMap = new HashMap<String, Object>(2);
        // Only the entries set here reach the service: source and target entities, the three
        // collections, the write-back flag, and billstatus when the map holds orgId. For orgId "5"
        // and a map {"5":"B"}, billstatus is "B"; without a match the key is absent.
        toStockParamMap.put("sourceEntity", "pm_purorderbill");
        toStockParamMap.put("targetEntity", "im_purreceivebill");
        toStockParamMap.put("pushOrderData", pushOrderData);
        toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
        toStockParamMap.put("salOutEntryIds", salOutEntryIds);
        toStockParamMap.put("needWriteBillNo", true);
        if (billstatusMap.containsKey(orgId)) {
            toStockParamMap.put("billstatus", billstatusMap.get(orgId));
        }
        return toStockParamMap;
    }
}
