/*
 * Builds the remote-call parameters that pass an order's attachment change on when at least one
 * incoming row's business type passes BussinessTypeUtils.isPmOmBussinessType. The rows only gate
 * the call; the payload comes from the custom parameters orderBillId, attachmentList and type.
 * Licence mode types 2 and 4 target SfcSupColService.changeOutSendBillAttachment, and all others
 * target OmPurOrderOpmService.writebackAttachment. Both branches build the same PARAMLIST payload:
 * a single JSON string under the key parameter.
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
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

public final class ScpOrderUploadFileForCosmicStdByOmPlugin extends AbstractCustomParamPlugin {

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // Unlike the logistics plugins, filtering happens here rather than in getDynamicObjects,
        // and the rows are read only for their businesstype.
        List<DynamicObject> dys = dynamicObjects.stream().filter(dy -> BussinessTypeUtils.isPmOmBussinessType(dy.getString("businesstype"))).collect(Collectors.toList());
        // No matching row means no call.
        if (CollectionUtils.isEmpty(dys))
            return null;

        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        int modeType = LicenseServiceHelper.getModeType();
        boolean isxk = modeType == 2 || modeType == 4;
        if (isxk) {
            scMultiParamArgs.setCloudId("mmc");
            scMultiParamArgs.setAppId("sfc");
            scMultiParamArgs.setServiceName("SfcSupColService");
            scMultiParamArgs.setMethodName("changeOutSendBillAttachment");
            Map<String, Object> paramMap = new HashMap<>(8);
            String orderBillId = (String) getMultiCustomParam().get("orderBillId");
            String attachmentList = (String) getMultiCustomParam().get("attachmentList");
            // A missing or blank orderBillId or attachmentList also cancels the call by returning
            // null, even when matching rows exist.
            if (StringUtils.isBlank(orderBillId) || StringUtils.isBlank(attachmentList)) {
                return null;
            }
            // attachmentList must be JSON array text. Parsing it lets it be re-serialized as a
            // nested array rather than a quoted string inside the outgoing JSON.
            JSONArray parseArray = JSON.parseArray(attachmentList);
            // orderBillId must be a decimal long, so "1024" becomes 1024L; any other text throws
            // NumberFormatException.
            paramMap.put("orderBillId", Long.valueOf(orderBillId));
            // type is passed through unchanged and is null if the custom parameters do not hold
            // it.
            paramMap.put("type", getMultiCustomParam().get("type"));
            paramMap.put("attachmentList", parseArray);
            scMultiParamArgs.setParamType(MServiceParamType.PARAMLIST);
            Map<String, Object> scMultiParamMap = new LinkedHashMap<>(16);
            // The whole payload travels as one JSON string, holding for example orderBillId 1024,
            // type and the attachment array, under the single key parameter.
            scMultiParamMap.put("parameter", JSON.toJSONString(paramMap));
            scMultiParamArgs.setParamMap(scMultiParamMap);
            scMultiParamArgs.setIsnewTx(false);
        } else {
            scMultiParamArgs.setCloudId("scmc");
            scMultiParamArgs.setAppId("pm");
            scMultiParamArgs.setServiceName("OmPurOrderOpmService");
            // This branch differs from the other only in its cloud, app, service and method names;
            // the payload is built the same way.
            scMultiParamArgs.setMethodName("writebackAttachment");
            Map<String, Object> paramMap = new HashMap<>(8);
            String orderBillId = (String) getMultiCustomParam().get("orderBillId");
            String attachmentList = (String) getMultiCustomParam().get("attachmentList");
            if (StringUtils.isBlank(orderBillId) || StringUtils.isBlank(attachmentList)) {
                return null;
            }
            JSONArray parseArray = JSON.parseArray(attachmentList);
            paramMap.put("orderBillId", Long.valueOf(orderBillId));
            paramMap.put("type", getMultiCustomParam().get("type"));
            paramMap.put("attachmentList", parseArray);
            scMultiParamArgs.setParamType(MServiceParamType.PARAMLIST);
            Map<String, Object> scMultiParamMap = new LinkedHashMap<>(16);
            scMultiParamMap.put("parameter", JSON.toJSONString(paramMap));
            scMultiParamArgs.setParamMap(scMultiParamMap);
            scMultiParamArgs.setIsnewTx(false);
        }
        return scMultiParamArgs;

    }
}
