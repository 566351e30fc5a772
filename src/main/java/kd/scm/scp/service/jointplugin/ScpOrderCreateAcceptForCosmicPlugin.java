/*
 * Builds the cross-app call that pushes purchase order lines into acceptance bills in the pur app.
 * The enable check reads one boolean parameter once, when the plugin is created.
 * assembleJointParam walks every material line and hands each acceptance-type line to
 * ScpAutoSalOutStockPlugin.buildParam, which fills the shared push collections.
 * executeAcceptService then wraps those collections together with the bill status configured for
 * the orders' org.
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.scp.business.ScpAutoStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.service.scpsaloutstock.ScpAutoSalOutStockPlugin;

public final class ScpOrderCreateAcceptForCosmicPlugin extends AbstractCustomParamPlugin {
	/**
	 * Read once at construction and kept in a final field, so a later change to the parameter is
	 * only seen by a new plugin instance.
	 */
	private final Boolean isautoaccept = ParamUtil.getBooleanParam("eae607fb000143ac", "isautoaccept");

	@Override
	public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
		return super.loadDynamicObjects(pkIds);
	}

	/**
	 * Gives the same answer for every bill list, including an empty one; the bills themselves are
	 * not inspected.
	 */
	@Override
	protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
		// 获取是否生成验收单时，直接获取参数
		return isautoaccept;
	}

	@Override
	public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
		// Stays null, so no call is built, when the receipt version check fails or when no line is
		// of an acceptance type.
		ScMultiCosmicStdParamArgs scMultiParamArgs = null;
		// 使用收货生效版本，走新逻辑；否则，不走集成
		if (ScmcUtil.checkReceiptVersion()) {
			// 下推单据参数(key:采购订单id，id:分录id集合)
			Map<Long, Collection<Long>> pushAcceptOrderData = new LinkedHashMap<>(20);
			LinkedHashMap<String, List<Map<String, String>>> rowAcceptSalOutInfoMap = new LinkedHashMap<>(56);
			Set<String> acceptSalOutEntryIds = new HashSet<>(16);
			Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();
			Set<String> recOrgIdSet = new HashSet<>(8);
			// Overwritten for each bill that has an org, so after the loop it holds the org of the
			// last such bill. It stays empty if no bill has an org.
			String orgId = "";
			for (DynamicObject bill : dynamicObjects) {
				// 获取行
				DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
				for (DynamicObject row : rows) {
					// 若行类型需生成验收单，则组装参数
					boolean lineTypeacceptance = LineTypeUtil.isLineTypeacceptance(row);
					if (lineTypeacceptance) {
						// The final true flag selects the acceptance path; the receipt notice
						// plugin passes false to the same helper.
						ScpAutoSalOutStockPlugin.buildParam(bill, row, pushAcceptOrderData, rowAcceptSalOutInfoMap, acceptSalOutEntryIds, autoExtEntryPro, true);
					}
				}
				// 收集采购订单所属组织
				DynamicObject org = bill.getDynamicObject("org");
				if (org != null) {
					recOrgIdSet.add(org.getString("id"));
					orgId = org.getString("id");
				}
			}
			// 根据采购订单所组织获取生成单据状态（暂存或提交）
			Map<String, String> billstatusMap = ParamUtil.getParam("eae607fb000143ac", "acceptbillstatus", recOrgIdSet);
			// 使用准备的数据进行下推
			if (!CollectionUtils.isEmpty(pushAcceptOrderData)) {
				// Reached only when at least one order has collected entry ids, so an empty push
				// never produces a service call.
				scMultiParamArgs = new ScMultiCosmicStdParamArgs();
				scMultiParamArgs.setCloudId("scm");
				scMultiParamArgs.setAppId("pur");
				scMultiParamArgs.setServiceName("IPurAcceptApplyToPuracceptbillService");
				scMultiParamArgs.setMethodName("acceptApplyToPuracceptbill");
				scMultiParamArgs.setParamMap(executeAcceptService(pushAcceptOrderData, rowAcceptSalOutInfoMap, acceptSalOutEntryIds, orgId, billstatusMap));
			}
		}
		return scMultiParamArgs;
	}

	/**
	 * 组装数据，生成验收单
	 */
	private Map<String, Object> executeAcceptService(Map<Long, Collection<Long>> pushOrderData, LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap, Set<String> salOutEntryIds, String orgId, Map<String, String> billstatusMap) {
		Map<String, Object> toStockParamMap = new HashMap<>(2);
		toStockParamMap.put("sourceEntity", "pm_purorderbill");
		toStockParamMap.put("targetEntity", "pm_puracceptbill");
		toStockParamMap.put("pushOrderData", pushOrderData);
		toStockParamMap.put("rowSalOutInfoMap", rowSalOutInfoMap);
		toStockParamMap.put("salOutEntryIds", salOutEntryIds);
		// isAmountCriterion is sent as the string false, not as a Boolean.
		toStockParamMap.put("isAmountCriterion", "false");
		// billstatus is added only when the parameter map has an entry for orgId. Otherwise the
		// key is absent, which is also the case when orgId is still empty.
		if (billstatusMap.containsKey(orgId)) {
			toStockParamMap.put("billstatus", billstatusMap.get(orgId));
		}
		return toStockParamMap;
	}
}
