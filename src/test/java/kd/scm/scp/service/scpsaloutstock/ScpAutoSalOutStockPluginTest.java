/*
 * Runs ScpAutoSalOutStockPlugin.handle over sales-out 201 for the COSMIC, EAS and XK targets and
 * checks how rows turn into receipts. SETUP turns on automatic receipt for org 1 and defines the
 * rule from order 101's entries to im_purreceivebill. It also defines two external rules, EAS-1
 * marked as default and XK-1. For COSMIC, receipts are stored here and acceptance rows go to the
 * acceptance service. For EAS and XK, grouped rows are sent to a doIerp2Receive address, and the
 * reply's map from sales-out entry id to receipt number is written back to autorecbillno.
 */
package kd.scm.scp.service.scpsaloutstock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractDataHandlePlugin;
import kd.scm.scp.ScpTestSupport;

class ScpAutoSalOutStockPluginTest extends ScpTestSupport {

    /**
     * Order 101 has entries 1011 and 1012 of quantity 10 each, which covers the 4 and 2 the rows
     * carry. defrule true marks EAS-1 as the rule the EAS path uses.
     */
    private static final String SETUP = "'scm_appparam': [{'app': 'eae607fb000143ac', 'key': 'isautoreceipt', 'org': 1, 'value': '1'},"
            + " {'app': 'eae607fb000143ac', 'key': 'isautoaccept', 'value': true}],"
            + " 'botp_rule': [{'number': 'R1', 'source': 'pm_purorderbill', 'target': 'im_purreceivebill', 'sourceentry': 'billentry',"
            + " 'targetentry': 'billentry'}],"
            + " 'pm_purorderbill': [{'id': 101, 'billentry': [{'id': 1011, 'qty': 10}, {'id': 1012, 'qty': 10}]}],"
            + " 'scm_extbotprule': [{'system': 'eas', 'srctype': 'order', 'targettype': 'receive', 'number': 'EAS-1', 'defrule': true},"
            + " {'system': 'xk', 'srctype': 'order', 'targettype': 'receive', 'number': 'XK-1'}]";

    /**
     * Row prefix left open so each test can append its own id and extras. It is an ordinary line
     * type for entry 1011, quantity 4, entry status A.
     */
    private static final String ROW = "{'pobillid': '101', 'poentryid': '1011', 'qty': 4, 'entrystatus': 'A', 'linetype': {'id': 1}, ";

    /** A row of an acceptance line type, which no receipt takes. */
    private static final String ACCEPTANCE_ROW = "{'id': 2013, 'pobillid': '101', 'poentryid': '1012', 'qty': 2, 'linetype': {'id': 2, 'acceptance': true}}";

    /** Sales-out 201 of org 1 with the given rows. */
    private static DynamicObject[] salOut(String rows, String more) {
        // more is spliced in after SETUP, so a test can add tables or another scm_appparam list.
        // The returned array holds the stored bill that handle receives.
        store("{" + SETUP + more + ", 'scp_saloutstock': [{'id': 201, 'billno': 'SO-201', 'org': {'id': 1, 'number': 'O1'},"
                + " 'materialentry': [" + rows + "]}]}");
        return new DynamicObject[] {MemoryStore.find("scp_saloutstock", 201L)};
    }

    private static String autorecbillno(int row) {
        return MemoryStore.find("scp_saloutstock", 201L).getDynamicObjectCollection("materialentry").get(row).getString("autorecbillno");
    }

    @Test
    void cosmicCreatesReceiptsHereAndSendsAcceptanceRowsToPur() {
        DynamicObject[] bills = salOut(ROW + "'id': 2011}, {'id': 2012, 'pobillid': '101', 'poentryid': '1012', 'qty': 2,"
                + " 'linetype': {'id': 2, 'acceptance': true}}", "");

        new ScpAutoSalOutStockPlugin().handle(AbstractDataHandlePlugin.COSMIC, bills, "DS", null);

        DynamicObject receipt = MemoryStore.stored("im_purreceivebill").get(0);
        assertEquals(receipt.getString("billno"), autorecbillno(0));
        Map<?, ?> accept = (Map<?, ?>) onlyCall("scm.pur.IPurAcceptApplyToPuracceptbillService.acceptApplyToPuracceptbill")[0];
        // Only row 2012, of an acceptance line type, goes to the acceptance service. salOutInfoMap
        // suffixes each key with the order entry id, so qty_1012 is '2' as a string.
        assertJson("{'101': [1012]}", accept.get("pushOrderData"));
        assertJson("{'qty_1012': '2', 'soubillnumber_1012': 'SO-201', 'soubillid_1012': '201', 'soubillentryid_1012': '2012'}",
                accept.get("salOutInfoMap"));
    }

