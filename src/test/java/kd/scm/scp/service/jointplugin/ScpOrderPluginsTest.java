/*
 * Checks the parameters that the purchase-order joint plug-ins send when an order is confirmed,
 * rejected, un-confirmed, given promise dates, logistics statuses or attachments. The run helper
 * clears earlier calls, seeds order 401 with two entries of upstream order 301 and purchase order
 * 901, and executes the plug-in. It returns the first argument of the first dispatched call, or
 * null when nothing was dispatched. Business type 150 sends the ByOm plug-ins to the outsourcing
 * services, while type 110 either sends nothing or goes through the plain plug-ins. The licence
 * mode set through LicenseServiceHelper switches the confirm plug-ins to a per-entry shop-floor
 * call.
 */
package kd.scm.scp.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.scp.ScpTestSupport;

/**
 * The joint plug-ins on purchase orders (scp_order) that write statuses, dates and attachments
 * back to the purchasing side.
 */
class ScpOrderPluginsTest extends ScpTestSupport {

    /** The call's parameters for order 401 with two entries of upstream order 301, of the business type given. */
    private static Object run(AbstractCustomParamPlugin plugin, String businessType, Map<String, Object> custom) {
        // reset comes first because run may be called several times in one test, and
        // getCalls().get(0) must be this run's call rather than an earlier one.
        DispatchServiceHelper.reset();
        // Order 401's sourcebillid 901 points at pur_order 901, whose entry srcbillid 951 is the
        // id the change-confirm plug-in sends. The entries' pobillid 301 and poentryid 3011 and
        // 3012 are what the other plug-ins write back to.
        store("{'scp_order': [{'id': 401, 'sourcebillid': 901, 'businesstype': {'id': 15, 'number': '" + businessType + "'},"
                + " 'materialentry': [{'id': 4011, 'pobillid': '301', 'poentryid': '3011', 'promiseday': '2026-12-20'},"
                + " {'id': 4012, 'pobillid': '301', 'poentryid': '3012', 'promiseday': '2026-12-21'}]}],"
                + " 'pur_order': [{'id': 901, 'materialentry': [{'srcbillid': 951}]}]}");
        plugin.execute("scp_order", new Long[] {401L}, custom, null);
        // Null means no call was dispatched, which the tests of other business types and licence
        // modes assert.
        return DispatchServiceHelper.getCalls().isEmpty() ? null : DispatchServiceHelper.getCalls().get(0).getArgs()[0];
    }

    private static Object run(AbstractCustomParamPlugin plugin) {
        // Defaults to business type 150 with no custom parameters.
        return run(plugin, "150", null);
    }

    @Test
    void changeConfirmSendsTheSourceOrdersOfTheOutsourcingOrders() {
        // Change-confirm sends 951, the source of purchase order 901, not upstream order 301.
        assertJson("{'entry': 'pm_om_wxpurorderbill', 'ids': [951], 'confirmstatus': 'B'}",
                run(new ScpOrderChangeConfirmForSelfCosmicByOmStdPlugin()));
        onlyCall("scmc.pm.OmWxPurOrderBillService.updateWxPurOrderBillConfirmStatus");
    }

    @Test
    void confirmWritesTheConfirmedStatusBackToTheOutsourcingOrders() {
        assertJson("{'confirmstatus': 'B', 'ids': [301], 'entity': 'pm_om_purorderbill'}",
                run(new ScpOrderConfirmForSelfCosmicStdByOmPlugin()));
        onlyCall("scmc.pm.OmPurOrderOpmService.writeBackStatus");
    }

    @Test
    void licenceModes2And4WriteStatusesPerEntryToTheShopFloor() {
        // In mode 2, confirm sends entry ids 3011 and 3012 with status B to the shop-floor service
        // instead of the order-level write-back. In mode 4, un-confirm sends status A, and the
        // promise-date plug-in sends nothing.
        LicenseServiceHelper.setModeTypeForTest(2);
        assertJson("{'status': 'B', 'entryids': [3011, 3012]}", sorted(run(new ScpOrderConfirmForSelfCosmicStdByOmPlugin())));
        onlyCall("mmc.sfc.SfcSupColService.upOutSendConfirmStatus");
        LicenseServiceHelper.setModeTypeForTest(4);
        assertJson("{'status': 'A', 'entryids': [3011, 3012]}", sorted(run(new ScpOrderUnConfirmForCosmicStdByOmPlugin())));
        assertNull(run(new ScpOrderConfirmPromiseDateForSelfCosmicStdByOmPlugin()));
    }

