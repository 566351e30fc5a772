/*
 * Sends supplier confirmations of entry rows to the pm app's supUpdateChase service and checks its
 * reply. getProperty names the fields to read and aliases each materialentry field to a flat name.
 * getGroupKeys lists those aliases as the fields that take part in merging. assembleJointParam
 * keeps only the rows the supplier has confirmed but purchasing has not, maps each one to the
 * target's keys and wraps the list as a GATHERMAP call to PurChaseService. callBack parses the
 * JSON reply and throws KDBizException unless it holds success set to true.
 */
package kd.scm.scp.service.jointplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * @description: 追货计划供应商确认-同步插件
 */
public class ScpChasingPlanConfirmFoCosmicStdPlugin extends AbstractCustomParamPlugin {

    /**
     * @description: 根据主键id数组返回单据数据。
     * @parameter: 主键id数组
     */
	public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
		// Delegates to the inherited queryDynamicObjects with the ids unchanged.
		return queryDynamicObjects(pkIds);
	}

	/**
	 * @description: 查询字段集合
	 */
	protected Collection<String> getProperty() {
		// Each entry field is read as "materialentry.x x", so assembleJointParam reads it by the
		// plain alias. Renaming an alias here means changing it there and in getGroupKeys too.
		Set<String> propertys = new HashSet<>(1);
		propertys.add("id");
		propertys.add("billno");
		propertys.add("materialentry.srcbillno srcbillno");
		propertys.add("materialentry.srcbillid srcbillid");
		propertys.add("materialentry.srcbillentryid srcbillentryid");
		propertys.add("materialentry.originbillentryid originbillentryid");
		propertys.add("materialentry.poentryid poentryid");
		propertys.add("materialentry.promiseqty promiseqty");
		propertys.add("materialentry.promisedate promisedate");
		propertys.add("materialentry.estimateddeliverydate estimateddeliverydate");
		propertys.add("materialentry.supplierremark supplierremark");
		propertys.add("materialentry.suppliercfmstatus suppliercfmstatus");
		propertys.add("materialentry.suppliercfm suppliercfm");
		propertys.add("materialentry.suppliercfmdate suppliercfmdate");
		propertys.add("materialentry.seq seq");
		propertys.add("materialentry.chasenote chasenote");
		propertys.add("materialentry.isadjust isadjust");
		propertys.add("materialentry.issplit issplit");// 拆分行
		propertys.add("materialentry.purcfmstatus purcfmstatus");// 采购确认状态
		return propertys;
	}

	/**
	 * @description: 联合汇总 关键字段集合。即表体中拟参与合并的字段集合。
	 */
	protected Set<String> getGroupKeys() {
		// Every alias from getProperty is listed except id and billno.
		Set<String> groupKey = new HashSet<>(16);
		groupKey.add("srcbillno");//邻采订单
		groupKey.add("srcbillid");//邻采订单
		groupKey.add("srcbillentryid");//邻采订单分录
		groupKey.add("originbillentryid");//源分录ID
		groupKey.add("poentryid");//采购订单分录ID
		groupKey.add("promiseqty");//确认数量
		groupKey.add("promisedate");//承诺到货日期
		groupKey.add("estimateddeliverydate");//预计发货日期
		groupKey.add("supplierremark");//供应商备注
		groupKey.add("chasenote");//追单备注
		groupKey.add("suppliercfm");//供应商确认人
		groupKey.add("suppliercfmdate");//供应商确认日期
		groupKey.add("suppliercfmstatus");//供应商确认状态
		groupKey.add("seq");//序号
		groupKey.add("isadjust");//调整行
		groupKey.add("issplit");//拆分行
		groupKey.add("purcfmstatus");//采购确认状态
		return groupKey;
	}

	/**
	 * @description: 组装服务参数
	 */
	protected ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
		List<Map<String, Object>> list = new ArrayList<>(8);

		for(DynamicObject dy : dynamicObjects) {
			String suppliercfmstatus = dy.getString("suppliercfmstatus");//供应商确认状态
			String purcfmstatus = dy.getString("purcfmstatus");//采购确认状态

			// For example, suppliercfmstatus B with purcfmstatus A or empty is sent, B with B is
			// skipped, and any other supplier status is skipped. If no row qualifies, the call is
			// still built, with an empty list.
			if("B".equals(suppliercfmstatus) && !("B".equals(purcfmstatus))){
				Map<String, Object> data = new HashMap<>(8);

				//源单编号
				String srcbillno = dy.getString("srcbillno");
				data.put("billno", srcbillno);

				String srcbillid = dy.getString("srcbillid");
				// Ids come back as strings and are parsed to Long. A blank id leaves its key out
				// rather than sending null, and a non-numeric id makes Long.parseLong throw
				// NumberFormatException.
				if (StringUtils.isNotBlank(srcbillid)){
					data.put("billid",Long.parseLong(srcbillid));
				}
				//源单分录ID
				String srcbillentryid = dy.getString("srcbillentryid");
				if (StringUtils.isNotBlank(srcbillentryid)){
					data.put("billentryid",Long.parseLong(srcbillentryid));
				}

				//源明细行ID
				String originbillentryid = dy.getString("originbillentryid");
				Boolean issplit = dy.getBoolean("issplit");
				// oldbillentryid is sent only for split rows; other rows omit the key even when
				// originbillentryid is set.
				if (issplit){
					if (StringUtils.isNotBlank(originbillentryid)) {
						data.put("oldbillentryid", Long.parseLong(originbillentryid));
					}
				}

				//采购订单分录ID
				String poentryid = dy.getString("poentryid");
				if (StringUtils.isNotBlank(poentryid)) {
					data.put("orderbillentryid", Long.parseLong(poentryid));
				}
				//承诺数量
				BigDecimal promiseqty = dy.getBigDecimal("promiseqty");
				// The quantity and dates are copied as read, so a null value is sent as a key with
				// a null value.
				data.put("suparrivalqty", promiseqty);

				//承诺到货日期
				Date promisedate = dy.getDate("promisedate");
				data.put("suparrivaldate", promisedate);
				//预计发货日期
				Date estimateddeliverydate = dy.getDate("estimateddeliverydate");
				data.put("supshipmentdate", estimateddeliverydate);
				//供应商确认人
				Long suppliercfm = dy.getLong("suppliercfm");
				data.put("supcfmuser", suppliercfm);
				//供应商确认日期
				Date suppliercfmdate = dy.getDate("suppliercfmdate");
				data.put("supcfmtime", suppliercfmdate);
				//序号
				Object seq = dy.get("seq");
				data.put("seq", seq);
				//调整行
				Boolean isadjust = dy.getBoolean("isadjust");
				data.put("ismodify", isadjust);
				//追单备注
				String chasenote = dy.getString("chasenote");
				data.put("chasecomment", chasenote);
				list.add(data);
			}
		}

		// The target is fixed: cloud scmc, app pm, service PurChaseService, method supUpdateChase,
		// with the parameters passed as GATHERMAP.
		ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
		scMultiParamArgs.setCloudId("scmc");
		scMultiParamArgs.setAppId("pm");
		scMultiParamArgs.setServiceName("PurChaseService");
		scMultiParamArgs.setMethodName("supUpdateChase");
		scMultiParamArgs.setParamType(MServiceParamType.GATHERMAP);

		// 数据体
		Map<String, Object> map = new HashMap<>(2);
		// All qualifying rows travel together under the single key list.
		map.put("list", list);
		scMultiParamArgs.setParamMap(map);

		return scMultiParamArgs;
	}

	/**
	 * @description: 校验服务返回结果，失败时抛出异常。
	 */
	@Override
	public void callBack(MultiDataHandleResult scDataHandleResult) {
		// The base handling runs first. The checks below then throw the same localized error when
		// the reply is missing, is an empty JSON object or has no success key.
		super.callBack(scDataHandleResult);
		Object resultMessage = scDataHandleResult.getMessage();
		if (resultMessage == null) {
			throw new KDBizException(ResManager.loadKDString( "很抱歉，功能出错以致无法使用。请稍后再试或联系管理员。","ScpChasingPlanConfirmFoCosmicStdPlugin_0","scm-scp-mservice"));
		}
		Map<String,Object> messageMap = new HashMap<>();
		// The reply text is parsed as a JSON object into a Map and copied into messageMap.
		Map messageResultMap = SerializationUtils.fromJsonString(resultMessage.toString(), Map.class);
		messageMap.putAll(messageResultMap);
		if(CollectionUtils.isEmpty(messageMap)){
			throw new KDBizException(ResManager.loadKDString( "很抱歉，功能出错以致无法使用。请稍后再试或联系管理员。","ScpChasingPlanConfirmFoCosmicStdPlugin_0","scm-scp-mservice"));
		}
		Object success = messageMap.get("success");
		if(success == null){
			throw new KDBizException(ResManager.loadKDString( "很抱歉，功能出错以致无法使用。请稍后再试或联系管理员。","ScpChasingPlanConfirmFoCosmicStdPlugin_0","scm-scp-mservice"));
		}
		// success is cast to Boolean, so a reply holding it as another type raises
		// ClassCastException; false throws with the reply's message text.
		if(!(Boolean)success){
			Object message = messageMap.get("message");
			throw new KDBizException((String)message);
		}
	}
}
