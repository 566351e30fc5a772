/*
 * Builds requests that push purchase orders (pm_purorderbill) into receipt bills
 * (im_purreceivebill) or acceptance bills (pm_puracceptbill) for the lines of sales outbound
 * bills, for three target systems. On the Cosmic path each bill gets its own CosmicParamArgs. With
 * the split-row strategy that is one call per bill, with same-PO-line rows kept as a list.
 * Otherwise it is repeated passes in which a bill sends at most one sales row per purchase order
 * line. The EAS and XK paths gather receipt rows from all bills into one payload, choose a rule
 * from the order-to-receive rule list and add per-org bill statuses before queuing a single args
 * object. Receipts on every path require isAutoReceive; acceptances are built only on the Cosmic
 * path and depend on the isautoaccept parameter instead. The EAS and XK callbacks parse the
 * returned JSON message and pass it to ScpAutoStockBillHelper to record the generated receipt
 * numbers.
 */
package kd.scm.scp.service.scpsaloutstock;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.args.EASParamArgs;
import kd.scm.common.helper.scdatahandle.args.XkParamArgs;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractDataHandlePlugin;
import kd.scm.common.helper.transfer.SDKTransferHelper;
import kd.scm.common.service.botp.BotpService;
import kd.scm.common.service.botp.entity.BotpRule;
import kd.scm.common.service.botp.impl.EasBotpServiceImpl;
import kd.scm.common.service.botp.impl.XkBotpServiceImpl;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.scp.business.ScpAutoStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;

public final class ScpAutoSalOutStockPlugin extends AbstractDataHandlePlugin {
	/**
	 * Entity keys placed in the Cosmic request as sourceEntity and targetEntity: the purchase
	 * order is always the source, and the receipt or acceptance bill is the target.
	 */
	private static final String PM_PURORDER = "pm_purorderbill";
	private static final String IM_PURRECEIVEBILL = "im_purreceivebill";
	private static final String PM_PURACCEPTBILL = "pm_puracceptbill";

	@Override
	public void assembleCosmicHandleArgs(AssembleHandleArgs assembleHandleArgs) {
		DynamicObject[] dynamicObjects = getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
		Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
		// Receipt pushes need isAutoReceive, decided by the first bill's org, while acceptance
		// pushes need only the isautoaccept parameter, so either can run without the other.
		Boolean isAutoReceive = isAutoReceive(dynamicObjects);
		Boolean isautoaccept = ParamUtil.getBooleanParam("eae607fb000143ac", "isautoaccept");
		// With the split-row strategy each bill is sent in one call, and several sales rows
		// against the same purchase order line travel as a list under that line's id; otherwise
		// rows from all bills are gathered and sent in passes by the list-based executeService.
		if (ScmcUtil.checkReceiptVersion() && "splitrow".equals(ScmcUtil.checkSplitStrategy())) {
			// 切分行
			for (DynamicObject bill : dynamicObjects) {
				DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
				// These receipt and acceptance collections are created fresh for each bill, so one
				// bill's rows never ride in another bill's call.
				Map<Long, Collection<Long>> pushOrderData = new LinkedHashMap<>(20);
				LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = new LinkedHashMap<>(56);
				Set<String> salOutEntryIds = new HashSet<>(16);

				Map<Long, Collection<Long>> pushAcceptOrderData = new LinkedHashMap<>(20);
				LinkedHashMap<String, List<Map<String, String>>> rowAcceptSalOutInfoMap = new LinkedHashMap<>(56);
				Set<String> acceptSalOutEntryIds = new HashSet<>(16);
				// Rows with status B and fully direct-shipped rows are skipped; each remaining row
				// goes either to the receipt collections or to the acceptance collections by its
				// line type, never to both.
				for (DynamicObject row : rows) {
					String entrystatus = row.getString("entrystatus");
					if ("B".equals(entrystatus))
						continue;
					boolean mftdirect = row.getBoolean("mftdirect");
					if (mftdirect)// 完全直运的行，不能下推收料
						continue;
					// 判断是否验收行
					boolean lineTypeacceptance = LineTypeUtil.isLineTypeacceptance(row);
					if (!lineTypeacceptance) {
						// 收料数据
						this.buildParam(bill, row, pushOrderData, rowSalOutInfoMap, salOutEntryIds, autoExtEntryPro, false);
					} else {
						// 验收数据
						this.buildParam(bill, row, pushAcceptOrderData, rowAcceptSalOutInfoMap, acceptSalOutEntryIds,
								autoExtEntryPro,true);
					}
				}
				// The bill id is the suffix, so each bill gets its own receipt handle args and its
				// own acceptance handle args, which carry that bill only and its org's bill status.
				if (!CollectionUtils.isEmpty(pushOrderData) && isAutoReceive) {
					this.executeService(new DynamicObject[] {bill}, pushOrderData, null, rowSalOutInfoMap, salOutEntryIds,
							bill.getString("id"));
				}
				if (!CollectionUtils.isEmpty(pushAcceptOrderData) && isautoaccept) {
					this.executeAcceptService(new DynamicObject[] {bill}, pushAcceptOrderData, null, rowAcceptSalOutInfoMap,
							acceptSalOutEntryIds, bill.getString("id"));
				}
			}
		} else {
			// Only sales entry ids are gathered here; the pass-splitting overload rereads each row
			// from the bills by its id.
			List<String> unDoData = new ArrayList<>();
			List<String> unDoAcceptData = new ArrayList<>();
			for (DynamicObject bill : dynamicObjects) {
				DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
				for (DynamicObject row : rows) {
					String entrystatus = row.getString("entrystatus");
					if ("B".equals(entrystatus))
						continue;
					boolean mftdirect = row.getBoolean("mftdirect");
					if (mftdirect)// 完全直运的行，不能下推收料
						continue;
					// 判断是否验收行
					boolean lineTypeacceptance = LineTypeUtil.isLineTypeacceptance(row);
					if (!lineTypeacceptance) {
						// 收料数据
						unDoData.add(row.getString("id"));
					} else {
						// 验收数据
						unDoAcceptData.add(row.getString("id"));
					}
				}
			}
			// Both calls receive all bills; the id list alone decides which rows each call
			// handles.
			if (!CollectionUtils.isEmpty(unDoData) && isAutoReceive) {
				this.executeService(dynamicObjects , autoExtEntryPro , unDoData , false);
			}
			if (!CollectionUtils.isEmpty(unDoAcceptData) && isautoaccept) {
				this.executeService(dynamicObjects , autoExtEntryPro , unDoAcceptData , true);
			}
		}
	}

