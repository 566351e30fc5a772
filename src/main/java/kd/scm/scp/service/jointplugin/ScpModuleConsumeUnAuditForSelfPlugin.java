/*
 * Builds the remote call that deletes downstream bills for module-consume bill sub-entries, then
 * clears the links to those bills once the call reports success. The rows arrive flattened to one
 * per sub-entry, carrying the bill id, downstream bill type and downstream bill id.
 * assembleJointParam sends those ids, grouped by type, to the deleteOmBill service. callBack first
 * runs the base handling and then reads the response. On success it reloads every
 * pur_moduleconsume bill linked to a returned id, blanks the downstream fields and saves the
 * bills. Any missing, malformed or failed response raises KDBizException and changes no data.
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.store.SRMStoreDataTraceHelper;

public final class ScpModuleConsumeUnAuditForSelfPlugin extends AbstractCustomParamPlugin {

    private static final Log log = LogFactory.getLog(ScpModuleConsumeUnAuditForSelfPlugin.class.getName());

    /**
     * Returns the base query result unchanged, with no filtering of rows.
     */
    @Override
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        return queryDynamicObjects(pkIds);
    }

    /**
     * The aliases lift the sub-entry fields to top-level column names, so that assembleJointParam
     * can read them with getString("downstreambillid") and getString("downstreambilltype").
     */
    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet<>(1);
        propertys.add("id");
        propertys.add("materialentry.subentryentity.downstreambilltype downstreambilltype");
        propertys.add("materialentry.subentryentity.downstreambillid downstreambillid");
        return propertys;
    }

    /**
     * The group keys are the same aliased names that getProperty produces, so that rows can be
     * grouped by bill id, downstream type and downstream id.
     */
    @Override
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("id");
        groupKey.add("downstreambilltype");
        groupKey.add("downstreambillid");
        return groupKey;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

        // A null or empty input yields null, and no call args are built.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }

        Map<String, Object> map = new HashMap<>(2);

        // Ids are collected into a set per downstream bill type, so duplicates collapse and each
        // id is sent under its own row's type. A row without a type or an id adds nothing.
        for (DynamicObject dynamicObject : dynamicObjects) {
            String downstreambillid = dynamicObject.getString("downstreambillid");
            String downstreambilltype = dynamicObject.getString("downstreambilltype");
            if (!StringUtils.isEmpty(downstreambillid) && !StringUtils.isEmpty(downstreambilltype)) {
                ((Set<Long>) map.computeIfAbsent(downstreambilltype, type -> new HashSet<Long>())).add(Long.parseLong(downstreambillid));
            }
        }

        // Null is returned when no row carried both an id and a type.
        if (CollectionUtils.isEmpty(map)) {
            return null;
        }

        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        scMultiParamArgs.setCloudId("mmc");
        scMultiParamArgs.setAppId("om");
        scMultiParamArgs.setServiceName("OmForSrmService");
        scMultiParamArgs.setMethodName("deleteOmBill");
        // Example: rows with ids "1001", "1001" of type a and "1002" of type b send
        // {a: [1001], b: [1002]}.
        scMultiParamArgs.setParamMap(map);
        scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
        return scMultiParamArgs;
    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        // The base callBack runs before the downstream fields are cleared, so any exception it
        // throws stops the update.
        super.callBack(scDataHandleResult);
        updatePurModuleConsumeDownStreamData(scDataHandleResult);
    }

    /**
     * 清空下游单据数据
     *
     * @param scDataHandleResult
     */
    public void updatePurModuleConsumeDownStreamData(MultiDataHandleResult scDataHandleResult) {
        // A null message raises the generic localized error before any parsing is done.
        Object resultMessage = scDataHandleResult.getMessage();

        if (resultMessage == null) {
            throw new KDBizException(ResManager.loadKDString("很抱歉，功能出错以致无法使用。请稍后再试或联系管理员。",
                    "ScpModuleConsumeUnAuditForSelfPlugin_0", "scm-scp-mservice", new Object[0]));
        }
        Map<String, Object> messageMap = new HashMap<>();
        // The message is parsed as JSON into a map that is expected to hold one result object per
        // key.
        Map messageResultMap = SerializationUtils.fromJsonString(resultMessage.toString(), Map.class);
        messageMap.putAll(messageResultMap);
        if (CollectionUtils.isEmpty(messageMap)) {// 返回为空，表示无法获取则认为删除下游单据失败
            throw new KDBizException(ResManager.loadKDString("很抱歉，功能出错以致无法使用。请稍后再试或联系管理员。",
                    "ScpModuleConsumeUnAuditForSelfPlugin_0", "scm-scp-mservice", new Object[0]));
        }
        // Only the first value, in the map's iteration order, is inspected. It must itself be a
        // map.
        Object value = messageMap.values().iterator().next();
        if (!(value instanceof Map)) {
            throw new KDBizException(ResManager.loadKDString("很抱歉，功能出错以致无法使用。请稍后再试或联系管理员。",
                    "ScpModuleConsumeUnAuditForSelfPlugin_0", "scm-scp-mservice", new Object[0]));
        }
        Map map = (Map) value;
        Object isSuccess = map.get("isSuccess");
        if (isSuccess == null) {
            throw new KDBizException(ResManager.loadKDString("很抱歉，功能出错以致无法使用。请稍后再试或联系管理员。",
                    "ScpModuleConsumeUnAuditForSelfPlugin_0", "scm-scp-mservice", new Object[0]));
        }
        // isSuccess is cast straight to Boolean, so the response must carry a real boolean for
        // this key.
        Boolean successResult = (Boolean) isSuccess;
        // 失败只抛出异常，不做更新
        if (!successResult) {
            // When errorMsg is a map, its non-null values are joined with commas into the
            // exception text. For example, {a: "x", b: null, c: "y"} gives "x,y". If that text is
            // empty, or errorMsg is not a map, the generic error is thrown instead.
            Object errorMap = map.get("errorMsg");
            if (errorMap instanceof Map) {
                Map errorMsg = (Map) errorMap;
                StringJoiner joiner = new StringJoiner(",");
                for (Object errormsg : errorMsg.values()) {
                    if (errormsg != null) {
                        joiner.add(errormsg.toString());
                    }
                }
                if (joiner.length() == 0) {
                    throw new KDBizException(ResManager.loadKDString("很抱歉，功能出错以致无法使用。请稍后再试或联系管理员。",
                            "ScpModuleConsumeUnAuditForSelfPlugin_0", "scm-scp-mservice", new Object[0]));
                } else {
                    throw new KDBizException(joiner.toString());
                }
            }
            throw new KDBizException(ResManager.loadKDString("很抱歉，功能出错以致无法使用。请稍后再试或联系管理员。",
                    "ScpModuleConsumeUnAuditForSelfPlugin_0", "scm-scp-mservice", new Object[0]));
        }
        // A successful result must still list at least one deleted bill id. Otherwise the generic
        // error is thrown.
        Object successBillIds = map.get("successBillIds");
        if (successBillIds == null) {
            throw new KDBizException(ResManager.loadKDString("很抱歉，功能出错以致无法使用。请稍后再试或联系管理员。",
                    "ScpModuleConsumeUnAuditForSelfPlugin_0", "scm-scp-mservice", new Object[0]));
        }
        List<Long> moduleReceiptIdSet = (List) successBillIds;
        if (CollectionUtils.isEmpty(moduleReceiptIdSet)) {
            throw new KDBizException(ResManager.loadKDString("很抱歉，功能出错以致无法使用。请稍后再试或联系管理员。",
                    "ScpModuleConsumeUnAuditForSelfPlugin_0", "scm-scp-mservice", new Object[0]));
        }
        try {
            // The ids are turned into strings to match downstreambillid, which is read as a string
            // when the params are built. For example, [1001, 1002] becomes {"1001", "1002"}.
            Collection<String> moduleReceiptIdStrSet = moduleReceiptIdSet.stream()
                    .map((v) -> v.toString())
                    .collect(Collectors.toSet());
            QFilter qf = new QFilter("materialentry.subentryentity.downstreambillid", "in", moduleReceiptIdStrSet);
            Set<Long> ids = new HashSet<Long>(8);
            // Only bill ids are queried here. A bill matches if any of its sub-entries references
            // one of the returned ids.
            DynamicObjectCollection queryData = QueryServiceHelper.query(
                    "pur_moduleconsume", "id", new QFilter[]{qf});
            for (DynamicObject dy : queryData) {
                ids.add(dy.getLong("id"));
            }
            // The new empty object only supplies the entity type needed to load the full bills.
            DynamicObject moduleConsumeDyn = BusinessDataServiceHelper
                    .newDynamicObject("pur_moduleconsume");
            DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(),
                    moduleConsumeDyn.getDynamicObjectType());
            // If no bill matches, nothing is saved and no error is raised.
            if (loads != null && loads.length > 0) {
                for (DynamicObject dy : loads) {
                    DynamicObjectCollection materialentrys = dy.getDynamicObjectCollection("materialentry");
                    for (DynamicObject materialentry : materialentrys) {
                        DynamicObjectCollection subentryentitys = materialentry
                                .getDynamicObjectCollection("subentryentity");
                        // Every sub-entry of each matched bill is cleared, not only the
                        // sub-entries whose downstream id was in the success list.
                        for (DynamicObject subentryentity : subentryentitys) {
                            subentryentity.set("downstreambilltype", "");
                            subentryentity.set("downstreambillno", " ");
                            subentryentity.set("downstreambillid", " ");
                            subentryentity.set("downstreambillentryid", " ");
                        }
                    }
                }
                SRMStoreDataTraceHelper.saveStoreData(loads);
            }
        } catch (Exception e) {
            // Any failure while querying, loading or saving is logged, then rethrown as the
            // generic localized error.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("很抱歉，功能出错以致无法使用。请稍后再试或联系管理员。",
                    "ScpModuleConsumeUnAuditForSelfPlugin_0", "scm-scp-mservice", new Object[0]));
        }
    }
}
