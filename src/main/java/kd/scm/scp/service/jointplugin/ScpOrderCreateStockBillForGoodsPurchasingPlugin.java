/*
 * Assembles a same-platform service call that pushes purchase orders of the goods-purchasing
 * business type into receipt notices. getDynamicObjects narrows the loaded orders to that business
 * type, and verifyEnable requires the auto-receipt switch for all their organizations.
 * assembleJointParam then feeds every material row to a shared builder and wraps the collected
 * data in a call to salOutStockToReceive.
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
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.ParamUtil;
import kd.scm.scp.business.ScpAutoStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.service.scpsaloutstock.ScpAutoSalOutStockPlugin;

/**
 * 商品采购自动生成收货通知单
 *
 */
public class ScpOrderCreateStockBillForGoodsPurchasingPlugin extends AbstractCustomParamPlugin {

    /**
     * 只保留商品采购业务类型的单据
     *
     * @param pkIds
     * @return
     */
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        // 1. 查询数据
        List<DynamicObject> queryDynamicObjects = super.loadDynamicObjects(pkIds);
        // 2. 过滤单据,只保留商品采购
        return queryDynamicObjects.stream().filter(dy -> {
            // The helper checks each order's business type object; orders failing the check are
            // dropped before verification and assembly.
            DynamicObject businessType = (DynamicObject) dy.get("businesstype");
            return BussinessTypeUtils.checkIsMalPurchasingBussinessType(businessType);
        }).collect(Collectors.toList());
    }

    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        Set<Long> unitOrgIds = new HashSet<>(16);
        for (DynamicObject bill : dynamicObjects) {
            unitOrgIds.add(bill.getLong("org.id"));
        }
        Map<Long, Boolean> autoReceiptBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
        // True only when every org flag is true; an empty flag map also passes.
        return autoReceiptBill.values().stream().allMatch(row -> row);
    }

    /**
     * Returns null when no row produces push data. pushOrderData, rowSalOutInfoMap and
     * salOutEntryIds grow across all documents, while the args object is rebuilt for each document
     * once data exists. The returned args are therefore the last ones built: they carry the rows
     * of every document seen so far and the bill status for the last document's organization.
     */
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs scMultiParamArgs = null;
        Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(16);
        LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = new LinkedHashMap<String, List<Map<String, String>>>(64);
        Set<String> salOutEntryIds = new HashSet<>(16);
        Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                // Every row is handed over with no filtering here, and the builder fills the three
                // shared collections.
                ScpAutoSalOutStockPlugin.buildParam(bill, row, pushOrderData, rowSalOutInfoMap, salOutEntryIds, autoExtEntryPro, false);
            }
            Set<String> recOrgIdSet = new HashSet<>(8);
            String orgId = "";
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                recOrgIdSet.add(org.getString("id"));
                orgId = org.getString("id");
            }
            // Checked after each document, so once any document has contributed data, every later
            // document also rebuilds the args.
            if (!pushOrderData.isEmpty()) {
                scMultiParamArgs = new ScMultiCosmicStdParamArgs();
                Map<String, Object> toStockParamMap = new HashMap<String, Object>(16);
                Map<String, String> paramMap = ParamUtil.getParam("eae607fb000143ac", "recbillstatus", recOrgIdSet);
                // Bill status is set only when the lookup returns a value for this document's
                // organization; with no org, the lookup runs on an empty id set.
                if (paramMap.containsKey(orgId)) {
                    toStockParamMap.put("billstatus", paramMap.get(orgId));
                }
                // 源头是商品采购订单，目标为收货通知单
                toStockParamMap.put("sourceEntity", "pur_order");
                toStockParamMap.put("targetEntity", "pur_receipt");
                toStockParamMap.put("pushOrderData", pushOrderData);
                toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
                toStockParamMap.put("salOutEntryIds", salOutEntryIds);
                toStockParamMap.put("needWriteBillNo", true);
                toStockParamMap.put("isAutoReceiveForGoodsPurchasing", true);
                scMultiParamArgs.setCloudId("scm");
                scMultiParamArgs.setAppId("scp");
                scMultiParamArgs.setServiceName("IPurSalOutStockToReceive");
                scMultiParamArgs.setMethodName("salOutStockToReceive");
                scMultiParamArgs.setParamMap(toStockParamMap);
            }
        }
        return scMultiParamArgs;
    }
}
