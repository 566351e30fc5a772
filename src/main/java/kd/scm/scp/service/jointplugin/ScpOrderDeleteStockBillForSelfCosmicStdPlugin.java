/*
 * Builds the call that asks the scmc cloud's im app service InvDeleteBySrmCancelService to delete
 * inventory bills made from order entries when an order is deleted. getDynamicObjects drops rows
 * whose business type isPmOmBussinessType accepts, leaving them to the plugins that keep exactly
 * that type. verifyEnable turns the plugin on only when not every organization has the auto
 * receipt notice setting, which is the reverse of the receipt notice delete plugin's check.
 * assembleJointParam builds the call only if no row needs acceptance, and callBack clears
 * autorecbillno after success.
 */
package kd.scm.scp.service.jointplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.sccore.business.MultiDataHandleResultAnalysisUtils;
import kd.scm.scp.business.ScpAutoStockBillHelper;

/**
 * @Desscription 订单删除 推单删除自助出库单 标准 插件
 **/
public final class ScpOrderDeleteStockBillForSelfCosmicStdPlugin extends AbstractCustomParamPlugin {

    /**
     * 返回查询字段
     */
    protected Collection<String> getProperty() {
        // Same aliases as the goods purchasing plugin plus businesstype, the business type number
        // that getDynamicObjects tests as a string.
        Set<String> propertys = new HashSet<String>(16);
        propertys.add("materialentry.linetype.acceptance linetypeacceptance");
        propertys.add("materialentry.autorecbillno autorecbillno");
        propertys.add("materialentry.pobillno pobillno");
        propertys.add("materialentry.pobillid pobillid");
        propertys.add("materialentry.id entryid");
        propertys.add("businesstype.number businesstype");
        propertys.add("org");
        return propertys;
    }

    /**
     * 分组条件字段
     */
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<String>(16);
        groupKey.add("linetypeacceptance");
        groupKey.add("autorecbillno");
        groupKey.add("org");
        groupKey.add("pobillno");
        groupKey.add("pobillid");
        groupKey.add("entryid");
        groupKey.add("businesstype");
        return groupKey;
    }

    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {

        final List<DynamicObject> queryDynamicObjects = queryDynamicObjects(pkIds);
        // Negated test: rows of the PmOm business type are excluded here.
        return queryDynamicObjects.stream().filter(dy -> !BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype"))).collect(Collectors.toList());
    }

    /**
     * 未全部开启自助送货到货单时才启用
     */
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        // No rows means nothing to delete, so the plugin stays off.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return false;
        }
        Collection<Long> unitOrgIds = new HashSet<Long>(16);
        for (DynamicObject bill : dynamicObjects) {
            unitOrgIds.add(bill.getLong("org"));
        }
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptNoticeBill(unitOrgIds);
        // Negated allMatch: true when at least one organization's flag is false, so for the same
        // flags this and the receipt notice delete plugin are never both enabled; an empty map
        // makes allMatch true and this false.
        return !autoReceiptNoticeBill.values().stream().allMatch(row -> row);
    }

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        // Stays null when any row needs acceptance, and that null is what gets logged and
        // returned.
        ScMultiCosmicStdParamArgs scMultiParamArgs = null;
        // A single row with acceptance set is enough to skip the deletion for every row.
        boolean linetypeacceptance = dynamicObjects.stream().anyMatch(row -> row.getBoolean("linetypeacceptance"));
        if (!linetypeacceptance) {
            // The two lists are filled together, so index i of each describes the same row, and
            // repeats are kept: entries 11 and 12 of order PO1 give ["PO1", "PO1"] and ["11",
            // "12"].
            List<String> srcBillNumbers = new ArrayList<>(8);
            List<String> srcsysbillentryids = new ArrayList<>(8);
            for (DynamicObject bill : dynamicObjects) {
                srcBillNumbers.add(bill.getString("pobillno"));
                // Entry ids are sent as strings formatted from the long value.
                srcsysbillentryids.add(String.valueOf(bill.getLong("entryid")));
            }
            scMultiParamArgs = new ScMultiCosmicStdParamArgs();
            Map<String, Object> toStockParamMap = new HashMap<>(2);
            scMultiParamArgs.setCloudId("scmc");
            scMultiParamArgs.setAppId("im");
            scMultiParamArgs.setServiceName("InvDeleteBySrmCancelService");
            scMultiParamArgs.setMethodName("deleteSrmDownInvBill");
            toStockParamMap.put("srcbillnumbers", srcBillNumbers);
            toStockParamMap.put("srcsysbillentryids", srcsysbillentryids);
            scMultiParamArgs.setParamMap(toStockParamMap);
        }
        // Logs the JSON form of the args, which is the text null when the acceptance check skipped
        // the call.
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderDeleteStockBillForSelfCosmicStdPlugin#scMultiParamArgs:{}", JSONObject.toJSONString(scMultiParamArgs));
        }
        return scMultiParamArgs;
    }

    /**
     * @param scDataHandleResult 数据处理结果
     */
    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        super.callBack(scDataHandleResult);
        // Cleanup runs only for a successful result.
        if (scDataHandleResult.isSuccess()) {
            MultiDataHandleResultAnalysisUtils.cleanAutoRecBillno(scDataHandleResult, "success");
        }
    }
}
