/*
 * Stand-in for the shared supply-chain library: the data channel a joint operation runs on
 * (its ISC data link and data source). The class name is the stand-in's own choice: the code
 * reaches it only through getScDataChannelInfo().
 */
package kd.scm.common.helper.multisystemjoint.param;

public class ScDataChannelInfo {

    private final String iscLinkNumber;

    private final String iscDataSourceNumber;

    public ScDataChannelInfo(String iscLinkNumber, String iscDataSourceNumber) {
        this.iscLinkNumber = iscLinkNumber;
        this.iscDataSourceNumber = iscDataSourceNumber;
    }

    public String getIscLinkNumber() {
        return iscLinkNumber;
    }

    public String getIscDataSourceNumber() {
        return iscDataSourceNumber;
    }
}
