/*
 * Stand-in for the shared supply-chain library: attachments, kept as stored rows of the entity
 * "bos_attachment" (entity, billid, panel, name); that name is the stand-in's own choice.
 */
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.MemoryStore;

public final class AttachmentUtil {

    public static final String ENTITY = "bos_attachment";

    private AttachmentUtil() {
    }

    public static void deleteAttachements(String entityNumber, List<Long> billIds, String panel) {
        for (DynamicObject row : MemoryStore.stored(ENTITY)) {
            if (entityNumber.equals(row.getString("entity")) && billIds.contains(row.getLong("billid"))
                    && panel.equals(row.getString("panel"))) {
                MemoryStore.delete(ENTITY, row.getLong("id"));
            }
        }
    }

    public static void copyAttachment(String sourceEntity, Long sourceId, String sourcePanel, String targetEntity,
            Long targetId, String targetPanel) {
        for (DynamicObject row : MemoryStore.stored(ENTITY)) {
            if (sourceEntity.equals(row.getString("entity")) && sourceId == row.getLong("billid")
                    && sourcePanel.equals(row.getString("panel"))) {
                DynamicObject copy = row.copy();
                copy.set("id", null);
                copy.set("entity", targetEntity);
                copy.set("billid", targetId);
                copy.set("panel", targetPanel);
                MemoryStore.save(copy);
            }
        }
    }
}
