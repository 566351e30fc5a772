/*
 * Stand-in for the shared supply-chain library: the business partners of the signed-in user,
 * read from the stored rows of the entity "bos_bizpartneruser" (user, bizpartner); that name is
 * the stand-in's own choice.
 */
package kd.scm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;

public final class BizPartnerUtil {

    private BizPartnerUtil() {
    }

    public static Set<Long> getBizPartnerIds() {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : MemoryStore.stored("bos_bizpartneruser")) {
            if (row.getLong("user") == RequestContext.get().getCurrUserId()) {
                ids.add(row.getLong("bizpartner"));
            }
        }
        return ids;
    }

    /** Bills of the suppliers whose business partner is one of the user's. */
    public static QFilter assembleQFilterBizPartner() {
        return new QFilter("supplier.bizpartner", "in", getBizPartnerIds());
    }
}
