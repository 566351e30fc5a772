/*
 * Sends the promise dates of confirmed order lines back to the purchase order service in the pm
 * app. getDynamicObjects first narrows the bills to the PM/OM business type. assembleJointParam
 * then groups their lines by purchase order id and builds one GATHERMAP call to
 * writeBackPromiseDate. getProperty names the aliased fields that both of those methods read.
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
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.common.util.DateUtil;

/**
 * 订单确认后写回承诺发货日期
 */
public final class ScpOrderConfirmPromiseDateForSelfCosmicStdByOmPlugin extends AbstractCustomParamPlugin {


	@Override
	public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
		// Keeps only the bills whose businesstype alias passes isPmOmBussinessType; every other
		// bill is dropped before any parameters are built.
		List<DynamicObject> queryDynamicObjects = queryDynamicObjects(pkIds);
		return queryDynamicObjects.stream().filter(x->BussinessTypeUtils.isPmOmBussinessType(x.getString("businesstype"))).collect(Collectors.toList());
	}

	@Override
	protected Collection<String> getProperty() {
		Set<String> propertys = new HashSet<String>(1);
		// The aliases pobillid, poentryid, promiseday and businesstype are the exact keys read in
		// getDynamicObjects and assembleJointParam, so renaming one here means renaming it there
		// too.
		propertys.add("materialentry.pobillid pobillid,materialentry.poentryid poentryid,materialentry.promiseday promiseday");
		propertys.add("businesstype.number businesstype");
		return propertys;
	}

	@Override
	public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

		if (CollectionUtils.isEmpty(dynamicObjects)) {
			return null;
		}
		// When the license mode type is 2 or 4, no call is built and null is returned.
		int modeType = LicenseServiceHelper.getModeType();
		boolean isxk = modeType == 2 || modeType == 4;
		if (isxk)
			return null;
		ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
		scMultiParamArgs.setCloudId("scmc");
		scMultiParamArgs.setAppId("pm");
		scMultiParamArgs.setServiceName("OmPurOrderOpmService");
		scMultiParamArgs.setMethodName("writeBackPromiseDate");
		scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);
		Map<Long, List<Map<String, Object>>> structdata = new HashMap();
		for (DynamicObject bill : dynamicObjects) {
			// Lines with a null or blank pobillid are skipped. poentryid is not checked and must
			// parse as a long.
			String poBillId = bill.getString("pobillid");
			if (null == poBillId || poBillId.trim().isEmpty())
				continue;
			Long pmBillId = Long.parseLong(poBillId);
			// Get-or-create: the list is put back on every pass so that a newly created list lands
			// in the map. For example, lines (100, e1), (100, e2) and (200, e3) give {100: [e1,
			// e2], 200: [e3]}.
			List<Map<String, Object>> batchBills = structdata.get(pmBillId);
			if (batchBills == null) {
				batchBills = new ArrayList(16);
			}

			Map<String, Object> billEntryMap = new HashMap(2);
			billEntryMap.put("entryId", Long.valueOf(bill.getString("poentryid")));
			billEntryMap.put("promiseDate", DateUtil.date2str(bill.getDate("promiseday"), "yyyy-MM-dd"));
			batchBills.add(billEntryMap);
			structdata.put(pmBillId, batchBills);
		}
		Map<String, Object> params = new HashMap<String, Object>(1);
		// There is one entry per purchase order, in HashMap iteration order. If every line was
		// skipped, batchBills is an empty list and the args are still returned.
		List<Map<String, Object>> batchBills = new ArrayList<Map<String, Object>>(structdata.size());
		for (Map.Entry<Long, List<Map<String, Object>>> entry : structdata.entrySet()) {
			Map<String, Object> batchBillsMap = new HashMap<String, Object>();
			batchBillsMap.put("orderBillId", entry.getKey());
			batchBillsMap.put("billEntry", entry.getValue());
			batchBills.add(batchBillsMap);
		}
		params.put("batchBills", batchBills);
		scMultiParamArgs.setParamMap(params);
		return scMultiParamArgs;
	}

}