    @Test
    void pooledModeSendsTwoRowsOfOneOrderEntryInTwoPasses() {
        // Two ordinary rows of the same order entry 1011, with an extfieldmap that copies the
        // sales-out billno into saloutno.
        DynamicObject[] bills = salOut(ROW + "'id': 2011}, " + ROW + "'id': 2012}", ", 'scp_extfieldmap': [{'receiptkey': 'saloutno', 'saloutkey': 'billno'}]");

        new ScpAutoSalOutStockPlugin().handle(AbstractDataHandlePlugin.COSMIC, bills, "DS", null);

        // Without a split strategy, two rows of one order entry go in two passes, which gives two
        // receipts and different numbers on the two rows.
        assertEquals(2, MemoryStore.stored("im_purreceivebill").size());
        assertEquals("SO-201", MemoryStore.stored("im_purreceivebill").get(1).getString("saloutno"));
        assertTrue(!autorecbillno(0).equals(autorecbillno(1)));
    }

    @Test
    void splitRowModeSendsAllRowsOfTheBillInOneReceipt() {
        // This scm_appparam list adds splitstrategy splitrow next to receiptversion. Under it,
        // both rows become two entries of one receipt and share its number.
        DynamicObject[] bills = salOut(ROW + "'id': 2011}, " + ROW + "'id': 2012}",
                ", 'scm_appparam': [{'app': 'scmc', 'key': 'receiptversion', 'value': true},"
                        + " {'app': 'scmc', 'key': 'splitstrategy', 'value': 'splitrow'},"
                        + " {'app': 'eae607fb000143ac', 'key': 'isautoreceipt', 'org': 1, 'value': '1'}]");

        new ScpAutoSalOutStockPlugin().handle(AbstractDataHandlePlugin.COSMIC, bills, "DS", null);

        List<DynamicObject> receipts = MemoryStore.stored("im_purreceivebill");
        assertEquals(1, receipts.size());
        assertEquals(2, receipts.get(0).getDynamicObjectCollection("billentry").size());
        assertEquals(autorecbillno(0), autorecbillno(1));
    }

    @Test
    void easSendsTheGroupedRowsByTheDefaultRuleAndWritesTheReceiptNumbersBack() {
        DynamicObject[] bills = salOut(ROW + "'id': 2011, 'lot': 'L1'}, " + ROW + "'id': 2012, 'mftdirect': true}, " + ACCEPTANCE_ROW, "");
        // The first handle lets onlyAddress find the facade address. The second runs after the
        // reply is registered.
        new ScpAutoSalOutStockPlugin().handle(AbstractDataHandlePlugin.EAS, bills, "DS", "LINK");
        String facade = onlyAddress(".BizDealFacade:doIerp2Receive");
        DispatchServiceHelper.registerReply(facade, Collections.singletonMap("2011", "EAS-R-1"));

        new ScpAutoSalOutStockPlugin().handle(AbstractDataHandlePlugin.EAS, bills, "DS", "LINK");

        Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) onlyCall(facade)[0]).get("data");
        assertEquals("EAS-1", data.get("botpNumber"));
        // Only one row is kept under 201, and it carries lot L1, so it is row 2011. Row 2012 with
        // mftdirect and acceptance row 2013 are absent.
        assertEquals(1, ((List<?>) data.get("201")).size());
        assertEquals("L1", ((Map<?, ?>) ((List<?>) data.get("201")).get(0)).get("lot"));
        assertEquals("EAS-R-1", autorecbillno(0));
    }

    @Test
    void xkSpreadsRowsOfOneOrderEntryOverGroupsAndWritesTheReceiptNumbersBack() {
        DynamicObject[] bills = salOut(ROW + "'id': 2011}, " + ROW + "'id': 2012}, " + ACCEPTANCE_ROW, "");
        // XK goes to the fixed address xk::doIerp2Receive, so its reply can be registered before
        // the only run.
        DispatchServiceHelper.registerReply("xk::doIerp2Receive", Collections.singletonMap("2012", "XK-R-1"));

        new ScpAutoSalOutStockPlugin().handle(AbstractDataHandlePlugin.XK, bills, "DS", "LINK");

        Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) onlyCall("xk::doIerp2Receive")[0]).get("data");
        // The two rows of entry 1011 are spread over groups keyed 2010 and 2011, one row each. The
        // reply keyed by 2012 writes XK-R-1 to the second row.
        assertEquals(1, ((List<?>) data.get("2010")).size());
        assertEquals(1, ((List<?>) data.get("2011")).size());
        assertEquals("XK-R-1", autorecbillno(1));
    }

    @Test
    void xkLeavesThePushToAnEnabledServiceFlow() {
        // An enabled isc_service_flow with this number makes handle return a message naming the
        // flow and dispatch nothing.
        DynamicObject[] bills = salOut(ROW + "'id': 2011}",
                ", 'isc_service_flow': [{'number': 'KD_SRM_SCP_Salout2CKReceive(CQ-XK)', 'enable': true}]");

        ScDataHandleResult result = new ScpAutoSalOutStockPlugin().handle(AbstractDataHandlePlugin.XK, bills, "DS", "LINK");

        assertTrue(result.getMessage().contains("KD_SRM_SCP_Salout2CKReceive(CQ-XK)"));
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }
}
