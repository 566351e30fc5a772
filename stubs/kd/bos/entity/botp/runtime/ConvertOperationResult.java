/*
 * Stand-in for the host platform: the outcome of a push, holding the unsaved target bills.
 */
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final boolean success;

    private final String message;

    private final List<DynamicObject> targets;

    private boolean released;

    public ConvertOperationResult(boolean success, String message, List<DynamicObject> targets) {
        this.success = success;
        this.message = message;
        this.targets = targets;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        if (released) {
            throw new IllegalStateException("the push has been released");
        }
        provider.fillReferenceData(targets.toArray(), type);
        return targets;
    }

    public void release(IRefrencedataProvider provider, MainEntityType type) {
        released = true;
    }
}
