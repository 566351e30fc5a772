/*
 * Pushes shipment-bill entries into target stock bills through a conversion rule, writes the
 * generated bill numbers back onto the shipment entries, and undoes that link when receipts are
 * deleted. Each public entry point reads a loosely typed parameter map and returns a map with
 * "succed", "message" and, after a push, "data" holding the new target bill ids. The push path
 * runs in order: choose a rule, call ScmcUtil.pushStockBill, optionally generate serial numbers,
 * query the new bill numbers keyed by source entry id, set autorecbillno, save, then run the
 * attrpush operation. The goods-purchasing push and delete run separate, shorter variants.
 */
package kd.scm.scp.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.PurSysParamUtils;
import kd.scm.common.util.ScmcUtil;
import kd.scm.scp.common.enums.BillStatus;
import kd.scm.scp.mservice.IPurSalOutStockToReceive;

/**
 * Stateless apart from constants and the logger, so one instance can serve concurrent calls; all
 * working data lives in the parameter and result maps of each call.
 */
public final class PurSalOutStockToReceive implements IPurSalOutStockToReceive {
	private static final Log log = LogFactory.getLog(PurSalOutStockToReceive.class.getName());
	/**
	 * Target entity numbers that enable serial-number generation and that the standard delete path
	 * removes.
	 */
	private static final String IM_PURRECEIVEBILL = "im_purreceivebill";
	private static final String IM_PURINBILL = "im_purinbill";
    
    @Override
    public Map<String, Object> salOutStockToReceive(Map<String, Object> paramMap) {
    	// Only a Boolean TRUE value routes to the goods-purchasing variant; a String "true" or a
    	// missing key falls through to the standard push.
    	Object isGoodsPurchasing = paramMap.get("isAutoReceiveForGoodsPurchasing");// 是否为易耗品采购自动收货
    	if(Boolean.TRUE.equals(isGoodsPurchasing)){
			return salOutStockToReceiveForGoodsPurchasing(paramMap);
		}
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        
        // Both entity numbers are required, since toString on a missing key throws a
        // NullPointerException before any work is done.
        String sourceEntity =paramMap.get("sourceEntity").toString();
        String targetEntity = paramMap.get("targetEntity").toString();
        // An optional rule number; when present it is passed on as ruleId and selects that exact
        // conversion rule.
        Object botpNumberObj = paramMap.get("botpNumber");
        String botpNumber = null;
        if(botpNumberObj != null) {
        	botpNumber = botpNumberObj.toString();
        }

        // These are unchecked casts, so the caller must store exactly these runtime types or a
        // ClassCastException surfaces later where the values are used.
        Map<Long, Collection<Long>> pushOrderData = (Map<Long, Collection<Long>>) paramMap.get("pushOrderData");
        Set<String> salOutEntryIds = (Set<String>) paramMap.get("salOutEntryIds");
        Map<String, String> salOutInfoMap = (Map<String, String>)paramMap.get("salOutInfoMap");
        LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = (LinkedHashMap<String, List<Map<String, String>>>) paramMap
                .get("rowSalOutInfoMap");
        // 是否写回单据编号
        Boolean needWriteBillNo = (Boolean) paramMap.getOrDefault("needWriteBillNo", Boolean.TRUE);
        // 单据状态
        String billStatus = (String) paramMap.getOrDefault("billstatus", BillStatusEnum.SAVE.getVal());
        
        return pushStockBill(resultMap, sourceEntity, targetEntity, pushOrderData, salOutEntryIds, salOutInfoMap,
                rowSalOutInfoMap, needWriteBillNo, botpNumber, billStatus);

    }
    
