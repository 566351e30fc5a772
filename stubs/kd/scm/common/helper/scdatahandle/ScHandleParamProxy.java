/*
 * Stand-in for the shared supply-chain library: holds the major data of a data-handle run and
 * queues the argument sets that the plug-in builds, one per call and suffix. The class name is
 * the stand-in's own choice: the code reaches it only through getScHandleParamProxy().
 */
package kd.scm.common.helper.scdatahandle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.helper.scdatahandle.args.DataHandleArgs;

public class ScHandleParamProxy {

    private final MajorDataParamArgs majorDataParamArgs;

    private final Map<String, DataHandleArgs> handleArgs = new LinkedHashMap<>();

    public ScHandleParamProxy(MajorDataParamArgs majorDataParamArgs) {
        this.majorDataParamArgs = majorDataParamArgs;
    }

    public MajorDataParamArgs getMajorDataParamArgs() {
        return majorDataParamArgs;
    }

    public void putDataHandleArgs(DataHandleArgs args) {
        putDataHandleArgs(args, "");
    }

    /** A later set for the same call and suffix replaces the earlier one. */
    public void putDataHandleArgs(DataHandleArgs args, String suffix) {
        handleArgs.put(args.getAddress() + "#" + suffix, args);
    }

    public List<DataHandleArgs> getDataHandleArgs() {
        return new ArrayList<>(handleArgs.values());
    }
}
