/*
 * Stand-in for the shared supply-chain library: a call of an XK method, set up as an EAS one but
 * recorded under the address "xk:" followed by the facade (empty for the default one), ":" and
 * the method.
 */
package kd.scm.common.helper.scdatahandle.args;

public class XkParamArgs extends EASParamArgs {

    @Override
    public String getAddress() {
        return "xk:" + super.getAddress();
    }
}
