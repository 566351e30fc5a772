/*
 * Turns replenishment requests into purchase orders and undoes that link. The first method pushes
 * the selected pur_replenishreq rows to pm_purorderbill through the BOTP conversion service and
 * saves the generated orders. It then replaces the requests' attachments with those of the
 * scp_replenishreq records that share the same ids. The second method finds each request's
 * downstream pm_purorderbill orders through the BOTP tracker, deletes those still in status A and
 * resets the matching requests' order fields. Both read paramMap and return a map whose succed
 * entry is TRUE; the first reports failure by KDBizException, while the second reports a failed
 * delete under a message entry.
 */
package kd.scm.scp.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * 补货需求相关操作
 */
public final class ScpReplenishReqService {


    /**
     * 补货需求下推生成邻采订单
     */
    public Map<String, Object> replenishReqToPmOrder(Map<String, Object> paramMap) {
        // The map is returned only after a successful save, so succed is TRUE in every returned
        // result and every failure leaves by exception instead.
        final Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        // The push uses only selectedRowList, while idList is used only by the attachment steps
        // after the save.
        List<ListSelectedRow> selectedRowList = (List<ListSelectedRow>) paramMap.get("selectedRowList");
        List<Long> idList = (List<Long>) paramMap.get("idList");
        final PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pur_replenishreq");
        pushArgs.setTargetEntityNumber("pm_purorderbill");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRowList);
        final ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        final MainEntityType mainType = EntityMetadataCache.getDataEntityType("pm_purorderbill");
        // This provider loads referenced data through BusinessDataServiceHelper.loadRefence and is
        // handed both to loadTargetDataObjects and to release.
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
            }
        };
        if (result.isSuccess()) {
            // 装载目标单据数据
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            OperationResult opResult = SaveServiceHelper.saveOperate("pm_purorderbill", targetData.toArray(new DynamicObject[0]), operateOption);
            // A save that reports success but returns no primary keys falls to the exception
            // branch. release on the conversion result is reached only after at least one order
            // was saved.
            if (opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
                result.release(refDataProvider, mainType);
                // The requests' attachments in attachmentpanel are deleted first. Then each id's
                // attachments are copied from the scp_replenishreq record with the same id, so the
                // panel ends up holding only the copied set.
                AttachmentUtil.deleteAttachements("pur_replenishreq", idList, "attachmentpanel");
                for (Long SrcId : idList) {
                    AttachmentUtil.copyAttachment("scp_replenishreq", SrcId, "attachmentpanel", "pur_replenishreq", SrcId, "attachmentpanel");
                }
                return resultMap;
            } else {
                // The text starts with the overall save message and then appends every error or
                // validation message, each followed by CRLF.
                StringBuilder validMessage = new StringBuilder(opResult.getMessage()).append("\r\n");
                opResult.getAllErrorOrValidateInfo().forEach(info -> validMessage.append(info.getMessage()).append("\r\n"));
                throw new KDBizException(validMessage.toString());
            }
        } else {
            // A failed push aborts before anything is loaded, saved or released.
            throw new KDBizException(result.getMessage());
        }
    }

    /**
     * 补货需求删除邻采订单
     */
    public Map<String, Object> replenishReqDeletePmOrder(Map<String, Object> paramMap) {
        // succed is set up front and never changed; a failed delete only adds message, so a caller
        // detects failure by that key.
        final Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("succed", Boolean.TRUE);
        Collection<Long> idList = (List<Long>) paramMap.get("idList");
        // Loads the requests with orderstatus and the entry ordernum, which are the fields reset
        // later; ids that match no request are simply absent from the array.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pur_replenishreq", "orderstatus,entryentity.ordernum", new QFilter[]{new QFilter("id", "in", idList)});
        //获取补货需求单的下游单据
        Map<String, HashSet<Long>> pur_replenishreq = BFTrackerServiceHelper.findTargetBills("pur_replenishreq", idList.toArray(new Long[0]));
        //获取补货需求单的下游邻采无源单据
        HashSet<Long> orderIds = pur_replenishreq.get("pm_purorderbill");
        //补货需求单没有下游，或者有下游但是没有下游【邻采无源】，则不处理
        if (null != orderIds && orderIds.size() > 0) {
            Map<String, String> reqId_billstatus = new HashMap(1024);//补货需求单id:单据状态 MAP
            Map<String, Long> reqId_orderId = new HashMap(1024);//补货需求单:邻采无源单据ID MAP
            QFilter qFilter = new QFilter("id", "in", orderIds);
            //查询下游邻采无源单据
            DynamicObjectCollection pmorders = QueryServiceHelper.query("pm_purorderbill", "id,billstatus,billentry.srcbillid srcbillid", qFilter.toArray());
            // The query yields one row per order entry, so an order with several entries writes
            // the same key more than once. If a request is reached by two orders, the later row
            // wins in both maps, and the two maps stay in step because both are filled from the
            // same row.
            for (DynamicObject order : pmorders) {
                //补货需求单ID:邻采无源单据状态
                reqId_billstatus.put(order.getString("srcbillid"), order.getString("billstatus"));
                //补货需求单ID:邻采无源单据ID
                reqId_orderId.put(order.getString("srcbillid"), order.getLong("id"));
            }
            //存放需删除的下游邻采无源单据ID
            Collection<Long> pmOrderIDSet = new HashSet<>(1024);
            //存放删除成功后需重置的补货需求单
            List<DynamicObject> resetBills = new ArrayList<>(dynamicObjects.length);
            // For example, with requests 1 and 2, order 10 from request 1 in status A and order 11
            // from request 2 in status B, request 1 is queued for reset and order 10 for deletion,
            // while request 2 is skipped.
            for (DynamicObject billEntity : dynamicObjects) {
                //根据补货需求单ID 获取下游邻采无源 单据状态
                String billstatus = reqId_billstatus.get(billEntity.getString("id"));
                //下游邻采无源单据状态为 A，或者补货需求单的下游没有邻采无源单据
                if (null == billstatus || billstatus.equals("A")) {
                    resetBills.add(billEntity);
                    // A request without a downstream order adds no id. pmOrderIDSet is a set, so
                    // an order id reached from several requests is deleted once.
                    if (null != billstatus) {
                        pmOrderIDSet.add(reqId_orderId.get(billEntity.getString("id")));
                    }
                }
            }
            // When no order is in status A, the set is empty and nothing is deleted or reset, not
            // even requests that had no order.
            if (pmOrderIDSet.size() > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
                option.setVariableValue("ishasright", String.valueOf(true));
                OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pm_purorderbill", pmOrderIDSet.toArray(), option);
                // On a failed delete no request is reset. The joined error details go to message,
                // or the localized fallback text when the details are empty.
                if (!deleteResult.isSuccess()) {
                    String msg = ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo());
                    if (StringUtils.isEmpty(msg)) {
                        msg = ResManager.loadKDString("下游订单删除失败，请联系采购员。", "ScpReplenishreqUnauditPlugin_1", "scm-scp-opplugin");
                    }
                    resultMap.put("message", msg);
                } else {
                    // On success only the requests whose order was in the delete set, or that had
                    // none, are reset; a request whose order stays keeps its order fields.
                    for (DynamicObject bill : resetBills) {
                        bill.set("orderstatus", "A");  // 订单状态
                        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");    // 录入分录
                        for (DynamicObject entry : entrys) {
                            entry.set("ordernum", null);  // 订单单据编号
                        }
                    }
                    // The changed requests are handed to SRMStoreDataTraceHelper.updateStoreData;
                    // nothing else in this method writes them.
                    SRMStoreDataTraceHelper.updateStoreData(resetBills.toArray(new DynamicObject[0]));
                }
            }
        }
        return resultMap;
    }


}
