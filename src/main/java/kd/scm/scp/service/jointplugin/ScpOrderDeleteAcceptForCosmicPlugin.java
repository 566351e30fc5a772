/*
 * Builds a call that deletes purchase acceptance bills for purchase order rows. getProperty
 * selects flattened row fields under aliases, and assembleJointParam reads those aliases directly
 * from each object it receives. When any object has an acceptance line type, entry ids are grouped
 * by order bill id and sent to deletePurAcceptBill. On success, callBack passes the result to a
 * helper that cleans the auto receipt bill numbers.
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

/**
 * @desc 采购订单删除，删除采购验收单接口
 */
public final class ScpOrderDeleteAcceptForCosmicPlugin extends AbstractCustomParamPlugin {

    /**
     * Each entry is a field path followed by the alias it is read back under; org has no alias.
     */
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(16);
        propertys.add("materialentry.linetype.acceptance linetypeacceptance");
        propertys.add("materialentry.autorecbillno autorecbillno");
        propertys.add("materialentry.pobillno pobillno");
        propertys.add("materialentry.pobillid pobillid");
        propertys.add("materialentry.id entryid");
        propertys.add("org");
        return propertys;

    }

    /**
     * The same names as the aliases above, plus org.
     */
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(16);
        groupKey.add("linetypeacceptance");
        groupKey.add("autorecbillno");
        groupKey.add("org");
        groupKey.add("pobillno");
        groupKey.add("pobillid");
        groupKey.add("entryid");
        return groupKey;
    }

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs scMultiParamArgs = null;
        // 查询单据中是否存在验收类行类型
        boolean linetypeacceptance = dynamicObjects.stream().anyMatch(row -> row.getBoolean("linetypeacceptance"));
        if (linetypeacceptance) {
            // 存在启用的调用接口
            scMultiParamArgs = new ScMultiCosmicStdParamArgs();
            // Maps order bill id to the entry ids under it: objects (P1,11), (P1,12) and (P2,21)
            // give {P1:[11,12], P2:[21]}. Objects with a blank order bill id are left out, and
            // once any acceptance row exists, objects of every line type are included.
            Map<String, List<Long>> toAcceptParamMap = new HashMap<String, List<Long>>(8);
            for (DynamicObject bill : dynamicObjects) {
                String pobillid = bill.getString("pobillid");
                if (StringUtils.isNotBlank(pobillid)) {
                    List<Long> saloutEntryId = toAcceptParamMap.get(pobillid);
                    if (saloutEntryId == null) {
                        saloutEntryId = new ArrayList<Long>(8);
                    }
                    saloutEntryId.add(bill.getLong("entryid"));
                    toAcceptParamMap.put(pobillid, saloutEntryId);
                }
            }
            scMultiParamArgs.setCloudId("scmc");
            scMultiParamArgs.setAppId("pm");
            scMultiParamArgs.setServiceName("PmSupColService");
            scMultiParamArgs.setMethodName("deletePurAcceptBill");
            scMultiParamArgs.setParamMap(toAcceptParamMap);
            // The args are serialized to JSON only when info logging is enabled.
            if (logger.isInfoEnabled()) {
                logger.info("ScpOrderDeleteAcceptForCosmicPlugin#scMultiParamArgs:{}",
                                        JSONObject.toJSONString(scMultiParamArgs));
            }
        }
        return scMultiParamArgs;
    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        // The base handling runs first, and the clean-up runs only for a successful result.
        super.callBack(scDataHandleResult);
        if (scDataHandleResult.isSuccess()) {
            MultiDataHandleResultAnalysisUtils.cleanAutoRecBillno(scDataHandleResult, "success");
        }
    }
}
