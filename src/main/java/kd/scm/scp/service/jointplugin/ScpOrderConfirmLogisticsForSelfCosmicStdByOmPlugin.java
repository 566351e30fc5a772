/*
 * Writes the confirmed logistics (shipment-confirmed) status back to the upstream order for PM
 * outsourcing bills. Only rows whose business type number passes isPmOmBussinessType are kept.
 * When the license mode type is 2 or 4, the distinct order entry ids go to
 * SfcSupColService.upOutSendLogisticsStatus. In all other modes, the distinct order bill ids go to
 * OmPurOrderOpmService.writeBackStatus under the logisticsstatus key for pm_om_purorderbill. Both
 * branches send LogisticsStatusEnum.CONFIRM as a GATHERMAP param.
 */
package kd.scm.scp.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * description: 回写上游订单的物流（确认发货）状态
 */
public final class ScpOrderConfirmLogisticsForSelfCosmicStdByOmPlugin extends AbstractCustomParamPlugin {

	@Override
	public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
		List<DynamicObject> queryDynamicObjects = queryDynamicObjects(pkIds);
		// Rows whose business type number is not a PM outsourcing type are dropped here.
		return queryDynamicObjects.stream()
				.filter(dy -> BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype")))
				.collect(Collectors.toList());
	}

	@Override
	protected Collection<String> getProperty() {
		Set<String> propertys = new HashSet<>(1);
		// The aliases give one row per material entry, with its order bill id and entry id as
		// plain columns.
		propertys.add("materialentry.pobillid pobillid");
		propertys.add("materialentry.poentryid poentryid");
		propertys.add("businesstype.number businesstype");
		return propertys;
	}

	@Override
	protected Set<String> getGroupKeys() {
		Set<String> groupKey = new HashSet<>(1);
		groupKey.add("pobillid");
		groupKey.add("poentryid");
		groupKey.add("businesstype");
		return groupKey;
	}

	@Override
	public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

		// Empty or null input returns null, and no call is made.
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			return null;
		}
		ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();

		int modeType = LicenseServiceHelper.getModeType();
		boolean isxk = modeType == 2 || modeType == 4;
		// In this mode, entry-level ids are sent to the sfc service. In other modes, bill-level
		// ids are sent to the pm service.
		if (isxk) {
			Set<Long> confirmIdSet = new HashSet<>();
			for (DynamicObject bill : dynamicObjects) {
				String poentryid = bill.getString("poentryid");
				// Blank or null entry ids are skipped. Non-numeric ids make Long.parseLong throw.
				if (poentryid == null || poentryid.trim().isEmpty()) {
					continue;
				}
				confirmIdSet.add(Long.parseLong(poentryid));
			}
			List<Long> confirmIds = new ArrayList<>(confirmIdSet);
			// Unlike the confirm-status plugin, this branch configures the call even when no entry
			// id was collected, sending an empty entryids list.
			scMultiParamArgs.setCloudId("mmc");
			scMultiParamArgs.setAppId("sfc");
			scMultiParamArgs.setServiceName("SfcSupColService");
			scMultiParamArgs.setMethodName("upOutSendLogisticsStatus");

			Map<String, Object> logisticsMap = new HashMap<>(2);
			logisticsMap.put("status", LogisticsStatusEnum.CONFIRM.getVal());
			// For example, entry ids "5", "5" and "6" send entryids [5, 6].
			logisticsMap.put("entryids", new ArrayList<>(confirmIds));
			scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
			scMultiParamArgs.setParamMap(logisticsMap);
		} else {
			// This call goes to the same service and method as the confirm-status plugin. Only the
			// logisticsstatus key differs from the confirmstatus key used there.
			scMultiParamArgs.setCloudId("scmc");
			scMultiParamArgs.setAppId("pm");
			scMultiParamArgs.setServiceName("OmPurOrderOpmService");
			scMultiParamArgs.setMethodName("writeBackStatus");
			String entityKey = "pm_om_purorderbill";
			scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
			Set<Long> confirmIdSet = new HashSet<>();
			for (DynamicObject bill : dynamicObjects) {
				String poBillId = bill.getString("pobillid");
				// Entries sharing one order bill collapse to a single id. For example, pobillid
				// "10" on two entries sends ids [10].
				if (poBillId == null || poBillId.trim().isEmpty()) {
					continue;
				}
				confirmIdSet.add(Long.parseLong(poBillId));
			}
			List<Long> confirmIds = new ArrayList<>(confirmIdSet);
			Map<String, Object> confirmMap = new HashMap<>(2);
			confirmMap.put("logisticsstatus", LogisticsStatusEnum.CONFIRM.getVal());
			confirmMap.put("ids", confirmIds);
			confirmMap.put("entity", entityKey);
			scMultiParamArgs.setParamMap(confirmMap);
		}
		return scMultiParamArgs;
	}
}
