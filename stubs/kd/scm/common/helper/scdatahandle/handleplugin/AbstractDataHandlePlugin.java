/*
 * Stand-in for the shared supply-chain library: the base of the data-handle plug-ins, and the
 * host's runner (handle) of one run for one system: it assembles the arguments for that system,
 * sends each queued set (cosmic ones through the host's dispatch, EAS and XK ones to the
 * recorded external system) and hands each reply, as JSON in the result's message, to that
 * system's call-back.
 */
package kd.scm.common.helper.scdatahandle.handleplugin;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.helper.scdatahandle.MajorDataParamArgs;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.ScHandleParamProxy;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.args.DataHandleArgs;
import kd.scm.common.helper.scdatahandle.args.EASParamArgs;
import kd.scm.common.helper.scdatahandle.args.XkParamArgs;

public abstract class AbstractDataHandlePlugin {

    public static final String COSMIC = "cosmic";

    public static final String EAS = "eas";

    public static final String XK = "xk";

    protected final Log logger = LogFactory.getLog(getClass());

    private ScHandleParamProxy scHandleParamProxy;

    private ScDataHandleResult scDataHandleResult;

    /** The host's entry: one run of the plug-in for the system (COSMIC, EAS or XK) on the bills. */
    public ScDataHandleResult handle(String system, DynamicObject[] bills, String dataServiceId, String iscDataLinkNumber) {
        scHandleParamProxy = new ScHandleParamProxy(new MajorDataParamArgs(bills, dataServiceId, iscDataLinkNumber));
        scDataHandleResult = new ScDataHandleResult();
        AssembleHandleArgs assembleHandleArgs = new AssembleHandleArgs(system);
        if (COSMIC.equals(system)) {
            assembleCosmicHandleArgs(assembleHandleArgs);
        } else if (EAS.equals(system)) {
            assembleEASHandleArgs(assembleHandleArgs);
        } else {
            assembleXKHandleArgs(assembleHandleArgs);
        }
        for (DataHandleArgs args : scHandleParamProxy.getDataHandleArgs()) {
            Object reply;
            try {
                if (args instanceof CosmicParamArgs) {
                    CosmicParamArgs cosmic = (CosmicParamArgs) args;
                    reply = DispatchServiceHelper.invokeBizService(cosmic.getCloudId(), cosmic.getAppId(),
                            cosmic.getServiceName(), cosmic.getMethodName(), args.getParamMap());
                } else {
                    reply = DispatchServiceHelper.invokeExternal(args.getAddress(), args.getParamMap());
                }
            } catch (RuntimeException e) {
                scDataHandleResult.setSuccess(false);
                scDataHandleResult.setMessage(e.getMessage());
                continue;
            }
            scDataHandleResult.setMessage(reply == null ? null : JSON.toJSONString(reply));
            if (args instanceof XkParamArgs) {
                xkCallBack(scDataHandleResult);
            } else if (args instanceof EASParamArgs) {
                easCallBack(scDataHandleResult);
            }
        }
        return scDataHandleResult;
    }

    public ScHandleParamProxy getScHandleParamProxy() {
        return scHandleParamProxy;
    }

    public ScDataHandleResult getScDataHandleResult() {
        return scDataHandleResult;
    }

    public void assembleCosmicHandleArgs(AssembleHandleArgs assembleHandleArgs) {
    }

    public void assembleEASHandleArgs(AssembleHandleArgs assembleHandleArgs) {
    }

    public void assembleXKHandleArgs(AssembleHandleArgs assembleHandleArgs) {
    }

    public void easCallBack(ScDataHandleResult scDataHandleResult) {
    }

    public void xkCallBack(ScDataHandleResult scDataHandleResult) {
    }
}
