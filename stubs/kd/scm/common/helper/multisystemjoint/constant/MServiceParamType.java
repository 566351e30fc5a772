/*
 * Stand-in for the shared supply-chain library: how a joint call hands its parameter map to the
 * service method. GATHERMAP: the method takes the map; PARAMLIST: the map's values, in order,
 * are the arguments.
 */
package kd.scm.common.helper.multisystemjoint.constant;

public enum MServiceParamType {

    GATHERMAP, PARAMLIST
}
