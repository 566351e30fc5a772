/*
 * Stand-in for the shared supply-chain library: prepares and sends joint calls. A standard call
 * goes through the host's dispatch (this project's own services run for real, other
 * applications are recorded); an ISC call is recorded under its facade service with its custom
 * parameters. invoke is the stand-in's own member, used by the plug-in runner.
 */
package kd.scm.common.helper.multisystemjoint.business;

import java.util.ArrayList;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScDataChannelInfo;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

public final class MultiJointParamServiceProxyHelper {

    private MultiJointParamServiceProxyHelper() {
    }

    /** Points an ISC call at the facade service, on the channel's link where it has none. */
    public static void modifyIscJointParamArgs(ScMultiCosmicIscParamArgs args, ScDataChannelInfo channel, String facadeService) {
        args.setFacadeService(facadeService);
        if (args.getIscLinkNumber() == null && channel != null) {
            args.setIscLinkNumber(channel.getIscLinkNumber());
            args.setIscSourceNumber(channel.getIscDataSourceNumber());
        }
    }

    /** Sends the call; the reply becomes the result's message as JSON, an error its message. */
    public static MultiDataHandleResult invoke(ScMultiParamArgs args) {
        try {
            Object reply;
            if (args instanceof ScMultiCosmicIscParamArgs) {
                ScMultiCosmicIscParamArgs isc = (ScMultiCosmicIscParamArgs) args;
                reply = DispatchServiceHelper.invokeExternal(isc.getFacadeService(), isc.getCustomMap());
            } else {
                ScMultiCosmicStdParamArgs std = (ScMultiCosmicStdParamArgs) args;
                Object[] paras = std.getParamType() == MServiceParamType.PARAMLIST
                        ? new ArrayList<>(std.getParamMap().values()).toArray() : new Object[] {std.getParamMap()};
                reply = DispatchServiceHelper.invokeBizService(std.getCloudId(), std.getAppId(), std.getServiceName(),
                        std.getMethodName(), paras);
            }
            return new MultiDataHandleResult(true, reply == null ? null : JSON.toJSONString(reply));
        } catch (RuntimeException e) {
            return new MultiDataHandleResult(false, e.getMessage());
        }
    }
}
