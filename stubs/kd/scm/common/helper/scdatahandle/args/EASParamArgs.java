/*
 * Stand-in for the shared supply-chain library: a call of an EAS facade method, recorded under
 * the address "facade:method".
 */
package kd.scm.common.helper.scdatahandle.args;

public class EASParamArgs extends DataHandleArgs {

    private String facade;

    private String method;

    public String getFacade() {
        return facade;
    }

    public void setFacade(String facade) {
        this.facade = facade;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String getAddress() {
        return facade + ":" + method;
    }
}