	/**
	 * Within one pass a bill sends at most one sales row per purchase order entry, because the
	 * keys built by assembleCosmicParam end in the PO entry id and a second row would overwrite
	 * the first in salOutInfoMap; such rows wait in unDoTempData. Example: rows r1 and r2 of one
	 * bill both reference PO entry 7, so pass 1 sends r1 and pass 2 sends r2.
	 */
	private void executeService(DynamicObject[] dynamicObjects, Map<String, String> autoExtEntryPro,
			List<String> unDoData, Boolean isAccept) {
		Map<String, String> havePushSalOut = new LinkedHashMap<>(1024);
		int rowIndex = 1;
		// Each pass sends only the rows still in unDoData, so receipt rows and acceptance rows
		// stay apart; havePushSalOut, shared across passes, keeps a row from being sent twice.
		while(unDoData.size() > 0) {
			List<String> unDoTempData = new ArrayList<String>();
			for(DynamicObject bill : dynamicObjects) {
				Set<String> salOutEntryIds = new HashSet<String>(16);
				Map<String, String> havePush = new LinkedHashMap<String, String>(1024);
				Map<Long,Collection<Long>> pushOrderData = new LinkedHashMap<Long,Collection<Long>>(20);
				Collection<Long> poEntryIdSet = null;
				Map<String,String> salOutInfoMap = new LinkedHashMap<String,String>(50);
				Map<String,String> billMap = new HashMap<String,String>(16);
				DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
				for(DynamicObject row : rows) {
					String entryId = row.getString("id");
					String poBillId = row.getString("pobillid");
					String poEntryId = row.getString("poentryid");
					// Rows without a PO bill or entry id are neither sent nor queued again, so
					// they drop out and cannot keep the loop alive.
					if(poBillId.isEmpty() || poEntryId.isEmpty() || havePushSalOut.containsKey(entryId) || !unDoData.contains(entryId))
						continue;
					String entryHaveId = havePush.get(poEntryId);
					if(entryHaveId != null) {
						unDoTempData.add(entryId);
						continue;
					}
					salOutEntryIds.add(entryId);
					havePush.put(poEntryId, entryId);
					havePushSalOut.put(entryId, poEntryId);
					// pushOrderData groups PO entry ids by PO bill id; rows pointing at PO 9 entry
					// 7 and PO 9 entry 8 give {9=[7, 8]}.
					poEntryIdSet = pushOrderData.get(Long.parseLong(poBillId));
					if(poEntryIdSet == null) {
						poEntryIdSet = new HashSet<Long>();
						poEntryIdSet.add(Long.parseLong(poEntryId));
						pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
					} else {
						poEntryIdSet.add(Long.parseLong(poEntryId));
						pushOrderData.put(Long.parseLong(poBillId), poEntryIdSet);
					}
					//区分当前是组装什么参数
					salOutInfoMap.putAll(this.assembleCosmicParam(poEntryId , bill , row , autoExtEntryPro , isAccept));
					// Header extension values carry no suffix and are computed once per bill, then
					// merged after every row; if the bill yields none, the empty map makes them be
					// looked up again for the next row.
					if(billMap.isEmpty()) {
						billMap.putAll(assembleAutoExtStockBill(bill, autoExtEntryPro));
						salOutInfoMap.putAll(billMap);
					} else {
						salOutInfoMap.putAll(billMap);
					}
				}
				// The bill id plus the pass number keeps each pass's handle args apart. Bill 100
				// gives suffixes "1001", then "1002". Each call carries its own bill only.
				String suffix = bill.getString("id") + rowIndex;
				// Every bill gets a call in every pass, even when none of its rows were picked in
				// that pass.
				if(!isAccept)
					this.executeService(new DynamicObject[] {bill} , pushOrderData , salOutInfoMap , null , salOutEntryIds , suffix);
				else
					this.executeAcceptService(new DynamicObject[] {bill} , pushOrderData , salOutInfoMap , null , salOutEntryIds , suffix);
			}
			// The deferred rows become the next pass's list, and the pass number in the suffix
			// goes up; the loop ends once a pass defers nothing.
			unDoData = unDoTempData;
			rowIndex++;
		}
	}

