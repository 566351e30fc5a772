/*
 * Builds the call that asks the scmc cloud's pm app service PmSupColService to delete receipt
 * notices for order rows, grouped by purchase order id. getProperty selects material entry fields
 * under short aliases, which getGroupKeys names again and the other methods read back by alias.
 * verifyEnable gates the call on every organization having the auto receipt notice setting on, and
 * assembleJointParam builds the parameters. After a successful result, callBack clears the
 * autorecbillno values.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.sccore.business.MultiDataHandleResultAnalysisUtils;
import kd.scm.scp.business.ScpAutoStockBillHelper;

public final class ScpOrderDeleteReceiptNoticeForSelfCosmicStdPlugin extends AbstractCustomParamPlugin {

    /**
     * 返回查询字段
     */
    protected Collection<String> getProperty() {
        // Each entry is a field path followed by the alias that getGroupKeys and the
        // getString/getLong reads below use, so renaming an alias here means renaming it in those
        // places too.
        Set<String> propertys = new HashSet<String>(1);
        propertys.add("materialentry.autorecbillno autorecbillno");
        propertys.add("org");
        propertys.add("materialentry.pobillno pobillno");
        propertys.add("materialentry.pobillid pobillid");
        propertys.add("materialentry.id entryid");
        return propertys;
    }

    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<String>(1);
        groupKey.add("autorecbillno");
        groupKey.add("org");
        groupKey.add("pobillno");
        groupKey.add("pobillid");
        groupKey.add("entryid");
        return groupKey;
    }

    /**
     * 校验开启自助送货到货单
     */
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        // A set, so several rows of one organization lead to a single lookup key.
        Collection<Long> unitOrgIds = new HashSet<Long>(16);
        for (DynamicObject bill : dynamicObjects) {
            unitOrgIds.add(bill.getLong("org"));
        }
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptNoticeBill(unitOrgIds);
        // True only when every returned flag is true; a stream over an empty map also yields true,
        // so the result for no organizations rests on what the helper returns.
        return autoReceiptNoticeBill.values().stream().allMatch(row -> row);
    }

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        // Maps each order id to the entry ids of its rows; rows ("100", 1), ("100", 2) and ("200",
        // 3) end as {"100": [1, 2], "200": [3]}.
        Map<String, List<Long>> toReceiptNoticeParamMap = new HashMap<>(8);
        for (DynamicObject bill : dynamicObjects) {
            String pobillid = bill.getString("pobillid");//订单id
            // Rows without an order id are left out of the call entirely.
            if (StringUtils.isNotBlank(pobillid)) {
                List<Long> saloutEntryId = toReceiptNoticeParamMap.get(pobillid);
                if (saloutEntryId == null) {
                    saloutEntryId = new ArrayList<>(8);

                }
                saloutEntryId.add(bill.getLong("entryid"));
                toReceiptNoticeParamMap.put(pobillid, saloutEntryId);
            }
        }

        scMultiParamArgs.setCloudId("scmc");
        scMultiParamArgs.setAppId("pm");
        scMultiParamArgs.setServiceName("PmSupColService");
        scMultiParamArgs.setMethodName("deleteReceiptNotice");
        scMultiParamArgs.setParamMap(toReceiptNoticeParamMap);
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderDeleteReceiptNoticeForSelfCosmicStdPlugin#scMultiParamArgs:{}", JSONObject.toJSONString(scMultiParamArgs));
        }
        return scMultiParamArgs;
    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        super.callBack(scDataHandleResult);
        // The autorecbillno cleanup runs only on success, so this method leaves them untouched
        // after a failed deletion.
        if (scDataHandleResult.isSuccess()) {
            MultiDataHandleResultAnalysisUtils.cleanAutoRecBillno(scDataHandleResult, "success");
        }
    }
}
