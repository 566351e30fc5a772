package kd.scm.scp.service.staging;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.scp.business.ScpVMIPanelServiceHelper;
import kd.scm.scp.common.helper.ScpCoreListFilterHelper;
import kd.scm.scp.common.util.ScpBillOfBizPersonFilter;

public final class ScpStagingListService {

    /**
     * Used only to log each serialized filter array just before its query runs.
     */
    private Log logger = LogFactory.getLog(ScpStagingListService.class);

    /**
     * 获取采购待办事项 供应商 VMI
     */
    public Map<String, Set<Long>> getVMITodoInfos() {
        Map<String, Set<Long>> map = new HashMap(8);
        QFilter invqFilter = ScpVMIPanelServiceHelper.getInitCommonQfilter();
        RequestContext rc = RequestContext.get();

        Set<Long> bizPartnerIds = BizPartnerUtil.getBizPartnerIds();
        // The permitted org list is looked up once with the IS_ORGUNIT view type and reused for
        // both the contract material query and the inventory load, so the two queries see the same
        // orgs.
        HasPermOrgResult permission = PermissionServiceHelper.getAllPermOrgs(rc.getCurrUserId(), OrgViewTypeEnum.IS_ORGUNIT.getViewType(), false, null, "scp_vmipanel", "47150e89000000ac");
        QFilter commonFilter = new QFilter("supplier.bizpartner", "in", bizPartnerIds);
        commonFilter.and(new QFilter("createorg", "in", permission.getHasPermOrgs()));
        commonFilter.and(new QFilter("status", "=", "C"));
        commonFilter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection pur_conmatreials = QueryServiceHelper.query("pur_conmatreial", "entryentity.material,entryentity.entryusestatus", commonFilter.toArray());
        Set<Long> materialIdSet = new HashSet(1024);
        if (pur_conmatreials.size() > 0) {
            for (DynamicObject row : pur_conmatreials) {
                // Only entries whose use status is "1" add their material; if none match, an empty
                // set is still passed on to the inventory load.
                if ("1".equals(row.getString("entryentity.entryusestatus"))) materialIdSet.add(row.getLong("entryentity.material"));
            }
        }

        // The doDeal steps below all work in place on this one collection, in order; doDealStatus
        // runs last, after every quantity field has been filled.
        DynamicObjectCollection pur_iminventorys = ScpVMIPanelServiceHelper.newinitImInventory(invqFilter, false, materialIdSet, permission.getHasPermOrgs(), commonFilter);

        // 数据处理最小最大库存
        ScpVMIPanelServiceHelper.doDealMinMaxQty(pur_iminventorys, false);
        // 数据处理数量相关字段（可用数量、可供应数量）
        ScpVMIPanelServiceHelper.doDealQtyFiled(pur_iminventorys);
        // 数据处理超发数量
        ScpVMIPanelServiceHelper.doDealReqQty(pur_iminventorys, null, null);
        // 数据处理在途数量
        ScpVMIPanelServiceHelper.doDealOrderQty(pur_iminventorys, null, null);
        // 数据处理通知数量和入库通知单数量
        ScpVMIPanelServiceHelper.doDealInQty(pur_iminventorys, null, null);
        // 数据处理状态
        ScpVMIPanelServiceHelper.doDealStatus(pur_iminventorys);
        Set<Long> idSet = new HashSet<>(8);
        for (DynamicObject row : pur_iminventorys) {
            // A row counts as a to-do only if doDealStatus has left its status as "A"; its id is
            // returned under the key "ids".
            if ("A".equals(row.getString("status"))) idSet.add(row.getLong("id"));
        }
        map.put("ids", idSet);
        return map;
    }

