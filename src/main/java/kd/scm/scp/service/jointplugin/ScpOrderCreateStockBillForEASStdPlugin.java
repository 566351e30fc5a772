/*
 * Builds the request that asks an external system, reached through the ISC link, to create receipt
 * notices from the loaded documents, whose material rows link to purchase order rows. verifyEnable
 * gates the run on every organization's auto-receipt switch, and getDynamicObjects loads the
 * documents by key. The one-argument assembleJointParam collects the linked order bill and entry
 * ids and looks up a conversion rule for them. Only when a rule is found does it hand off to the
 * overload, which fills the args in place with per-row data grouped by source document and with
 * the target facade. callBack parses the reply and passes it to a helper that updates receipt bill
 * numbers.
 */
package kd.scm.scp.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.service.botp.BotpService;
import kd.scm.common.service.botp.entity.BotpRule;
import kd.scm.common.service.botp.impl.EasBotpServiceImpl;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.scp.business.ScpAutoStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.service.scpsaloutstock.ScpAutoSalOutStockPlugin;

/**
 * @desc 同步EAS生成收料通知单
 */
public final class ScpOrderCreateStockBillForEASStdPlugin extends AbstractCustomParamPlugin {

    /**
     * Returns true only when the helper reports true for every organization of the given
     * documents; duplicate org ids collapse in the set, and an empty result map also yields true
     * because allMatch on an empty stream is true. For example, flags {1:true, 2:false} give
     * false.
     */
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        Collection<Long> unitOrgIds = new HashSet<>(16);
        for (DynamicObject bill : dynamicObjects) {
            unitOrgIds.add(bill.getLong("org.id"));
        }
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
        return autoReceiptNoticeBill.values().stream().allMatch(row -> row);
    }

    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        return super.loadDynamicObjects(pkIds);
    }

    /**
     * Always returns a non-null args object, which stays unfilled when no conversion rule is
     * found. This first loop only gathers ids for the rule lookup; rows missing either the order
     * bill id or the order entry id are left out here and again in the overload.
     */
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
        String botpNumber = null;
        Map<String, String> org_IdMap = new HashMap<String, String>(16);
        Set<String> recOrgIdSet = new HashSet<>(8);
        Set<String> entryIdSet = new HashSet<String>(dynamicObjects.size());
        Set<String> billIdSet = new HashSet<String>(dynamicObjects.size());
        Map<String, String> billMap = new HashMap<String, String>(8);
        Map<String, Object> dataMap = new HashMap<String, Object>(8);
        // The extension field mapping is shared by header and rows; its values are later sent as
        // extFieldSet on every row.
        Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
        for (DynamicObject bill : dynamicObjects) {
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                recOrgIdSet.add(org.getString("id"));
                org_IdMap.put(org.getString("number"), org.getString("id"));
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                String poBillId = row.getString("pobillid");
                String poEntryId = row.getString("poentryid");
                // Rows lacking either link id take no part in the rule lookup.
                if (poBillId.isEmpty() || poEntryId.isEmpty()) {
                    continue;
                }
                entryIdSet.add(poEntryId);
                billIdSet.add(poBillId);
            }
        }
        Map<String, Object> customParam = new HashMap<>(3);
        customParam.put("srctype", "order");
        customParam.put("targetBillType", "receive");
        BotpService botpService = new EasBotpServiceImpl();
        customParam.put("billId", billIdSet);
        customParam.put("entryId", entryIdSet);
        customParam.put("isclinknumber", getScDataChannelInfo().getIscLinkNumber());
        // The rule lookup is scoped to the collected order bill and entry ids and to the channel's
        // ISC link number.
        List<BotpRule> ruleList = botpService.getRuleList("order", "receive", customParam);
        if (ruleList != null && !ruleList.isEmpty()) {
            // 转换规则一对多情况，目前只取第一条
            botpNumber = ruleList.get(0).getId();
        }
        // Without a rule id nothing is assembled, so the caller receives the empty args created
        // above.
        if (botpNumber != null && !botpNumber.isEmpty()) {
            assembleJointParam(dynamicObjects, multiCosmicIscParamArgs, org_IdMap, recOrgIdSet, billMap, dataMap,
                                    autoExtEntryPro, botpNumber);

        }
        return multiCosmicIscParamArgs;

    }

    /**
     * @desc 组装参数
     * @param dynamicObjects
     * @param multiCosmicIscParamArgs
     * @param org_IdMap
     * @param recOrgIdSet
     * @param billMap
     * @param dataMap
     * @param autoExtEntryPro
     * @param botpNumber
     */
    public void assembleJointParam(List<DynamicObject> dynamicObjects,
                                    ScMultiCosmicIscParamArgs multiCosmicIscParamArgs, Map<String, String> org_IdMap,
                                    Set<String> recOrgIdSet, Map<String, String> billMap, Map<String, Object> dataMap,
                                    Map<String, String> autoExtEntryPro, String botpNumber) {
        // Fills multiCosmicIscParamArgs in place. dataMap ends up keyed by each row's own id, so
        // if a row id is seen twice only its last map is kept. org_IdMap and recOrgIdSet may
        // already hold the caller's values and are only added to here.
        for (DynamicObject bill : dynamicObjects) {
            billMap.clear();
            String billNo = bill.getString("billno");
            String billIdStr = bill.getString("id");
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                recOrgIdSet.add(org.getString("id"));
                org_IdMap.put(org.getString("number"), org.getString("id"));
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                // One map per row carries quantity, lots, dates, unit, warehouse and trace
                // numbers, plus the source document and order links.
                Map<String, Object> billInfoMap = new HashMap<String, Object>(16);
                String entryId = row.getString("id");
                String poBillId = row.getString("pobillid");
                String poEntryId = row.getString("poentryid");
                if (poBillId.isEmpty() || poEntryId.isEmpty()) {
                    continue;
                }
                billInfoMap.put("lot", row.getString("lot"));
                billInfoMap.put("suplot", row.getString("suplot"));
                // 收料通知单行ID，为了传递给eas执行借口好找通知单分录
                billInfoMap.put("srcEntryId", entryId);
                billInfoMap.put("qty", row.getBigDecimal("qty"));
                billInfoMap.put("billid", poBillId);
                billInfoMap.put("entryId", poEntryId);
                billInfoMap.put("srcBillNo", billNo);
                billInfoMap.put("srcBillId", billIdStr);
                // 生产日期
                billInfoMap.put("proddate", row.getDate("proddate"));
                // The production date is also sent under mfg, and the due date below is likewise
                // repeated as exp.
                billInfoMap.put("mfg", row.getDate("proddate"));
                // 保质期
                billInfoMap.put("duedate", row.getDate("duedate"));
                billInfoMap.put("exp", row.getDate("duedate"));
                // 单位与基本单位
                billInfoMap.put("unit", row.getDynamicObject("unit") == null ? ""
                        : row.getDynamicObject("unit").getString("number"));
                // Missing unit, basic unit, warehouse or trace objects are sent as empty strings
                // rather than null, and location is always empty.
                billInfoMap.put("basicUnit", row.getDynamicObject("basicunit") == null ? ""
                        : row.getDynamicObject("basicunit").getString("number"));
                billInfoMap.put("warehouse", row.getDynamicObject("warehouse") == null ? ""
                        : row.getDynamicObject("warehouse").getString("number"));
                billInfoMap.put("location", "");
                billInfoMap.put("trace", row.getDynamicObject("trace") == null ? ""
                        : row.getDynamicObject("trace").getString("number"));
                billInfoMap.put("supplierlot", row.getString("suplot"));
                // billMap is emptied for each bill, so each bill's rows get its own header extension
                // values.
                if (billMap.isEmpty()) {
                    // 主表的自定义字段只装配一次
                    billMap.putAll(ScpAutoSalOutStockPlugin.assembleAutoExtStockBill(bill, autoExtEntryPro));
                    billInfoMap.putAll(billMap);
                } else {
                    billInfoMap.putAll(billMap);
                }
                // 分录的自定义字段
                billInfoMap.putAll(ScpAutoSalOutStockPlugin.assembleAutoExtStockBill(row, autoExtEntryPro));
                billInfoMap.put("extFieldSet", autoExtEntryPro.values());
                // Keyed by the row's own id, which also travels as srcEntryId.
                dataMap.put(entryId, billInfoMap);
            }
        }
        // Regroups the row maps by source document id. For rows r1 and r2 of document 100 and row
        // r3 of document 200, the result is {"100":[r1,r2], "200":[r3]}. The control keys added
        // below sit in the same map next to the document ids.
        Map<String, Object> groupedData = new HashMap<>();
        dataMap.forEach((key, val) -> {
            Map<String, Object> data = (Map<String, Object>) val;
            String srcBillId = String.valueOf(data.get("srcBillId"));
            List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(srcBillId);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(data);
            groupedData.put(srcBillId, list);
        });
        // Looks up the recbillstatus parameter for each collected organization id.
        Map<String, String> paramMap = ParamUtil.getParam("eae607fb000143ac", "recbillstatus",
                                recOrgIdSet);
        // Turns org number → org id into org number → status: {"01":"123"} with paramMap
        // {"123":"A"} becomes {"01":"A"}, and an org with no entry maps to null.
        org_IdMap.replaceAll((k, v) -> paramMap.get(v));
        groupedData.put("billstatus1", org_IdMap);
        // The value looked up without organization ids is sent as well.
        groupedData.put("billstatus", ParamUtil.getParam("eae607fb000143ac", "recbillstatus"));
        groupedData.put("botpNumber", botpNumber);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("tobilltype", "receive");
        param.put("billtype", "pur_outstock");
        param.put("data", groupedData);
        param.put("action", "receive");
        // 消息码
        param.put("code", "200");
        // 装入用户信息
        ApiUtil.putUserNUmberData(param, "scp_saloutstock",
                                dynamicObjects.toArray(new DynamicObject[0]));
        // Routes the call through the ISC application and the channel's link and data source, and
        // sets the facade method as the target service; the whole request then goes in under the
        // custom key data.
        multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
        multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
        multiCosmicIscParamArgs.setIscLinkNumber(getScDataChannelInfo().getIscLinkNumber());
        multiCosmicIscParamArgs.setIscSourceNumber(getScDataChannelInfo().getIscDataSourceNumber());
        String facdeService = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:doIerp2Receive";
        MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(multiCosmicIscParamArgs, getScDataChannelInfo(),
                                facdeService);
        multiCosmicIscParamArgs.putCustomMap("data", param);
    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        // A null message is ignored. Otherwise the message is first read as JSON whose value is
        // itself JSON text, and that text is parsed again into a map; a non-empty map is passed on
        // to update the receipt bill numbers. Any failure, including a cast error when the outer
        // value is not a string, is logged and not rethrown.
        String messageJsonString = scDataHandleResult.getMessage();
        if (messageJsonString != null) {
            Map<String, Object> messageMap = new HashMap<>();
            try {
                String messageString = (String) SerializationUtils.fromJsonString(messageJsonString, Object.class);
                messageMap.putAll(JacksonJsonUtil.fromJson(messageString, Map.class));
                if (!messageMap.isEmpty()) {
                    ScpAutoStockBillHelper.updateSalOutStockReceiptBillNO(messageMap);
                }
            } catch (Throwable throwable) {
                logger.error(ExceptionUtil.getStackTrace(throwable));
            }
        }

    }
}
