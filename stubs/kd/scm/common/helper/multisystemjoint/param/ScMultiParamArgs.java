/*
 * Stand-in for the shared supply-chain library: the call that a joint plug-in builds.
 */
package kd.scm.common.helper.multisystemjoint.param;

public abstract class ScMultiParamArgs {
}
