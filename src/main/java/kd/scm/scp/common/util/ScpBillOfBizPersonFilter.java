/*
 * Turns the current user's salesperson assignments in USER_BIZPERSON into at most one bizperson
 * in-filter. The user id is read from RequestContext on each call, so it must be set before
 * orderFilter runs.
 */
package kd.scm.scp.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按业务员限定供应商用户可见的单据
 */
public final class ScpBillOfBizPersonFilter {

    /**
     * 用户与业务员的分配：每行一个用户（user）与业务员（bizperson）
     */
    public static final String USER_BIZPERSON = "scp_userbizperson";

    private ScpBillOfBizPersonFilter() {
    }

    /**
     * 采购订单的业务员过滤：当前用户分配了业务员时，只取这些业务员（bizperson）的单据；未分配时不限定
     *
     * @return 过滤条件，不限定时为空
     */
    public static List<QFilter> orderFilter() {
        List<QFilter> filters = new ArrayList<>(1);
        // A user with no assignment rows gets an empty list, which means no restriction rather
        // than an empty result.
        DynamicObjectCollection rows = QueryServiceHelper.query(USER_BIZPERSON, "bizperson",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())});
        if (!rows.isEmpty()) {
            List<Long> bizPersonIds = new ArrayList<>(rows.size());
            // Example: user 7 assigned salespersons 3 and 4 yields the single filter bizperson in
            // [3, 4].
            for (DynamicObject row : rows) {
                bizPersonIds.add(row.getLong("bizperson"));
            }
            filters.add(new QFilter("bizperson", "in", bizPersonIds));
        }
        return filters;
    }
}
