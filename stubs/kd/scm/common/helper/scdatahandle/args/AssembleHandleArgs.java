/*
 * Stand-in for the shared supply-chain library: handed to the assemble methods; the system
 * the run is for.
 */
package kd.scm.common.helper.scdatahandle.args;

public class AssembleHandleArgs {

    private final String system;

    public AssembleHandleArgs(String system) {
        this.system = system;
    }

    public String getSystem() {
        return system;
    }
}
