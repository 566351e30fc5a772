/*
 * Builds the cross-app call that turns purchase order lines into receipt notices through the scp
 * app's IPurSalOutStockToReceive service. getDynamicObjects drops bills of the PM/OM business
 * type. verifyEnable requires every order org to allow automatic receipt notices.
 * assembleJointParam passes each line that is neither direct-receipt nor acceptance-type to
 * ScpAutoSalOutStockPlugin.buildParam. executeService wraps the gathered data with the target
 * entity and the org's bill status, and callBack shows a message after a successful run.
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
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.sccore.business.MultiDataHandleResultAnalysisUtils;
import kd.scm.scp.business.ScpAutoStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.service.scpsaloutstock.ScpAutoSalOutStockPlugin;

/**
 * 采购订单生成收货通知单
 */
public final class ScpOrderCreateReceiptNoticeForSelfCosmicStdPlugin extends AbstractCustomParamPlugin {

    @Override
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        // Loads the full bills, then keeps only those for which checkIsPmOmBussinessType returns
        // false, so PM/OM bills never reach receipt notice generation.
        List<DynamicObject> queryDynamicObjects = loadDynamicObjects(pkIds);
        return queryDynamicObjects.stream().filter(x -> BussinessTypeUtils.checkIsPmOmBussinessType(x.getDynamicObject("businesstype"))==false).collect(Collectors.toList());
    }

    @Override
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        // 获取是否生成收货通知单时，直接获取参数
        // A set, so bills of the same org give one lookup.
        Collection<Long> unitOrgIds = new HashSet<>(16);
        for (DynamicObject bill : dynamicObjects) {
            unitOrgIds.add(bill.getLong("org.id"));
        }
        // 根据组织获取参数是否生成收货通知单
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptNoticeBill(unitOrgIds);
        // allMatch returns true on an empty map, so the call is enabled if the helper returns no
        // entries. A single org mapped to false disables the whole batch.
        return autoReceiptNoticeBill.values().stream().allMatch(autoReceive -> autoReceive);
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // Remains null, so no call is made, when the receipt version check fails or when every
        // line is skipped.
        ScMultiCosmicStdParamArgs scMultiParamArgs = null;
        // 使用收货生效版本，走新逻辑；否则，不走集成
        if (ScmcUtil.checkReceiptVersion()) {
            // 下推单据参数(key:采购订单id，id:分录id集合)
            Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);
            // 行对应的出库信息
            LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = new LinkedHashMap<>(56);
            // 需要关联出库信息的分录id
            Set<String> salOutEntryIds = new HashSet<>(16);
            // 扩展商品属性
            Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
            Set<String> recOrgIdSet = new HashSet<>(8);
            String orgId = "";
            for (DynamicObject bill : dynamicObjects) {
                // 获取行
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : rows) {
                    // 跳过直接收货的行数据
                    boolean mftdirect = row.getBoolean("mftdirect");
                    // Direct-receipt lines are skipped before the line type is checked, so they
                    // never reach buildParam.
                    if (mftdirect) {
                        continue;
                    }
                    // 非验收行类型，进行收货通知单集成生成
                    boolean lineTypeacceptance = LineTypeUtil.isLineTypeacceptance(row);
                    // Acceptance-type lines are the ones ScpOrderCreateAcceptForCosmicPlugin
                    // collects instead. Here only the remaining lines are passed, with the false
                    // flag that marks the receipt notice path.
                    if (!lineTypeacceptance) {
                        ScpAutoSalOutStockPlugin.buildParam(bill, row, pushOrderData, rowSalOutInfoMap, salOutEntryIds, autoExtEntryPro, false);
                    }
                }
                // 收集采购订单所属组织
                DynamicObject org = bill.getDynamicObject("org");
                if (org != null) {
                    recOrgIdSet.add(org.getString("id"));
                    // The last bill with an org wins, so billstatus is looked up for that org
                    // alone even when the bills span several orgs.
                    orgId = org.getString("id");
                }
            }
            // 根据采购订单所组织获取生成单据状态（暂存或提交）
            Map<String, String> billstatusMap = ParamUtil.getParam("eae607fb000143ac", "recbillstatus", recOrgIdSet);
            // 使用准备的数据进行下推
            if (!CollectionUtils.isEmpty(pushOrderData)) {
                // Built only when pushOrderData holds at least one order; otherwise the method
                // returns null.
                scMultiParamArgs = new ScMultiCosmicStdParamArgs();
                scMultiParamArgs.setCloudId("scm");
                scMultiParamArgs.setAppId("scp");
                scMultiParamArgs.setServiceName("IPurSalOutStockToReceive");
                scMultiParamArgs.setMethodName("salOutStockToReceive");
                scMultiParamArgs.setParamMap(executeService(pushOrderData, rowSalOutInfoMap, salOutEntryIds, orgId, billstatusMap));
            }
        }
        return scMultiParamArgs;
    }

    /**
     * 组装数据，生成收货通知单
     */
    private Map<String, Object> executeService(Map<Long, Collection<Long>> pushOrderData, LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap, Set<String> salOutEntryIds, String orgId, Map<String, String> billstatusMap) {
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        toStockParamMap.put("sourceEntity", "pm_purorderbill");
        toStockParamMap.put("targetEntity", "pm_receiptnotice");
        toStockParamMap.put("pushOrderData", pushOrderData);
        toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
        toStockParamMap.put("salOutEntryIds", salOutEntryIds);
        // needWriteBillNo is sent as a Boolean, whereas the acceptance plugin sends its
        // isAmountCriterion flag as a string.
        toStockParamMap.put("needWriteBillNo", Boolean.TRUE);
        // billstatus is omitted when there is no entry for orgId, including when orgId is still
        // empty.
        if (billstatusMap.containsKey(orgId)) {
            toStockParamMap.put("billstatus", billstatusMap.get(orgId));
        }
        return toStockParamMap;
    }


    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        // The base handling runs first. The success message is added only when the result reports
        // success, and nothing extra is shown on failure.
        super.callBack(scDataHandleResult);
        if (scDataHandleResult.isSuccess()) {
            MultiDataHandleResultAnalysisUtils.showcallBackMessage(scDataHandleResult, "succed");
        }
    }
}