    /**
     * Sorts entryids in place, so the comparison does not depend on the order in which the plug-in
     * collected the entries. params must be a Map holding a mutable List under entryids.
     */
    @SuppressWarnings("unchecked")
    private static Object sorted(Object params) {
        ((List<Long>) ((Map<String, Object>) params).get("entryids")).sort(null);
        return params;
    }

    @Test
    void anOrderOfAnotherBusinessTypeBuildsNoOutsourcingCall() {
        // Business type 110 is not handled by the ByOm confirm plug-in, so nothing is dispatched.
        assertNull(run(new ScpOrderConfirmForSelfCosmicStdByOmPlugin(), "110", null));
    }

    @Test
    void confirmLogisticsWritesTheConfirmedLogisticsStatusBack() {
        assertJson("{'logisticsstatus': 'C', 'ids': [301], 'entity': 'pm_om_purorderbill'}",
                run(new ScpOrderConfirmLogisticsForSelfCosmicStdByOmPlugin()));
    }

    @Test
    void promiseDatesAreSentPerOrderEntry() {
        // There is one batch per upstream order: orderBillId is 301 as a Long, and billEntry has
        // one element per order entry carrying its poentryid and promiseday.
        Map<?, ?> params = (Map<?, ?>) run(new ScpOrderConfirmPromiseDateForSelfCosmicStdByOmPlugin());
        onlyCall("scmc.pm.OmPurOrderOpmService.writeBackPromiseDate");
        Map<?, ?> batch = (Map<?, ?>) ((List<?>) params.get("batchBills")).get(0);
        assertEquals(301L, batch.get("orderBillId"));
        assertJson("[{'entryId': 3011, 'promiseDate': '2026-12-20'}, {'entryId': 3012, 'promiseDate': '2026-12-21'}]", batch.get("billEntry"));
    }

    @Test
    void rejectWritesTheRejectedStatusBack() {
        assertJson("{'confirmstatus': 'C', 'ids': [301], 'entity': 'pm_om_purorderbill'}",
                run(new ScpOrderRejectForSelfCosmicStdByOmPlugin()));
    }

    @Test
    void unconfirmWritesTheUnconfirmedStatusBack() {
        assertJson("{'confirmstatus': 'A', 'ids': [301], 'entity': 'pm_om_purorderbill'}",
                run(new ScpOrderUnConfirmForCosmicStdByOmPlugin()));
    }

    @Test
    void unconfirmLogisticsClearsTheLogisticsStatusOfOutsourcingOrders() {
        // Un-confirming logistics sends an empty string as the new status.
        assertJson("{'logisticsstatus': '', 'ids': [301], 'entity': 'pm_om_purorderbill'}",
                run(new ScpOrderUnConfirmLogisticsForCosmicStdByOmPlugin()));
    }

    @Test
    void unconfirmLogisticsClearsTheLogisticsStatusOfOtherOrders() {
        // The plain plug-in for type 110 uses the key status instead of logisticsstatus and sends
        // no entity.
        assertJson("{'status': '', 'ids': [301]}", run(new ScpOrderUnConfirmLogisticsForCosmicStdPlugin(), "110", null));
        onlyCall("scmc.pm.PmSupColService.upLogisticsStatus");
    }

    /**
     * Custom parameters for execute: orderBillId as a string and attachmentList as JSON text. The
     * sent parameter has orderBillId as a number and the list parsed.
     */
    private static Map<String, Object> attachments() {
        Map<String, Object> custom = new HashMap<>();
        custom.put("orderBillId", "301");
        custom.put("attachmentList", "[{'name': 'a.pdf'}]");
        custom.put("type", "add");
        return custom;
    }

    @Test
    void uploadSendsTheAttachmentsOfOutsourcingOrdersAsOneJsonParameter() {
        Object parameter = run(new ScpOrderUploadFileForCosmicStdByOmPlugin(), "150", attachments());
        onlyCall("scmc.pm.OmPurOrderOpmService.writebackAttachment");
        // The whole parameter is a single JSON string, so it is parsed before comparing.
        assertJson("{'orderBillId': 301, 'type': 'add', 'attachmentList': [{'name': 'a.pdf'}]}", JSON.parse((String) parameter));
    }

    @Test
    void uploadSendsTheAttachmentsOfOtherOrdersToThePurchaseOrder() {
        Object parameter = run(new ScpOrderUploadFileForCosmicStdPlugin(), "110", attachments());
        onlyCall("scmc.pm.PurOrderService.changeOrderBillAttachment");
        assertJson("{'orderBillId': 301, 'type': 'add', 'attachmentList': [{'name': 'a.pdf'}]}", JSON.parse((String) parameter));
    }
}
