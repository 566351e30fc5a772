/*
 * Builds the call that asks the scm cloud's scp app service IPurSalOutStockToReceive, method
 * salOutStockDeleteReceive, to delete receipts for loaded objects whose business type passes
 * BussinessTypeUtils.checkIsMalPurchasingBussinessType. getDynamicObjects loads and filters the
 * objects, and verifyEnable requires every organization to have the auto receipt bill setting on.
 * assembleJointParam sends the header ids together with a flag that marks this goods purchasing
 * case. callBack adds nothing to the base handling.
 */
package kd.scm.scp.service.jointplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.scp.business.ScpAutoStockBillHelper;

public class ScpOrderDeleteStockBillForGoodsPurchasingPlugin extends AbstractCustomParamPlugin {

    /**
     * 返回查询字段
     */
    protected Collection<String> getProperty() {
        // Each entry is a field path with the alias that getGroupKeys names again; entryid comes
        // from the material entry's own id.
        Set<String> propertys = new HashSet<String>(16);
        propertys.add("materialentry.linetype.acceptance linetypeacceptance");
        propertys.add("materialentry.autorecbillno autorecbillno");
        propertys.add("materialentry.pobillno pobillno");
        propertys.add("materialentry.pobillid pobillid");
        propertys.add("materialentry.id entryid");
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
        return groupKey;
    }

    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        final List<DynamicObject> queryDynamicObjects = loadDynamicObjects(pkIds);
        // Uses loadDynamicObjects rather than queryDynamicObjects and reads businesstype as a
        // referenced object; only objects for which checkIsMalPurchasingBussinessType returns true
        // are kept.
        return queryDynamicObjects.stream().filter(dy -> BussinessTypeUtils.checkIsMalPurchasingBussinessType(dy.getDynamicObject("businesstype"))).collect(Collectors.toList());
    }

    /**
     * 校验开启自助采购出库单
     */
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        // 确认是否启用自助采购出库单
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            // With nothing left after the business type filter, the plugin reports itself
            // disabled.
            return false;
        }
        Set<Long> unitOrgIds = new HashSet<Long>(16);
        for (DynamicObject bill : dynamicObjects) {
            // Reads the organization id through the org.id path of the loaded object.
            unitOrgIds.add(bill.getLong("org.id"));
        }
        Map<Long, Boolean> autoReceiptBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
        // Enabled only when every organization's flag is true; one organization without the
        // setting disables the whole call.
        return autoReceiptBill.values().stream().allMatch(row -> row);
    }

    /**
     * 汇总业务对象参数
     */
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // Null here stands for no call to build.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        //组装数据
        Set<Long> saloutIdSet = new HashSet<Long>(16);
        // Collects the header id of each object; the set drops repeats, so two objects with the
        // same id send it once.
        for (DynamicObject bill : dynamicObjects) {
            saloutIdSet.add(bill.getLong("id"));
        }
        // 组装参数
        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        scMultiParamArgs.setCloudId("scm");
        scMultiParamArgs.setAppId("scp");
        scMultiParamArgs.setServiceName("IPurSalOutStockToReceive");
        scMultiParamArgs.setMethodName("salOutStockDeleteReceive");
        toStockParamMap.put("saloutIdSet", saloutIdSet);
        // Alongside the ids, the flag tells the receiving service that the deletion comes from the
        // goods purchasing case.
        toStockParamMap.put("isDeleteReceiptForGoodsPurchasing", true);
        scMultiParamArgs.setParamMap(toStockParamMap);
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderDeleteStockBillForGoodsPurchasingPlugin#scMultiParamArgs:{}", JSONObject.toJSONString(scMultiParamArgs));
        }
        return scMultiParamArgs;
    }

    /**
     * @param scDataHandleResult 数据处理结果
     */
    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        // Only the base handling runs; unlike the self-service delete plugins, no autorecbillno
        // cleanup follows a success.
        super.callBack(scDataHandleResult);
    }
}