    /**
     * 易耗品采购下推收货单
     * @param paramMap
     * @return
     */
    private Map<String, Object> salOutStockToReceiveForGoodsPurchasing(Map<String, Object> paramMap) {
    	// Starts as a success with no "data"; the push result, when one runs, overwrites these
    	// keys through putAll.
    	Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        String sourceEntity =paramMap.get("sourceEntity").toString();
        String targetEntity = paramMap.get("targetEntity").toString();
        Map<Long, Collection<Long>> pobillId2PoentryIds = (Map<Long, Collection<Long>>) paramMap.get("pushOrderData");// 采购订单数据
        Set<String> salOutEntryIds = (Set<String>) paramMap.get("salOutEntryIds");
        LinkedHashMap<String, List<Map<String, String>>> poentryId2SalOutInfoMaps = (LinkedHashMap<String, List<Map<String, String>>>) paramMap
                .get("rowSalOutInfoMap");// 订单分录-发货单关联信息
        Boolean needWriteBillNo = (Boolean) paramMap.getOrDefault("needWriteBillNo", Boolean.TRUE);// 是否写回单据编号
        String billStatus = (String) paramMap.getOrDefault("billstatus", BillStatusEnum.SAVE.getVal());// 单据状态
        
        // Unlike pushStockBill below, no rule list is checked here: an element carrying only the
        // two entity numbers is passed, together with the trailing true flag.
        ConvertRuleElement convertRuleElementParam = new ConvertRuleElement();
        convertRuleElementParam.setSourceEntityNumber(sourceEntity);
        convertRuleElementParam.setTargetEntityNumber(targetEntity);
        // With no row mapping nothing is pushed, "succed" stays TRUE and "data" stays absent.
        if(poentryId2SalOutInfoMaps != null && !poentryId2SalOutInfoMaps.isEmpty()) {
            // 下推收货单
            resultMap.putAll(ScmcUtil.pushStockBill(convertRuleElementParam, pobillId2PoentryIds, poentryId2SalOutInfoMaps, billStatus, true));
        }
        Boolean success = (Boolean)resultMap.get("succed");
        // Write-back runs only when the caller asks for it and the push reported success.
        if (needWriteBillNo && success) {
            Set<Long> successIds = (Set<Long>)resultMap.get("data");
            Map<String, String> saloutEntryId2ReceiveNumber = new HashMap<>(16);
            // 查询出收货单明细中的发货单分录ID和收货单号
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("", targetEntity, "billno,materialentry.saloutentryid saloutentryid", new QFilter[]{new QFilter("id", "in", successIds)}, "id")) {
                while(dataSet.hasNext()){
                    Row row = dataSet.next();
                    saloutEntryId2ReceiveNumber.put(row.getString("saloutentryid"), row.getString("billno"));
                }
            }
            if (!saloutEntryId2ReceiveNumber.isEmpty()) {
                // The message carries the map's toString, for example "{e1=R001, e2=R001}".
                resultMap.put("message", saloutEntryId2ReceiveNumber.toString());
            }
            Set<Long> salOutLongEntryIds = new HashSet<>(16);
            // Every id must be a decimal number string, because Long.valueOf throws
            // NumberFormatException otherwise.
            salOutEntryIds.forEach((row) -> salOutLongEntryIds.add(Long.valueOf(row)));
            // The load brings each shipment bill that holds any listed entry, with all of its
            // entries; only entries with a generated number are changed, and the rest keep their
            // value.
            DynamicObject[] saloutArray = BusinessDataServiceHelper.load("scp_saloutstock", "id,billno,materialentry.autorecbillno", new QFilter[]{new QFilter("materialentry.id", "in", salOutLongEntryIds)});
            if (saloutArray != null && saloutArray.length > 0) {
                for (DynamicObject saloutBill : saloutArray) {
                    DynamicObjectCollection entryentity = saloutBill.getDynamicObjectCollection("materialentry");
                    for (DynamicObject entry : entryentity) {
                    	String entryId = entry.getString("id");
                        String autoGeneratedReceiveNumber = saloutEntryId2ReceiveNumber.get(entryId);
                        if (autoGeneratedReceiveNumber != null && !autoGeneratedReceiveNumber.isEmpty()) {
                            entry.set("autorecbillno", autoGeneratedReceiveNumber);
                        }
                    }
                }

            }
            SRMStoreDataTraceHelper.saveStoreData(saloutArray);
        }
        return resultMap;
    }

    /**
     * 下推单据
     *
     * @param resultMap
     * @param sourceEntity
     * @param targetEntity
     * @param pushOrderData
     * @param salOutEntryIds
     * @param salOutInfoMap
     * @param rowSalOutInfoMap
     * @param needWriteBillNo
     * @param ruleId 指定的转换规则Id
     * @param billStatus 目标单据状态
     * @return
     */
    private Map<String, Object> pushStockBill(Map<String, Object> resultMap, String sourceEntity, String targetEntity,
                                        Map<Long, Collection<Long>> pushOrderData, Set<String> salOutEntryIds,
                                        Map<String, String> salOutInfoMap,
                                        LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap,
                                        Boolean needWriteBillNo,String ruleId,String billStatus) {
        // A given rule number is loaded directly. Otherwise the rule list only gates the push: it
        // must be non-empty, yet a fresh element holding just the two entity numbers is passed on.
        ConvertRuleElement convertRuleElementParam = null;
        if(StringUtils.isNotBlank(ruleId)) {
        	convertRuleElementParam = ConvertMetaServiceHelper.loadRule(ruleId);
        }else {
	        List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity);
	        if( (ruleList == null) || ruleList.isEmpty()) {
	            String errorMessage = ResManager.loadKDString("无可用的转换规则，自动验收失败。", "PurAcceptApplyToPuracceptbillService_0", "scm-pur-mservice");
	            throw new KDException(new ErrorCode("SRMERRORCODE005", errorMessage), new Object[] {errorMessage});
	        }
	        convertRuleElementParam = new ConvertRuleElement();
	        convertRuleElementParam.setSourceEntityNumber(sourceEntity);
	        convertRuleElementParam.setTargetEntityNumber(targetEntity);
        }
        // A null here means loadRule found nothing for the given number, which leads to the
        // exception in the else branch.
        if(convertRuleElementParam != null) {
            // 下推收货单
            if((salOutInfoMap != null) && !salOutInfoMap.isEmpty()) {
                // The flat variant takes the target status inside its info map, so the key is
                // added to the caller's map before the push.
                salOutInfoMap.put("billStatus", billStatus);
                resultMap.putAll(ScmcUtil.pushStockBill(convertRuleElementParam, pushOrderData, salOutInfoMap));
            }
            if((rowSalOutInfoMap != null) && !rowSalOutInfoMap.isEmpty()) {
                // When both maps are non-empty, the two pushes' target ids are joined, and a failure
                // of either push leaves "succed" FALSE.
                Boolean flatSuccess = (Boolean) resultMap.get("succed");
                Set<Long> flatIds = (Set<Long>) resultMap.get("data");
                resultMap.putAll(ScmcUtil.pushStockBill(convertRuleElementParam, pushOrderData, rowSalOutInfoMap, billStatus));
                // Both pushes must succeed. For example, TRUE from the flat push and FALSE from
                // the row push leave FALSE.
                resultMap.put("succed", flatSuccess && (Boolean) resultMap.get("succed"));
                // The ids are merged only when both sets exist; otherwise "data" stays as the
                // second putAll left it.
                if ((flatIds != null) && (resultMap.get("data") != null)) {
                    Set<Long> allIds = new HashSet<>(flatIds);
                    allIds.addAll((Set<Long>) resultMap.get("data"));
                    resultMap.put("data", allIds);
                }
            }
            if (resultMap == null) {
                return resultMap;
            }
            // These values are read after both pushes have run, so they reflect the combined
            // outcome when both maps were given.
            Boolean success = (Boolean) resultMap.get("succed");
            Set<Long> successIds = (Set<Long>) resultMap.get("data");
            // 序列号单据转换
            if (PurSysParamUtils.enableSerialNumber()) {
                deliverSerialNumber2ReceiveOrInstock(successIds, targetEntity);
            }
            if (needWriteBillNo && success) {
                Map<String, String> autoNoOfMap = new HashMap<>(16);
                // Each target keeps its source shipment-entry id in a different field. The query
                // aliases it to srcsysbillentryid so that a single map, keyed by source entry id,
                // serves every branch.
                if ("pm_receiptnotice".equals(targetEntity)) {
                	// 外协收料通知单：<来源明细分录ID，自动生成的外协收料通知单单据编号>
                	try (DataSet dataSet = QueryServiceHelper.queryDataSet("", targetEntity,"billno,billentry.soubillentryid srcsysbillentryid", new QFilter[]{new QFilter("id", "in", successIds)}, "id")){
                		while (dataSet.hasNext()) {
                			Row row = dataSet.next();
                			autoNoOfMap.put(row.getString("srcsysbillentryid"), row.getString("billno"));
                		}
                	}
           		}else if ("sfc_outreceive".equals(targetEntity)) {
           		    //直接委外出货-外协收货单：<来源明细分录ID，自动生成的外协收货单据编号>
           		    try (DataSet dataSet = QueryServiceHelper.queryDataSet("", targetEntity,"billno,entryentity.srmsaloutentryid srcsysbillentryid", new QFilter[]{new QFilter("id", "in", successIds)}, "id")){
           		        while (dataSet.hasNext()) {
           		            Row row = dataSet.next();
           		            autoNoOfMap.put(row.getString("srcsysbillentryid"),row.getString("billno"));
           		        }
           		    }
           		}else {
           			//收货单：<来源明细分录ID，自动生成的收货单单据编号>
           			try (DataSet dataSet = QueryServiceHelper.queryDataSet("", targetEntity,"billno,billentry.srcsysbillentryid srcsysbillentryid", new QFilter[]{new QFilter("id", "in", successIds)}, "id")){
           				while (dataSet.hasNext()) {
           					Row row = dataSet.next();
           					autoNoOfMap.put(row.getString("srcsysbillentryid"), row.getString("billno"));
           				}
           			}
           		}
                if (!autoNoOfMap.isEmpty()) {
                    resultMap.put("message", autoNoOfMap.toString());
                }
                
                Set<Long> salOutLongEntryIds = new HashSet<>(16);
                // Each id must be a decimal number string, since Long.valueOf throws otherwise.
                salOutEntryIds.forEach((row) -> salOutLongEntryIds.add(Long.valueOf(row)));
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("scp_saloutstock", "id,billno,materialentry.autorecbillno", new QFilter[]{new QFilter("materialentry.id", "in", salOutLongEntryIds)});
                List<Long> attrUploadList = new ArrayList<>(8);
                // Every loaded bill's id is queued for attrpush, whether or not any of its entries
                // received a number.
                if ((dynamicObjects != null) && (dynamicObjects.length > 0)) {
                	for (DynamicObject bill : dynamicObjects) {
                		DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                		for (DynamicObject row : rows) {
                			String entryId = row.getString("id");
                			String autoBillNo = autoNoOfMap.get(entryId);
                			if ((autoBillNo != null) && !autoBillNo.isEmpty()) {
                                row.set("autorecbillno", autoBillNo);
                            }
                		}
                		attrUploadList.add(bill.getLong("id"));
                	}
                }
                // The numbers are saved onto the shipment bills before the attachment operation
                // starts.
                SRMStoreDataTraceHelper.saveStoreData(dynamicObjects);
                // 调用具体的操作附件下传attrpush，下传的单据为外协发货单pur_saloutstock
                if (!CollectionUtils.isEmpty(attrUploadList)) {
                    log.info("调用附件传输操作开始：" + JSONObject.toJSONString(attrUploadList));
                    OperateOption option = OperateOption.create();
                    // The option values are passed as the strings "false", "false" and "true".
                    option.setVariableValue("isStrict", String.valueOf(false));
                    option.setVariableValue("WF", String.valueOf(false));
                    option.setVariableValue("ishasright", String.valueOf(true));
                    // The attachment operation runs on pur_saloutstock, using ids loaded from
                    // scp_saloutstock.
                    OperationServiceHelper.executeOperate("attrpush", "pur_saloutstock", attrUploadList.toArray(), option);
                }

            }
            return resultMap;
        }else {
	    	String errorMessage = ResManager.loadKDString("无可用的转换规则，自动收货失败。", "PurSalOutStockToReceive_0", "scm-pur-mservice");
            throw new KDException(new ErrorCode("SRMERRORCODE005", errorMessage), new Object[] {errorMessage});
	    }
    }

    /**
     * 把发货单分录与收货单或入库单分录的关联关系传给序列号服务，生成目标单据的序列号
     *
     * @param successIds     目标单据ID
     * @param targetEntity
     */
    private void deliverSerialNumber2ReceiveOrInstock(Set<Long> successIds, String targetEntity) {
        // Because && binds tighter than ||, the method returns when there are no ids or when the
        // target is neither im_purreceivebill nor im_purinbill.
        if (successIds == null
                || successIds.isEmpty()
                || !(IM_PURRECEIVEBILL.equals(targetEntity)) && !(IM_PURINBILL.equals(targetEntity)) ){
            return;
        }
        
        String selectProperties = "id,billentry.id,billentry.srcsysbillid,billentry.srcsysbillentryid";

        // The query selects entry fields, so each row is one target entry, and the map below gets
        // one key per target entry.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(targetEntity, selectProperties, new QFilter[]{new QFilter("id", "in", successIds)},"id");
        LinkedHashMap<String, String> snrelmap = new LinkedHashMap<>(16);
        for (DynamicObject bill : dynamicObjectCollection) {
        	String id = bill.getString("id");
            String entryId = bill.getString("billentry.id");
            String saloutId = bill.getString("billentry.srcsysbillid");
            String saloutEntryId = bill.getString("billentry.srcsysbillentryid");
            // For example, bill 100 with entry 200 sourced from shipment 10, entry 20, maps
            // "100.200" to "10.20"; the LinkedHashMap keeps the query's id order.
            String tarInfo = id + "." + entryId;
            String srcInfo = saloutId + "." + saloutEntryId;
            // 目标单据ID.目标分录ID -> 源单ID.源单分录ID
        	snrelmap.put(tarInfo, srcInfo);
        }
        if (!snrelmap.isEmpty()) {
            // 目标单据为收货单或入库单；源单据为发货单：scp_saloutstock，进行序列号单据更新
            DispatchServiceHelper.invokeBizService("scmc", "sbs", "BillSNRelationService", "generateSNByEntryRel", new Object[] {targetEntity, "billentry",  "scp_saloutstock", "materialentry",  snrelmap, false , false });
        }
    }
    
    /***
     * 发货单删除收货单
     * @param paramMap
     * @return
     */
    @Override
    public Map<String, Object> salOutStockDeleteReceive(Map<String, Object> paramMap) {
    	// As with the push, only a Boolean TRUE value selects the goods-purchasing delete.
    	Object isGoodsPurchasing = paramMap.get("isDeleteReceiptForGoodsPurchasing");// 是否为易耗品采购删除收货单
    	if(Boolean.TRUE.equals(isGoodsPurchasing)){
			return deleteReceiptForGoodsPurchasing(paramMap);
		}
    	
    	Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
    	// Both sets must be present. An empty id set skips the deletion and returns success with
    	// an empty message.
    	Set<Long> imReceiveBillIds = (Set<Long>) paramMap.get("imReceiveBillIds");
    	Set<String> numberSet = (Set<String>) paramMap.get("imReceiveBillNo");
    	if (!imReceiveBillIds.isEmpty()) {
    		OperationResult operationResult = null;
			try {
				OperateOption operateOption = OperateOption.create();
    	    	operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
    	    	operationResult = OperationServiceHelper.executeOperate("delete", 
    	    			IM_PURRECEIVEBILL, imReceiveBillIds.toArray(), operateOption);
    			if (operationResult != null) {
    				// A run with no successfully deleted ids counts as a failure even when
    				// isSuccess is true. The KDException thrown here is caught by the catch below,
    				// which logs it and throws a new one with code SRMERRORCODE003.
    				if (!operationResult.isSuccess() || (operationResult.getSuccessPkIds().size() <= 0)) {
    					resultMap.put("succed", Boolean.FALSE);
    					StringBuilder messageError = new StringBuilder();
    					messageError.append(operationResult.getMessage());
    					operationResult.getAllErrorOrValidateInfo().forEach((row) -> messageError.append(row.getMessage()).append("\n\t"));
    					resultMap.put("message", messageError.toString());
    					throw new KDException(new ErrorCode("SRMERRORCODE002", messageError.toString()), new Object[] {messageError.toString()});
    				}
    				// Bill numbers are cleared only after the delete succeeded, so a failed delete
    				// leaves them on the shipment entries.
    				if(!numberSet.isEmpty()) {
    					// 清空autorecbillno字段值
    					DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", 
								"clearSaloutEntryAutoRecBillno", new Object[] {numberSet});
    				}
    			}
			} catch (Throwable throwable) {
				log.error(throwable);
				resultMap.put("succed", Boolean.FALSE);
				resultMap.put("message", ExceptionUtil.getStackTrace(throwable));
				String errorMessage = throwable.getMessage() != null ? throwable.getMessage()
						: ResManager.loadKDString("发生了意料之外的异常。", "PurSalOutStockToReceive_1",
								"scm-pur-mservice");
				throw new KDException(new ErrorCode("SRMERRORCODE003", errorMessage), new Object[]{errorMessage});
			}
    	}
    	return resultMap;
    }
    
    @Override
    public Map<String, Object> receiptDeleteWriteBackSalOutStock(Map<String, Object> paramMap){
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        Set<Long> saloutEntryIdSet = (Set<Long>) paramMap.get("saloutEntryIdSet");
        QFilter qFilter = new QFilter("materialentry.id", "in", saloutEntryIdSet);
        // Only the autorecbillno field is loaded, so the save below writes back just the cleared
        // values. Only the given entries are cleared; the other entries of the bills keep theirs.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pur_saloutstock", "id,materialentry.autorecbillno", qFilter.toArray());
        for (DynamicObject dynamicObject: dynamicObjects){
            DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry: materialentry) {
                // getLong returns a long that is boxed for the lookup, so the set must hold Long
                // values for matches to be found.
                if (saloutEntryIdSet.contains(entry.getLong("id"))) {
                    entry.set("autorecbillno", "");
                }
            }
        }
        // The save runs even when no entry matched, which writes back the values as loaded.
        SaveServiceHelper.save(dynamicObjects);
        return resultMap;
    }
    
    /***
     * 易耗品删除收货单
     * @param paramMap
     * @return
     */
    private Map<String, Object> deleteReceiptForGoodsPurchasing(Map<String, Object> paramMap) {
    	Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
    	// 只有暂存状态的收货单允许删除
    	Set<Long> saloutIdSet = (Set<Long>) paramMap.get("saloutIdSet");// 发货单id
    	Set<Long> receiptIds = new HashSet<>();
    	StringBuilder errorMessage = new StringBuilder();
    	QFilter qFilter = new QFilter("materialentry.saloutid", "in", saloutIdSet);
		// The query selects an entry field, so a receipt with several entries gives several rows.
		// The id set removes the duplicates, but a blocked receipt adds one message per row.
		DynamicObjectCollection receipts = QueryServiceHelper.query("pur_receipt", "id,billstatus,materialentry.saloutnum", qFilter.toArray());
		for (DynamicObject receipt : receipts) {
			String billstatus = receipt.getString("billstatus");
			String saloutnum = receipt.getString("materialentry.saloutnum");
			Long id = receipt.getLong("id");
			// Checking is all-or-nothing: any receipt not in save status blocks the whole call
			// before any receipt is deleted.
			if(!BillStatus.SAVE.getVal().equals(billstatus)) {
				errorMessage.append('\n').append(
						ResManager.loadKDString("发货单：{0}关联收货单不是暂存状态，不允许撤销发货。如需撤销请联系采购员。",
								"PurSalOutStockToReceive_2", "scm-scp-mservice", new Object[]{saloutnum})
				);
			}else {
				receiptIds.add(id);
			}
		}
		if(errorMessage.length()>0) {
			resultMap.put("succed", Boolean.FALSE);
			resultMap.put("message", errorMessage.toString());
			// Throws after filling the map, so the caller gets the exception, not the map.
			throw new KDException(new ErrorCode("SRMERRORCODE003", errorMessage.toString()), new Object[]{errorMessage});
		}
    	if (!receiptIds.isEmpty()) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
			OperationResult operationResult = OperationServiceHelper.executeOperate("delete", 
					"pur_receipt", receiptIds.toArray(), operateOption);
			// Only isSuccess is checked here; unlike the standard delete path, no minimum count of
			// deleted ids is required.
			if ((operationResult != null) && !operationResult.isSuccess()) {
				resultMap.put("succed", Boolean.FALSE);
				errorMessage.append(operationResult.getMessage());
				operationResult.getAllErrorOrValidateInfo().forEach((row) -> errorMessage.append(row.getMessage()).append("\n\t"));
				resultMap.put("message", errorMessage.toString());
				throw new KDException(new ErrorCode("SRMERRORCODE002", errorMessage.toString()), new Object[] {
						errorMessage.toString() });
			}
		}
		return resultMap;
    }
}