	/**
	 * 构建收料或验收参数
	 * @param bill
	 * @param row
	 * @param pushOrderData 收料或验收传的单据分录
	 * @param rowSalOutInfoMap 行类型收料或验收传的参数
	 * @param salOutEntryIds 收料或验收传的销售出库分录
	 * @param autoExtEntryPro 销售出库扩展单据动态属性值同步映射关系{收料扩展的key:销售出库扩展单据的key}
	 * @param isAccept 是否是验收业务
	 */
	public static void buildParam(DynamicObject bill, DynamicObject row, Map<Long, Collection<Long>> pushOrderData,
			LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap, Set<String> salOutEntryIds,
			Map<String, String> autoExtEntryPro, Boolean isAccept) {
		// Rows without a PO link add nothing, not even their sales entry id. Unlike the pass-based
		// path, duplicates of one PO entry are not deferred: each row's suffixed map is appended
		// to the list under its poEntryId, in row order.
		String poBillId = row.getString("pobillid");
		String poEntryId = row.getString("poentryid");
		if (poBillId.isEmpty() || poEntryId.isEmpty())
			return;
		salOutEntryIds.add(row.getString("id"));
		Collection<Long> orderEntry = pushOrderData.get(Long.parseLong(poBillId));
		if (orderEntry != null) {
			orderEntry.add(Long.parseLong(poEntryId));
		} else {
			orderEntry = new HashSet<Long>(16);
			orderEntry.add(Long.parseLong(poEntryId));
			pushOrderData.put(Long.parseLong(poBillId), orderEntry);
		}
		List<Map<String, String>> salOutInfoS = rowSalOutInfoMap.get(poEntryId);
		Map<String, String> cosmicParam = assembleCosmicParam(poEntryId, bill, row, autoExtEntryPro, isAccept);
		if (salOutInfoS != null) {
			salOutInfoS.add(cosmicParam);
		} else {
			salOutInfoS = new ArrayList<Map<String, String>>();
			salOutInfoS.add(cosmicParam);
			rowSalOutInfoMap.put(poEntryId, salOutInfoS);
		}
	}

	/**
	 * 验收 cosmic插件
	 * @param dynamicObjects
	 * @param pushOrderData
	 * @param salOutInfoMap
	 * @param rowSalOutInfoMap
	 * @param salOutEntryIds
	 */
	private void executeAcceptService(DynamicObject[] dynamicObjects, Map<Long, Collection<Long>> pushOrderData,
			Map<String, String> salOutInfoMap, LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap,
			Set<String> salOutEntryIds, String suffix) {
		// Exactly one of salOutInfoMap and rowSalOutInfoMap is non-null, depending on whether the
		// split-row path or the pass-based path called.
		Map<String, Object> toStockParamMap = new HashMap<>(2);
		toStockParamMap.put("sourceEntity", PM_PURORDER);
		toStockParamMap.put("targetEntity", PM_PURACCEPTBILL);
		toStockParamMap.put("pushOrderData", pushOrderData);
		toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
		toStockParamMap.put("salOutInfoMap", salOutInfoMap);
		toStockParamMap.put("salOutEntryIds", salOutEntryIds);
		toStockParamMap.put("isAmountCriterion", "false");
		Set<String> recOrgIdSet = new HashSet<>(8);
		String orgId = "";
		// orgId ends as the org of the last bill that has one; both callers pass a single bill, so
		// it is that bill's org. billstatus is set only when the acceptbillstatus parameter has a
		// value for that org.
		for (DynamicObject bill : dynamicObjects) {
			DynamicObject org = bill.getDynamicObject("org");
			if (org != null) {
				recOrgIdSet.add(org.getString("id"));
				orgId = org.getString("id");
			}
		}

		Map<String, String> paramMap = ParamUtil.getParam("eae607fb000143ac", "acceptbillstatus", recOrgIdSet);
		if(paramMap.containsKey(orgId)) {
			toStockParamMap.put("billstatus", paramMap.get(orgId));
		}
		// The args target the pur app's acceptance service and are stored under the caller's
		// suffix.
		CosmicParamArgs cosmicParamArgs = new CosmicParamArgs();
		cosmicParamArgs.setDataServiceId(getScHandleParamProxy().getMajorDataParamArgs().getDataServiceId());
		cosmicParamArgs.setCloudId("scm");
		cosmicParamArgs.setAppId("pur");
		cosmicParamArgs.setServiceName("IPurAcceptApplyToPuracceptbillService");
		cosmicParamArgs.setMethodName("acceptApplyToPuracceptbill");
		cosmicParamArgs.setParamMap(toStockParamMap);
		cosmicParamArgs.setDynamicObjects(dynamicObjects);
		getScHandleParamProxy().putDataHandleArgs(cosmicParamArgs,suffix);
	}

