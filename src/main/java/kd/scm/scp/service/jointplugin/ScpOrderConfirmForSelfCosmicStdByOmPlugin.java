/*
 * Writes a confirmed status back to the upstream order for PM outsourcing bills. Only rows whose
 * business type number passes isPmOmBussinessType are kept. When the license mode type is 2 or 4,
 * the distinct order entry ids go to SfcSupColService.upOutSendConfirmStatus. In all other modes,
 * the distinct order bill ids go to OmPurOrderOpmService.writeBackStatus for the
 * pm_om_purorderbill entity. Both branches send ConfirmStatusEnum.CONFIRM, with the params marked
 * GATHERMAP.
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
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * description: 回写上游订单的确认状态
 */
public final class ScpOrderConfirmForSelfCosmicStdByOmPlugin extends AbstractCustomParamPlugin {

	@Override
	public List<DynamicObject> getDynamicObjects(Long[] pkIds) {

		List<DynamicObject> queryDynamicObjects = queryDynamicObjects(pkIds);

		// Rows that are not a PM outsourcing business type are filtered out before the params are
		// assembled.
		return queryDynamicObjects.stream()
				.filter(dy -> BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype")))
				.collect(Collectors.toList());
	}

	@Override
	protected Collection<String> getProperty() {
		Set<String> propertys = new HashSet<>(1);
		// The aliases flatten material entry fields into one row per entry, so pobillid and
		// poentryid can be read directly.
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
		// This object is returned as-is when the mode 2/4 branch finds no entry ids, so in that
		// case the result carries no service settings or params.
		ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();

		int modeType = LicenseServiceHelper.getModeType();
		boolean isxk = modeType == 2 || modeType == 4;
		// In this mode, entry-level ids are sent. In other modes, bill-level ids are sent.
		if (isxk) {
			Set<Long> poentryIds = new HashSet<>(8);
			for (DynamicObject bill : dynamicObjects) {
				String poentryid = bill.getString("poentryid");
				// Blank or null entry ids are skipped. Non-numeric ids make Long.parseLong throw.
				if (poentryid == null || poentryid.trim().isEmpty()) {
					continue;
				}
				poentryIds.add(Long.parseLong(poentryid));
			}
			// For example, rows with entry ids "5", "5" and "6" send entryids [5, 6].
			if (!poentryIds.isEmpty()) {
				scMultiParamArgs = new ScMultiCosmicStdParamArgs();
				scMultiParamArgs.setCloudId("mmc");
				scMultiParamArgs.setAppId("sfc");
				scMultiParamArgs.setServiceName("SfcSupColService");
				scMultiParamArgs.setMethodName("upOutSendConfirmStatus");
				Map<String, Object> logisticsMap = new HashMap<>(2);
				logisticsMap.put("status", ConfirmStatusEnum.CONFIRM.getVal());
				logisticsMap.put("entryids", new ArrayList<>(poentryIds));
				scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
				scMultiParamArgs.setParamMap(logisticsMap);
			}
		} else {

			// In this branch the call is configured even if no bill id survives the loop below, in
			// which case ids is an empty list.
			scMultiParamArgs.setCloudId("scmc");
			scMultiParamArgs.setAppId("pm");
			scMultiParamArgs.setServiceName("OmPurOrderOpmService");
			scMultiParamArgs.setMethodName("writeBackStatus");
			String entityKey = "pm_om_purorderbill";
			Set<Long> confirmIdSet = new HashSet<>();
			for (DynamicObject bill : dynamicObjects) {
				String poBillId = bill.getString("pobillid");
				// Rows sharing one order bill collapse to a single id. For example, pobillid "10"
				// on two entries gives ids [10].
				if (poBillId == null || poBillId.trim().isEmpty()) {
					continue;
				}
				confirmIdSet.add(Long.parseLong(poBillId));
			}
			List<Long> confirmIds = new ArrayList<>(confirmIdSet);
			Map<String, Object> confirmMap = new HashMap<>(2);
			confirmMap.put("confirmstatus", ConfirmStatusEnum.CONFIRM.getVal());
			confirmMap.put("ids", confirmIds);
			confirmMap.put("entity", entityKey);
			scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
			scMultiParamArgs.setParamMap(confirmMap);
		}
		return scMultiParamArgs;
	}
}
