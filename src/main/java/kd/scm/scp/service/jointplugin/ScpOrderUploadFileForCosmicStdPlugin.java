/*
 * Builds the remote-call parameters that pass an order's attachment change to
 * PurOrderService.changeOrderBillAttachment. A call is made only when at least one incoming row's
 * business type fails BussinessTypeUtils.isPmOmBussinessType, the complement of the ByOm variant.
 * The rows only gate the call; the payload is built from the custom parameters orderBillId,
 * attachmentList and type and sent as one JSON string.
 */
package kd.scm.scp.service.jointplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

public final class ScpOrderUploadFileForCosmicStdPlugin extends AbstractCustomParamPlugin {

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // Negated check: rows passing isPmOmBussinessType belong to
        // ScpOrderUploadFileForCosmicStdByOmPlugin, and if none remain no call is made.
        List<DynamicObject> dys = dynamicObjects.stream().filter(dy -> !BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dys))
            return null;

        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        scMultiParamArgs.setCloudId("scmc");
        scMultiParamArgs.setAppId("pm");
        scMultiParamArgs.setServiceName("PurOrderService");
        scMultiParamArgs.setMethodName("changeOrderBillAttachment");
        Map<String, Object> paramMap = new HashMap<>(8);
        String orderBillId = (String) getMultiCustomParam().get("orderBillId");
        String attachmentList = (String) getMultiCustomParam().get("attachmentList");
        // A blank orderBillId or attachmentList returns null, and no call is made.
        if (StringUtils.isBlank(orderBillId) || StringUtils.isBlank(attachmentList)) {
            return null;
        }
        // attachmentList is parsed as a JSON array so it nests as an array in the serialized
        // payload. orderBillId must parse as a long, or NumberFormatException is thrown.
        JSONArray parseArray = JSON.parseArray(attachmentList);
        paramMap.put("orderBillId", Long.valueOf(orderBillId));
        paramMap.put("type", getMultiCustomParam().get("type"));
        paramMap.put("attachmentList", parseArray);
        scMultiParamArgs.setParamType(MServiceParamType.PARAMLIST);
        Map<String, Object> scMultiParamMap = new LinkedHashMap<>(16);
        // The map is serialized once and stored under the single key parameter for the PARAMLIST
        // call.
        scMultiParamMap.put("parameter", JSON.toJSONString(paramMap));
        scMultiParamArgs.setParamMap(scMultiParamMap);
        scMultiParamArgs.setIsnewTx(false);
        return scMultiParamArgs;

    }
}