	/**
	 * Built like the acceptance request, but it targets im_purreceivebill, reads recbillstatus
	 * instead of acceptbillstatus, calls the scp app's receipt service and sets no
	 * isAmountCriterion.
	 */
	private void executeService(DynamicObject[] dynamicObjects, Map<Long, Collection<Long>> pushOrderData, Map<String, String> salOutInfoMap,
			LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap, Set<String> salOutEntryIds , String suffix) {
		Map<String, Object> toStockParamMap = new HashMap<>(2);
		toStockParamMap.put("sourceEntity", PM_PURORDER);
		toStockParamMap.put("targetEntity", IM_PURRECEIVEBILL);
		toStockParamMap.put("pushOrderData", pushOrderData);
		toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
		toStockParamMap.put("salOutInfoMap", salOutInfoMap);
		toStockParamMap.put("salOutEntryIds", salOutEntryIds);
		Set<String> recOrgIdSet = new HashSet<>(8);
		String orgId = "";
		for (DynamicObject bill : dynamicObjects) {
			DynamicObject org = bill.getDynamicObject("org");
			if (org != null) {
				recOrgIdSet.add(org.getString("id"));
				orgId = org.getString("id");
			}
		}

		Map<String, String> paramMap = ParamUtil.getParam("eae607fb000143ac", "recbillstatus", recOrgIdSet);
		if(paramMap.containsKey(orgId)) {
			toStockParamMap.put("billstatus", paramMap.get(orgId));
		}
		CosmicParamArgs cosmicParamArgs = new CosmicParamArgs();
		cosmicParamArgs.setDataServiceId(getScHandleParamProxy().getMajorDataParamArgs().getDataServiceId());
		cosmicParamArgs.setCloudId("scm");
		cosmicParamArgs.setAppId("scp");
		cosmicParamArgs.setServiceName("IPurSalOutStockToReceive");
		cosmicParamArgs.setMethodName("salOutStockToReceive");
		cosmicParamArgs.setParamMap(toStockParamMap);
		cosmicParamArgs.setDynamicObjects(dynamicObjects);
		getScHandleParamProxy().putDataHandleArgs(cosmicParamArgs,suffix);
	}

	/**
	 * 组装CosmicHandle 收料参数
	 * @param poEntryId 对应采购订单分录id
	 * @param bill 销售出库单
	 * @param row 销售出库单分录
	 * @param autoExtEntryPro 同步扩展字段配置
	 * @param isAccept 是否是验收业务
	 * @return
	 */
	private static Map<String, String> assembleCosmicParam(String poEntryId, DynamicObject bill, DynamicObject row,
			Map<String, String> autoExtEntryPro,Boolean isAccept) {
		// Every key ends in an underscore plus the PO entry id, so maps for different PO lines can
		// be merged without clashing. For PO entry 555 with qty 10 this gives qty_555 = "10";
		// toPlainString also writes a BigDecimal 1E+1 as "10", not in exponent form.
		Map<String, String> salOutInfoMap = new LinkedHashMap<>(50);
		String billNo = bill.getString("billno");
		String billId = bill.getString("id");
		String entryId = row.getString("id");
		BigDecimal qty = row.getBigDecimal("qty");
		// Receipt rows carry the sales bill number, id and entry id under salout keys, plus a lot
		// taken from lot1, the supplier lot and dates; acceptance rows use the sou keys and send
		// the row note as entrycomment.
		if(!isAccept) {
			salOutInfoMap.put("qty" + "_" + poEntryId, qty.toPlainString());
			salOutInfoMap.put("saloutNo" + "_" + poEntryId, billNo);
			salOutInfoMap.put("saloutId" + "_" + poEntryId, billId);
			salOutInfoMap.put("saloutEntryId" + "_" + poEntryId, entryId);
			// Dates are sent as yyyy-MM-dd HH:mm:ss text, and null optional fields are left out
			// rather than sent.
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String suplot = row.getString("suplot");
			Date proddate = row.getDate("proddate");
			Date duedate = row.getDate("duedate");
			String lot = row.getString("lot1");
			if (lot != null)
				salOutInfoMap.put("lot" + "_" + poEntryId, lot);
			if (suplot != null)
				salOutInfoMap.put("suplot" + "_" + poEntryId, suplot);
			if (proddate != null)
				salOutInfoMap.put("proddate" + "_" + poEntryId, sf.format(proddate));
			if (duedate != null)
				salOutInfoMap.put("duedate" + "_" + poEntryId, sf.format(duedate));
		}else {
			String note = row.getString("note");
			salOutInfoMap.put("qty" + "_" + poEntryId, qty.toPlainString());
			salOutInfoMap.put("soubillnumber" + "_" + poEntryId, billNo);
			salOutInfoMap.put("soubillid" + "_" + poEntryId, billId);
			salOutInfoMap.put("soubillentryid" + "_" + poEntryId, entryId);
			if (note != null)
				salOutInfoMap.put("entrycomment" + "_" + poEntryId, note);
		}
		// 组装同步扩展字段数据
		Map<String, String> autoExtStockBill = assembleAutoExtStockBill(row, autoExtEntryPro);
		if (!autoExtStockBill.isEmpty()) {
			for (Map.Entry<String, String> entry : autoExtStockBill.entrySet()) {
				salOutInfoMap.put(entry.getKey() + "_" + poEntryId, entry.getValue());
			}
		}
		return salOutInfoMap;
	}