    /**
     * 采购待办事项 获取采购单
     */
    public Map<String, Set<Long>> getOrderTodoInfos() {
        Map<String, Set<Long>> map = new HashMap<>(8);
        // 获取采购公共过滤条件
        List<QFilter> qFilters = this.getOrderFilter();
        QFilter beforeDateQfiter = getBeforeDateQfiter();
        qFilters.add(beforeDateQfiter);
        // 查询待确认采购单
        List<QFilter> unConfirmQFilters = new ArrayList<>(8);
        // The base filters are copied into a new list so the unconfirmed condition does not leak
        // into the unsent query, which starts again from the same base list.
        unConfirmQFilters.addAll(qFilters);
        unConfirmQFilters.add(new QFilter("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal()));
        QFilter[] unConfirmQFilterArray = unConfirmQFilters.toArray(new QFilter[0]);
        logger.info("ScpStagingListService.queryUnConfirmOrderQfilter={}", SerializationUtils.toJsonString(unConfirmQFilterArray));
        Set<Long> unConfirmOrderList = new HashSet<>(8);
        // The DataSet is closed by try-with-resources; collecting into a HashSet keeps each order
        // id once even if several rows come back for it.
        try (DataSet ds = QueryServiceHelper.queryDataSet("ScpStagingListService.queryUnConfirmOrder", "scp_order", "id", unConfirmQFilterArray, null)) {
            ds.forEach(row -> unConfirmOrderList.add(row.getLong("id")));
        }
        map.put("unConfirm", unConfirmOrderList);
        // 查询待接单采购单
        List<QFilter> unSendQFilters = new ArrayList<>(8);
        unSendQFilters.addAll(qFilters);
        List<String> logStatus = new ArrayList<>(8);
        // Both the empty string and a single space are listed, so rows whose log status is blank
        // in either form match as not yet sent.
        logStatus.add("");
        logStatus.add(" ");
        logStatus.add("A");
        logStatus.add("B");
        logStatus.add("D");
        logStatus.add("F");
        unSendQFilters.add(new QFilter("materialentry.rowlogstatus", "in", logStatus));
        List<String> entryStatus = new ArrayList<>(8);
        entryStatus.add("A");
        unSendQFilters.add(new QFilter("materialentry.entrystatus", "in", entryStatus));
        QFilter[] unSendQFilterArray = unSendQFilters.toArray(new QFilter[0]);
        logger.info("ScpStagingListService.queryUnSendOrder={}", SerializationUtils.toJsonString(unSendQFilterArray));
        Set<Long> unSendOrderList = new HashSet<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet("ScpStagingListService.queryUnSendOrder", "scp_order", "id", unSendQFilterArray, null)) {
            ds.forEach(row -> unSendOrderList.add(row.getLong("id")));
        }
        map.put("unSend", unSendOrderList);
        return map;
    }

    /**
     * 采购待办事项 获取催货计划
     */
    public Map<String, Set<Long>> getChasingPlanTodoInfos() {
        Map<String, Set<Long>> map = new HashMap<>(8);
        List<QFilter> qFilters = new ArrayList<>(8);
        QFilter commonFilter = this.commonFilter();
        qFilters.add(commonFilter);
        QFilter beforeDateQfiter = getBeforeDateQfiter();
        qFilters.add(beforeDateQfiter);
        // 查询待确认计划
        List<QFilter> unConfirmQFilters = new ArrayList<>(8);
        unConfirmQFilters.addAll(qFilters);
        // The OR is built inside this single filter, so it stays grouped (supplier has not
        // confirmed, or the purchaser rejected) while the list elements are ANDed with it.
        QFilter qFilter = new QFilter("materialentry.suppliercfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal());
        qFilter.or("materialentry.purcfmstatus", "=", ConfirmStatusEnum.REJECT.getVal());
        unConfirmQFilters.add(qFilter);
        QFilter[] unConfirmQFilterArray = unConfirmQFilters.toArray(new QFilter[0]);
        logger.info("ScpStagingListService.queryUnConfirmOrderQfilter={}", SerializationUtils.toJsonString(unConfirmQFilterArray));
        Set<Long> unConfirmOrderList = new HashSet<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet("ScpStagingListService.getChasingPlanTodoInfos", "scp_chasing_plan", "id", unConfirmQFilterArray, null)) {
            ds.forEach(row -> unConfirmOrderList.add(row.getLong("id")));
        }
        map.put("unConfirm", unConfirmOrderList);
        return map;
    }

    /**
     * 采购待办事项 获取对账单
     */
    public Map<String, Set<Long>> getCheckTodoInfos() {
        Map<String, Set<Long>> map = new HashMap<>(8);
        List<QFilter> qFilters = this.getCheckFilter();
        QFilter beforeDateQfiter = getBeforeDateQfiter();
        qFilters.add(beforeDateQfiter);
        // 待确认对账单
        List<QFilter> unConfirmQFilters = new ArrayList<>(8);
        unConfirmQFilters.addAll(qFilters);
        // The origin "2" condition applies only to the unconfirmed query; the uninvoiced query
        // below does not filter on origin.
        unConfirmQFilters.add(new QFilter("origin", "=", "2"));
        unConfirmQFilters.add(new QFilter("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal()));
        QFilter[] unConfirmQFilterArray = unConfirmQFilters.toArray(new QFilter[0]);
        Set<Long> unConfirmCheckList = new HashSet<>(8);
        logger.info("ScpStagingListService.queryUnConfirmOrder={}", SerializationUtils.toJsonString(unConfirmQFilterArray));
        try (DataSet ds = QueryServiceHelper.queryDataSet("ScpStagingListService.queryUnConfirmOrder", "scp_check", "id", unConfirmQFilterArray, null)) {
            ds.forEach(row -> unConfirmCheckList.add(row.getLong("id")));
        }
        map.put("unConfirm", unConfirmCheckList);
        // 待供方开票对账单
        List<QFilter> unInvioceQFilters = new ArrayList<>(8);
        unInvioceQFilters.addAll(qFilters);
        // A statement waits for a supplier invoice when it is confirmed and its invoice status is
        // still "A"; the result goes under the key "unInvioce".
        unInvioceQFilters.add(new QFilter("cfmstatus", "=", ConfirmStatusEnum.CONFIRM.getVal()));
        unInvioceQFilters.add(new QFilter("invstatus", "=", "A"));
        QFilter[] unInvioceQFilterArray = unInvioceQFilters.toArray(new QFilter[0]);
        logger.info("ScpStagingListService.unInvioceQFilterArray={}", SerializationUtils.toJsonString(unInvioceQFilterArray));
        Set<Long> unInvioceList = new HashSet<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet("ScpStagingListService.queryUnInvioceOrder", "scp_check", "id", unInvioceQFilterArray, null)) {
            ds.forEach(row -> unInvioceList.add(row.getLong("id")));
        }
        map.put("unInvioce", unInvioceList);
        return map;
    }

    /**
     * 采购单公共过滤条件
     */
    public List<QFilter> getOrderFilter() {
        // Returns a new mutable list: the common filter narrowed to orgs the user may see for
        // scp_order under view type "02", followed by the business-person filters.
        // getOrderTodoInfos then appends its date filter to this list.
        List<QFilter> qFilters = new ArrayList<>(8);
        QFilter qFilter = this.commonFilter();
        qFilter.and(this.getPermissionFilter("scp_order", "02"));
        qFilters.add(qFilter);
        List<QFilter> orderFilter = ScpBillOfBizPersonFilter.orderFilter();
        qFilters.addAll(orderFilter);
        return qFilters;
    }

    private QFilter getPermissionFilter(String metaDataCode, String orgVievType) {
        // Permissions are checked for the current request's user against the given form and org
        // view type.
        HasPermOrgResult permOrgsResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgVievType, null, metaDataCode, "47150e89000000ac");
        List<Long> orgIdList = permOrgsResult.getHasPermOrgs();
        QFilter qFilter = QFilter.of("1=1");
        // "1=1" is a neutral start to AND onto; when no org is permitted, "1!=1" makes the query
        // return nothing instead of dropping the org restriction.
        if (CollectionUtils.isEmpty(orgIdList)) {
            qFilter.and(QFilter.of("1!=1"));
        } else {
            qFilter.and(new QFilter("org.id", "in", orgIdList));
        }
        return qFilter;
    }

    /**
     * 对账单公共过滤条件
     */
    public List<QFilter> getCheckFilter() {
        List<QFilter> qFilters = new ArrayList<>(8);
        // The helper gets the list while it is still empty, and its returned filters are appended
        // after the common filter with the scp_check permission (view type "10").
        List<QFilter> setCheckListFilter = ScpCoreListFilterHelper.setCheckListFilter(qFilters);
        QFilter qFilter = this.commonFilter();
        qFilter.and(this.getPermissionFilter("scp_check", "10"));
        qFilters.add(qFilter);
        qFilters.addAll(setCheckListFilter);
        return qFilters;
    }

    /**
     * 获取只读取最近3个月的单据的数据
     */
    private QFilter getBeforeDateQfiter() {
        // Formatting today as a date-only string and parsing it back drops the time of day. For
        // example, a call at 14:30 gives midnight of that day, and the window then starts three
        // months before that midnight, inclusive.
        String date2str = DateUtil.date2strByLocalDateTime(new Date(), "yyyy-MM-dd");
        Date str2dateByLocalDateTime = DateUtil.string2date(date2str, "yyyy-MM-dd");
        Date beginDate = DateUtil.getPreviousMonthDate(str2dateByLocalDateTime, 3);
        return new QFilter("billdate", ">=", beginDate);
    }

    /**
     * 获取采购公共过滤条件
     */
    private QFilter commonFilter() {
        // Each to-do query starts from this: the business-partner filter from BizPartnerUtil,
        // narrowed to bills in audited status.
        QFilter qFilter = BizPartnerUtil.assembleQFilterBizPartner();
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        return qFilter;
    }
}
