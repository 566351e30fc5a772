/*
 * Notifies the PM outsourcing service that a supplier has handled order changes, by setting the
 * confirm status on the linked outsourcing purchase order bills. getDynamicObjects keeps only rows
 * whose business type number passes BussinessTypeUtils.isPmOmBussinessType. assembleJointParam
 * delegates to the static noticeOmAfterSupplierHandle with status "B". That method maps each row's
 * sourcebillid to the srcbillid values on the matching pur_order material entries, and packs those
 * values with the entity key and status into the call params. It returns null for empty input, or
 * when the license mode type is 2 or 4.
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * description: 调用pm服务更新委外采购订单的确认状态
 */
public final class ScpOrderChangeConfirmForSelfCosmicByOmStdPlugin extends AbstractCustomParamPlugin {

	@Override
	public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
		// Rows whose business type is not a PM outsourcing type are dropped before any params are
		// assembled.
		List<DynamicObject> queryDynamicObjects = queryDynamicObjects(pkIds);
		return queryDynamicObjects.stream()
				.filter(dy -> BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype")))
				.collect(Collectors.toList());
	}

	@Override
	protected Collection<String> getProperty() {
		Set<String> propertys = new HashSet<>(1);
		propertys.add("sourcebillid");
		// The business type number is aliased to businesstype, which is the field the filter in
		// getDynamicObjects reads.
		propertys.add("businesstype.number businesstype");
		return propertys;
	}

	@Override
	protected Set<String> getGroupKeys() {
		Set<String> groupKey = new HashSet<>(1);
		groupKey.add("sourcebillid");
		groupKey.add("businesstype");
		return groupKey;
	}

	@Override
	public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
		return noticeOmAfterSupplierHandle(dynamicObjects, "B");
	}

	/**
	 * The status is passed in, not fixed, so callers choose the confirm status value to send.
	 */
	public static ScMultiCosmicStdParamArgs noticeOmAfterSupplierHandle(List<DynamicObject> dynamicObjects,
			String status) {
		if (dynamicObjects != null && !dynamicObjects.isEmpty()) {

			// When the license mode type is 2 or 4, null is returned and no call is made.
			int modeType = LicenseServiceHelper.getModeType();
			boolean isxk = modeType == 2 || modeType == 4;
			if (isxk) {// 此授权模式下不调用接口
				return null;
			}

			ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
			scMultiParamArgs.setCloudId("scmc");
			scMultiParamArgs.setAppId("pm");
			scMultiParamArgs.setServiceName("OmWxPurOrderBillService");
			scMultiParamArgs.setMethodName("updateWxPurOrderBillConfirmStatus");
			Map<String, Object> omxOrderMessage = new HashMap<>(3);
			// Each remaining row contributes its sourcebillid, which is used as a pur_order id.
			Object[] sourceId = dynamicObjects.stream().map(bill -> bill.getLong("sourcebillid")).toArray();
			// 根据采购订单查询分录上的来源单据id
			DynamicObjectCollection omXIds = QueryServiceHelper.query("pur_order", "materialentry.srcbillid",
					new QFilter[] { new QFilter("id", "in", sourceId) });
			// One value is collected per pur_order material entry, with no de-duplication. For
			// example, two entries pointing to the same source bill 77 give [77, 77].
			List<Object> ids = omXIds.stream().map(id -> id.get("materialentry.srcbillid"))
					.collect(Collectors.toList());

			omxOrderMessage.put("entry", "pm_om_wxpurorderbill");
			omxOrderMessage.put("ids", ids);
			omxOrderMessage.put("confirmstatus", status);
			scMultiParamArgs.setParamMap(omxOrderMessage);
			return scMultiParamArgs;
		}
		// A null or empty list returns null.
		return null;
	}
}