	/**
	 * 组装扩展字段依托于源单的扩展字段值查找对应的字段名称
	 *
	 * @param bill
	 * @param sdkEntryMap 公共配置的 SDK 扩展
	 * @return
	 */
	public static Map<String, String> assembleAutoExtStockBill(DynamicObject bill, Map<String, String> sdkEntryMap) {
		// Called with both a bill header and a single row; copying into a LinkedHashMap keeps the
		// order in which the transfer helper returns the entries.
		Map<String, String> extStockData = new LinkedHashMap<>(16);
		// 公共配置的SDK扩展
		extStockData.putAll(SDKTransferHelper.executeTransfer(bill, sdkEntryMap));
		return extStockData;
	}

	@Override
	public void assembleEASHandleArgs(AssembleHandleArgs assembleHandleArgs) {
		DynamicObject[] dynamicObjects = getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
		// EAS sends receipts only, so acceptance-type rows and fully direct-shipped rows are left
		// out.
		Boolean autoReceive = isAutoReceive(dynamicObjects);
		if (!autoReceive)
			return;
		// srctype and targetBillType, later joined by billId, entryId and isclinknumber, form the
		// query for the order-to-receive rule list.
		Map<String, Object> customParam = new HashMap<>(3);
		customParam.put("srctype", "order");
		customParam.put("targetBillType", "receive");
		Set<String> entryIdSet = new HashSet<>(dynamicObjects.length);
		Set<String> billIdSet = new HashSet<>(dynamicObjects.length);
		Map<String, Object> dataMap = new HashMap<>(8);
		// org_IdMap first maps org number to org id, and later has each id replaced by that org's
		// receipt bill status.
		Map<String, String> org_IdMap = new HashMap<>(1024);
		Set<String> recOrgIdSet = new HashSet<>(1024);
		// 获取销售出库扩展字段同步配置
		Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
		for (DynamicObject bill : dynamicObjects) {
			String billNo = bill.getString("billno");
			String billIdStr = bill.getString("id");
			DynamicObject org = bill.getDynamicObject("org");
			if (org != null) {
				recOrgIdSet.add(org.getString("id"));
				org_IdMap.put(org.getString("number"), org.getString("id"));
			}
			Map<String, String> billMap = new HashMap<>(16);
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : rows) {
				String entrystatus = row.getString("entrystatus");
				if ("B".equals(entrystatus))
					continue;
				if (row.getBoolean("mftdirect") || LineTypeUtil.isLineTypeacceptance(row))
					continue;
				Map<String, Object> billInfoMap = new HashMap<>(16);
				String entryId = row.getString("id");
				String poBillId = row.getString("pobillid");
				String poEntryId = row.getString("poentryid");
				// Rows without a PO link are skipped before their ids can reach the rule query.
				if (poBillId.isEmpty() || poEntryId.isEmpty())
					continue;
				entryIdSet.add(poEntryId);
				billIdSet.add(poBillId);
				// The production and due dates are sent under two keys each (mfg, exp), and the
				// supplier lot under both suplot and supplierlot; reference fields send their
				// number, or an empty string when unset.
				billInfoMap.put("lot", row.getString("lot"));
				billInfoMap.put("suplot", row.getString("suplot"));
				billInfoMap.put("srcEntryId", entryId);
				billInfoMap.put("qty", row.getBigDecimal("qty"));
				billInfoMap.put("billid", poBillId);
				billInfoMap.put("entryId", poEntryId);
				billInfoMap.put("srcBillNo", billNo);
				billInfoMap.put("srcBillId", billIdStr);
				billInfoMap.put("proddate", row.getDate("proddate"));
				billInfoMap.put("mfg", row.getDate("proddate"));
				billInfoMap.put("duedate", row.getDate("duedate"));
				billInfoMap.put("exp", row.getDate("duedate"));
				billInfoMap.put("unit", row.getDynamicObject("unit") == null ? "" : row.getDynamicObject("unit").getString("number"));
				billInfoMap.put("basicUnit",
						row.getDynamicObject("basicunit") == null ? "" : row.getDynamicObject("basicunit").getString("number"));
				billInfoMap.put("warehouse", row.getDynamicObject("warehouse") == null ? "" : row.getDynamicObject("warehouse").getString("number"));
				billInfoMap.put("location", "");
				billInfoMap.put("trace", row.getDynamicObject("trace") == null ? "" : row.getDynamicObject("trace").getString("number"));
				billInfoMap.put("supplierlot", row.getString("suplot"));
				// Header extension values are added without a suffix, computed once per bill while
				// non-empty; the row extension values added next overwrite any header key of the
				// same name.
				if (billMap.isEmpty()) {
					billMap.putAll(assembleAutoExtStockBill(bill, autoExtEntryPro));
					billInfoMap.putAll(billMap);
				} else {
					billInfoMap.putAll(billMap);
				}
				billInfoMap.putAll(assembleAutoExtStockBill(row, autoExtEntryPro));
				// 扩展字段集合
				billInfoMap.put("extFieldSet", autoExtEntryPro.values());
				// dataMap is keyed by sales entry id, so each sales row appears once.
				dataMap.put(entryId, billInfoMap);
			}
		}
		// 按销售出库单分组
		Map<String, Object> groupedData = new HashMap<>();
		// Rows are regrouped into lists by sales bill id; unlike the XK path, rows on the same PO
		// entry stay in one list. Order within a list follows HashMap iteration of dataMap, not
		// row order.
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

		String botpNumber = null;
		BotpService botpService = new EasBotpServiceImpl();
		customParam.put("billId", billIdSet);
		customParam.put("entryId", entryIdSet);
		customParam.put("isclinknumber", getScHandleParamProxy().getMajorDataParamArgs().getIscDataLinkNumber());
		// A default rule wins; if none is default or its id is empty, the first rule's id is used.
		// With no rules no EAS args are queued at all.
		List<BotpRule> ruleList = botpService.getRuleList("order", "receive", customParam);
		if (ruleList != null && !ruleList.isEmpty()) {
			Optional<BotpRule> first = ruleList.stream().filter(BotpRule::isDefRule).findFirst();
			if (first.isPresent()) {
				botpNumber = first.get().getId();
			}
			if (botpNumber == null || botpNumber.isEmpty()) {
				botpNumber = ruleList.get(0).getId();
			}
		}

		if (botpNumber != null && !botpNumber.isEmpty()) {
			Map<String, String> paramMap = ParamUtil.getParam("eae607fb000143ac", "recbillstatus", recOrgIdSet);
			// Replacing the values of existing keys is not a structural change to a HashMap, so it
			// is allowed during this iteration; an org with no configured status maps to null.
			for (Map.Entry<String, String> map : org_IdMap.entrySet()) {
				org_IdMap.put(map.getKey(), paramMap.get(map.getValue()));
			}

			if (ApiConfigUtil.hasEASScmConfig()) {
				ScmcUtil.putSplitStrategyMap(groupedData);
			}
			// groupedData now mixes the per-bill lists, keyed by bill id, with the billstatus1,
			// billstatus and botpNumber entries.
			groupedData.put("billstatus1", org_IdMap);
			groupedData.put("billstatus", ParamUtil.getParam("eae607fb000143ac", "recbillstatus"));
			groupedData.put("botpNumber", botpNumber);
			Map<String, Object> param = new HashMap<>();
			param.put("tobilltype", "receive");
			param.put("billtype", "pur_outstock");
			param.put("data", groupedData);
			param.put("action", "receive");
			param.put("code", "200");
			ApiUtil.putUserNUmberData(param, "scp_saloutstock", dynamicObjects);
			EASParamArgs easParamArgs = new EASParamArgs();
			easParamArgs.setFacade("facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade");
			easParamArgs.setMethod("doIerp2Receive");
			easParamArgs.setParamMap(param);
			easParamArgs.setDataServiceId(getScHandleParamProxy().getMajorDataParamArgs().getDataServiceId());
			getScHandleParamProxy().putDataHandleArgs(easParamArgs);
		}
	}
	@Override
	public void assembleXKHandleArgs(AssembleHandleArgs assembleHandleArgs) {
		// isExecute is true when no flow record with this number is found, or when the found
		// record has enable set to false.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("isc_service_flow", "enable",
				new QFilter[] {new QFilter("number", "=", "KD_SRM_SCP_Salout2CKReceive(CQ-XK)")});
		Boolean isExecute = Boolean.FALSE;
		if (dynamicObject != null) {
			isExecute = !dynamicObject.getBoolean("enable");
		}else {
			isExecute = Boolean.TRUE;
		}
		DynamicObject[] dynamicObjects = getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
		// The flow is checked first, but when auto receipt is off nothing is produced, not even
		// the flow message.
		Boolean autoReceive = isAutoReceive(dynamicObjects);
		if (!autoReceive)
			return;
		assembleXkHandleArgs(isExecute,dynamicObjects);
	}
	/**
	 * Builds the XK receipt payload only when isExecute is true, using the same row filters as the
	 * Cosmic receipt path and reading the extension mapping once for all bills.
	 */
	public void assembleXkHandleArgs(Boolean isExecute, DynamicObject[] dynamicObjects) {
		if(isExecute) {
			Map<String, Object> customParam = new HashMap<>(3);
			customParam.put("srctype", "order");
			customParam.put("targetBillType", "receive");
			Set<String> entryIdSet = new HashSet<>(dynamicObjects.length);
			Set<String> billIdSet = new HashSet<>(dynamicObjects.length);
			Map<String, Object> dataMap = new HashMap<>(8);
			Map<String, String> org_IdMap = new HashMap<>(1024);
			Set<String> recOrgIdSet = new HashSet<>(1024);
			// 获取销售出库扩展字段同步配置
			Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
			for (DynamicObject bill : dynamicObjects) {
				String billNo = bill.getString("billno");
				String billIdStr = bill.getString("id");
				DynamicObject org = bill.getDynamicObject("org");
				if (org != null) {
					recOrgIdSet.add(org.getString("id"));
					org_IdMap.put(org.getString("number"), org.getString("id"));
				}
				String extBillDataString = null;
				DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
				for (DynamicObject row : rows) {
					String entrystatus = row.getString("entrystatus");
					if ("B".equals(entrystatus)) {
						// Same row filter as the Cosmic path: voided rows, fully direct-shipped
						// rows and acceptance-type rows are not pushed as receipts.
						continue; // 作废状态不下推
					}
					boolean mftdirect = row.getBoolean("mftdirect");
					if (mftdirect) {
						continue; // 完全直运的行，不能下推收料
					}
					if (LineTypeUtil.isLineTypeacceptance(row)) {
						continue; // 验收行不下推收料
					}
					Map<String, Object> billInfoMap = new HashMap<>(16);
					String entryId = row.getString("id");
					String poBillId = row.getString("pobillid");
					String poEntryId = row.getString("poentryid");
					if (poBillId.isEmpty() || poEntryId.isEmpty())
						continue;
					entryIdSet.add(poEntryId);
					billIdSet.add(poBillId);
					// XK takes the lot from lot1 and also sends the row note, where the EAS path
					// reads lot and sends no note.
					billInfoMap.put("lot", row.getString("lot1"));
					billInfoMap.put("suplot", row.getString("suplot"));
					billInfoMap.put("srcEntryId", entryId);
					billInfoMap.put("qty", row.getBigDecimal("qty"));
					billInfoMap.put("billid", poBillId);
					billInfoMap.put("entryId", poEntryId);
					billInfoMap.put("srcBillNo", billNo);
					billInfoMap.put("srcBillId", billIdStr);
					billInfoMap.put("proddate", row.getDate("proddate"));
					billInfoMap.put("mfg", row.getDate("proddate"));
					billInfoMap.put("duedate", row.getDate("duedate"));
					billInfoMap.put("exp", row.getDate("duedate"));
					billInfoMap.put("unit", row.getDynamicObject("unit") == null ? "" : row.getDynamicObject("unit").getString("number"));
					billInfoMap.put("basicUnit",
							row.getDynamicObject("basicunit") == null ? "" : row.getDynamicObject("basicunit").getString("number"));
					billInfoMap.put("warehouse", row.getDynamicObject("warehouse") == null ? "" : row.getDynamicObject("warehouse").getString("number"));
					billInfoMap.put("location", "");
					billInfoMap.put("trace", row.getDynamicObject("trace") == null ? "" : row.getDynamicObject("trace").getString("number"));
					billInfoMap.put("supplierlot", row.getString("suplot"));
					billInfoMap.put("note", row.getString("note"));
					// 表头扩展字段只组装一次
					if (extBillDataString == null) {
						Map<String, String> billMap =  new HashMap<>(assembleAutoExtStockBill(bill, autoExtEntryPro));
						// 处理扩展信息
						extBillDataString = assembleExtDataString(billMap);
						billInfoMap.put("HOtherFields", extBillDataString);
					} else {
						billInfoMap.put("HOtherFields", extBillDataString);
					}
					billInfoMap.put("EOtherFields", assembleExtDataString(assembleAutoExtStockBill(row, autoExtEntryPro)));
					dataMap.put(entryId, billInfoMap);
				}
			}

			// When no row qualifies, nothing is queued and the rule lookup is skipped.
			if(CollectionUtils.isEmpty(dataMap))
				return;

			Map<String, Object> groupedData = new HashMap<>();
			// Rows are grouped under the sales bill id plus the pass number, and a group holds at
			// most one row per PO entry id. Example: bill 100 with rows on PO entries 7, 7 and 8
			// gives group 1000 with one row for 7 and the row for 8, and group 1001 with the other
			// row for 7. Which duplicate goes first follows dataMap's HashMap order.
			List<Object> valueList = new ArrayList<>(dataMap.values());
			int num = 0;
			while(!valueList.isEmpty()) {
				List<Object> unDoData = new ArrayList<>();
				for(Object value : valueList){
					Map<String, Object> data = (Map<String, Object>) value;
					String srcBillId = String.valueOf(data.get("srcBillId"));
					String entryId = String.valueOf(data.get("entryId"));
					String srcBillIdStr = srcBillId + num;
					List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(srcBillIdStr);
					if (list == null) {
						list = new ArrayList<>();
						list.add(data);
						groupedData.put(srcBillIdStr, list);
						continue;
					}
					boolean present = list.stream().filter(l -> {
						return l.get("entryId").equals(entryId);
					}).findAny().isPresent();
					if(!present) {
						list.add(data);
						groupedData.put(srcBillIdStr, list);
						continue;
					}
					unDoData.add(data);
				}
				valueList.clear();
				valueList.addAll(unDoData);
				num++;
			}

			String botpNumber = null;
			// The rule is chosen as on the EAS path, through the XK rule service; with no rule
			// nothing is queued and no message is set.
			BotpService botpService = new XkBotpServiceImpl();
			customParam.put("billId", billIdSet);
			customParam.put("entryId", entryIdSet);
			customParam.put("isclinknumber", getScHandleParamProxy().getMajorDataParamArgs().getIscDataLinkNumber());
			List<BotpRule> ruleList = botpService.getRuleList("order", "receive", customParam);
			if (ruleList != null && !ruleList.isEmpty()) {
				Optional<BotpRule> first = ruleList.stream().filter(BotpRule::isDefRule).findFirst();
				if (first.isPresent()) {
					botpNumber = first.get().getId();
				}
				if (botpNumber == null || botpNumber.isEmpty()) {
					botpNumber = ruleList.get(0).getId();
				}
			}

			if (botpNumber != null && !botpNumber.isEmpty()) {
				Map<String, String> paramMap = ParamUtil.getParam("eae607fb000143ac", "recbillstatus", recOrgIdSet);
				for (Map.Entry<String, String> map : org_IdMap.entrySet()) {
					org_IdMap.put(map.getKey(), paramMap.get(map.getValue()));
				}
				groupedData.put("billstatus1", org_IdMap);
				groupedData.put("billstatus", ParamUtil.getParam("eae607fb000143ac", "recbillstatus"));
				groupedData.put("botpNumber", botpNumber);
				Map<String, Object> param = new HashMap<>();
				param.put("tobilltype", "receive");
				param.put("billtype", "pur_outstock");
				param.put("data", groupedData);
				param.put("action", "receive");
				param.put("code", "200");
				ApiUtil.putUserNUmberData(param, "scp_saloutstock", dynamicObjects);
				XkParamArgs xkParamArgs = new XkParamArgs();
				// Unlike the EAS args, no facade is named here, only the method doIerp2Receive.
				xkParamArgs.setFacade("");
				xkParamArgs.setMethod("doIerp2Receive");
				xkParamArgs.setParamMap(param);
				xkParamArgs.setDataServiceId(getScHandleParamProxy().getMajorDataParamArgs().getDataServiceId());
				getScHandleParamProxy().putDataHandleArgs(xkParamArgs);
			}
		}else {
			// Reached only when the flow record exists and is enabled; the result carries a
			// message naming the flow instead of queued args.
			getScDataHandleResult().setMessage("execute isc_service_flow KD_SRM_SCP_Salout2CKReceive(CQ-XK)");
		}
	}

	/**
	 * 检查是否是自动生成收料、验收单
	 * @param dynamicObjects 销售出库单
	 */
	private Boolean isAutoReceive(DynamicObject[] dynamicObjects) {
		// Only the first bill's org is checked, and an empty bill array gives false. The result is
		// true when every value returned by the helper is true, which includes an empty result,
		// because allMatch on an empty stream returns true.
		if (dynamicObjects.length > 0) {
			DynamicObject org = dynamicObjects[0].getDynamicObject("org");
			Collection<Long> unitOrgIds = new HashSet<>(16);
			unitOrgIds.add((Long) org.getPkValue());
			Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
			return autoReceiptNoticeBill.values().stream().allMatch(row -> row);
		}
		return false;
	}

	@Override
	public void easCallBack(ScDataHandleResult scDataHandleResult) {
		storeAutoTrdReceiveBillNo(scDataHandleResult);
	}

	@Override
	public void xkCallBack(ScDataHandleResult scDataHandleResult) {
		storeAutoTrdReceiveBillNo(scDataHandleResult);
	}

	/**
	 * 临时存储自动生成收料信息
	 * 
	 * @param scDataHandleResult
	 */
	private void storeAutoTrdReceiveBillNo(ScDataHandleResult scDataHandleResult) {
		// A null message is ignored, and an empty JSON object leads to no update. Any parse or
		// update failure, even an Error, is logged and swallowed, so the callback itself does not
		// fail.
		String message = scDataHandleResult.getMessage();
		if (message != null) {
			Map<String, Object> messageMap = new HashMap<>();
			try {
				messageMap.putAll(JacksonJsonUtil.fromJson(message, Map.class));
				if (!messageMap.isEmpty()) {
					ScpAutoStockBillHelper.updateSalOutStockReceiptBillNO(messageMap);
				}
			} catch (Throwable throwable) {
				logger.error(ExceptionUtil.getStackTrace(throwable));
			}
		}
	}

	/**
	 * 组装其他属性字段
	 * 
	 * @param billMap
	 * @return
	 */
	private String assembleExtDataString(Map<String, String> billMap) {
		// Writes each entry as key:value; so {color=red, size=L} gives color:red;size:L; and an
		// empty map gives an empty string. The order is that of the map passed in; the XK header
		// map is a HashMap copy, so its order is not the insertion order.
		StringBuilder extDataString = new StringBuilder();
		for (Map.Entry<String, String> entry : billMap.entrySet()) {
			extDataString.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
		}
		return extDataString.toString();
	}

}
