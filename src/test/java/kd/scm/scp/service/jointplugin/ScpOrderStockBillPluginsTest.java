/*
 * Exercises the sales-out joint plug-ins that create or delete the receipts, receipt notices,
 * acceptances and stock bills of the order entries a sales-out row refers to. salOut seeds
 * application parameters and sales-out 201 with one row of order 101 entry 1011 and an old
 * autorecbillno OLD-1, plus any rule and source bill a test adds. run then executes a plug-in for
 * bill 201. Creating plug-ins either dispatch to a service or store new bills whose number
 * replaces the row's autorecbillno. Deleting plug-ins send the row ids and clear that number once
 * the reply or the local delete confirms it.
 */
package kd.scm.scp.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.scm.common.helper.multisystemjoint.param.ScDataChannelInfo;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.scp.ScpTestSupport;

/**
 * The joint plug-ins on sales-outs (scp_saloutstock) that create and delete the stock bills,
 * receipt notices and acceptances of their order entries.
 */
class ScpOrderStockBillPluginsTest extends ScpTestSupport {

    /**
     * Template for one org-1 application parameter with value '1'. The key is filled with
     * isautoreceipt or isautoreceiptnotice to switch automatic receipts or notices on.
     */
    private static final String PARAM = "{'app': 'eae607fb000143ac', 'key': '%s', 'org': 1, 'value': '1'}";

    /** Sales-out 201 of org 1: one row of order 101 entry 1011, of the business type and line type given. */
    private static void salOut(String businessType, boolean acceptance, String params, String more) {
        // The scm_appparam list always holds receiptversion and isautoaccept. params appends
        // further entries and more appends further tables, so callers pass strings that start with
        // ', ' or are empty.
        store("{'scm_appparam': [{'app': 'scmc', 'key': 'receiptversion', 'value': true}, {'app': 'eae607fb000143ac',"
                + " 'key': 'isautoaccept', 'value': true}" + params + "],"
                + " 'scp_saloutstock': [{'id': 201, 'billno': 'SO-201', 'org': {'id': 1, 'number': 'O1'},"
                + " 'businesstype': {'id': 16, 'number': '" + businessType + "'}, 'materialentry': [{'id': 2011, 'pobillid': '101',"
                + " 'pobillno': 'PO-101', 'poentryid': '1011', 'qty': 4, 'autorecbillno': 'OLD-1',"
                + " 'linetype': {'id': 1, 'acceptance': " + acceptance + "}}]}]" + more + "}");
    }

    /**
     * Builds conversion rule R from source to target, and source bill 101 with entry 1011 of
     * quantity 10, so the plug-in can push from the order entry that the sales-out row names.
     */
    private static String rule(String source, String target, String sourceEntry, String targetEntry) {
        return ", 'botp_rule': [{'number': 'R', 'source': '" + source + "', 'target': '" + target + "', 'sourceentry': '"
                + sourceEntry + "', 'targetentry': '" + targetEntry + "'}], '" + source + "': [{'id': 101, '" + sourceEntry
                + "': [{'id': 1011, 'qty': 10}]}]";
    }

    private static void run(AbstractCustomParamPlugin plugin) {
        // Every plug-in here runs with the same channel info and no custom parameters.
        plugin.execute("scp_saloutstock", new Long[] {201L}, null, new ScDataChannelInfo("LINK", "EAS"));
    }

    private static String autorecbillno() {
        return MemoryStore.find("scp_saloutstock", 201L).getDynamicObjectCollection("materialentry").get(0).getString("autorecbillno");
    }

    @Test
    void createAcceptSendsTheAcceptanceRowsToPur() {
        salOut("110", true, "", "");
        run(new ScpOrderCreateAcceptForCosmicPlugin());
        Map<?, ?> params = (Map<?, ?>) onlyCall("scm.pur.IPurAcceptApplyToPuracceptbillService.acceptApplyToPuracceptbill")[0];
        // pushOrderData maps order id 101 to its entry ids. The row's line type has acceptance
        // true.
        assertJson("{'101': [1011]}", params.get("pushOrderData"));
        assertEquals("pm_puracceptbill", params.get("targetEntity"));
    }

    @Test
    void createReceiptNoticeCreatesTheNoticesHereAndWritesTheirNumbersBack() {
        salOut("110", false, ", " + String.format(PARAM, "isautoreceiptnotice"), rule("pm_purorderbill", "pm_receiptnotice", "billentry", "billentry"));
        run(new ScpOrderCreateReceiptNoticeForSelfCosmicStdPlugin());
        // The notice's entry keeps sales-out entry id 2011 as soubillentryid, and its generated
        // billno replaces OLD-1 on the row.
        DynamicObject notice = MemoryStore.stored("pm_receiptnotice").get(0);
        assertEquals("2011", notice.getDynamicObjectCollection("billentry").get(0).getString("soubillentryid"));
        assertEquals(notice.getString("billno"), autorecbillno());
    }

    @Test
    void createStockBillForEasSendsThePayloadThroughIscAndWritesTheReplysNumbersBack() {
        // Sales-out 202 has a header field hdr, and scp_extfieldmap maps hdr to hdrext. So the
        // payload for 202 carries HDR-202 under hdrext, while 201, which has no hdr, carries none.
        store("{'scp_extfieldmap': [{'receiptkey': 'hdrext', 'saloutkey': 'hdr'}], 'scp_saloutstock': [{'id': 202, 'billno': 'SO-202',"
                + " 'hdr': 'HDR-202', 'org': {'id': 1, 'number': 'O1'}, 'materialentry': [{'id': 2021, 'pobillid': '101', 'poentryid': '1011'}]}]}");
        salOut("110", false, ", " + String.format(PARAM, "isautoreceipt"),
                ", 'scm_extbotprule': [{'system': 'eas', 'srctype': 'order', 'targettype': 'receive', 'number': 'EAS-1'}]");
        Runnable send = () -> new ScpOrderCreateStockBillForEASStdPlugin().execute("scp_saloutstock", new Long[] {201L, 202L}, null,
                new ScDataChannelInfo("LINK", "EAS"));
        // The first run is made so that onlyAddress can find the facade's full address. With the
        // reply keyed by row 2011 then registered, the second run writes EAS-R-1 back to that row.
        send.run();
        String facade = onlyAddress(".BizDealFacade:doIerp2Receive");
        DispatchServiceHelper.registerReply(facade, "{\"2011\": \"EAS-R-1\"}");
        send.run();
        // The payload sits under data.data. It names the EAS-1 rule from scm_extbotprule and lists
        // each sales-out's rows under its id as a string key.
        Map<?, ?> payload = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) onlyCall(facade)[0]).get("data")).get("data");
        assertEquals("EAS-1", payload.get("botpNumber"));
        assertEquals("HDR-202", ((Map<?, ?>) ((List<?>) payload.get("202")).get(0)).get("hdrext"));
        assertNull(((Map<?, ?>) ((List<?>) payload.get("201")).get(0)).get("hdrext"));
        assertEquals("EAS-R-1", autorecbillno());
    }

    @Test
    void createStockBillForGoodsPurchasingCreatesTheReceiptsHere() {
        // Business type 160 goes through pur_order and pur_receipt with materialentry entries,
        // instead of pm_purorderbill and billentry.
        salOut("160", false, ", " + String.format(PARAM, "isautoreceipt"), rule("pur_order", "pur_receipt", "materialentry", "materialentry"));
        run(new ScpOrderCreateStockBillForGoodsPurchasingPlugin());
        assertEquals(MemoryStore.stored("pur_receipt").get(0).getString("billno"), autorecbillno());
    }

    @Test
    void createStockBillCreatesTheReceiptsHere() {
        salOut("110", false, ", " + String.format(PARAM, "isautoreceipt"), rule("pm_purorderbill", "im_purreceivebill", "billentry", "billentry"));
        run(new ScpOrderCreateStockBillForSelfCosmicStdPlugin());
        assertEquals(MemoryStore.stored("im_purreceivebill").get(0).getString("billno"), autorecbillno());
    }

    @Test
    void withAutomaticReceiptOffNoStockBillIsCreated() {
        // No isautoreceipt parameter is added, so nothing is stored even though the rule exists.
        salOut("110", false, "", rule("pm_purorderbill", "im_purreceivebill", "billentry", "billentry"));
        run(new ScpOrderCreateStockBillForSelfCosmicStdPlugin());
        assertTrue(MemoryStore.stored("im_purreceivebill").isEmpty());
    }

    @Test
    void deleteAcceptAsksPmAndClearsTheNumbersItDeleted() {
        salOut("110", true, "", "");
        // The reply lists the deleted numbers under success. OLD-1 matches the row's
        // autorecbillno, so that number is cleared to an empty string.
        DispatchServiceHelper.registerReply("scmc.pm.PmSupColService.deletePurAcceptBill", Collections.singletonMap("success", Collections.singletonList("OLD-1")));
        run(new ScpOrderDeleteAcceptForCosmicPlugin());
        // The delete request maps order 101 to sales-out entry id 2011, not to order entry 1011 as
        // creation does.
        assertJson("{'101': [2011]}", onlyCall("scmc.pm.PmSupColService.deletePurAcceptBill")[0]);
        assertEquals("", autorecbillno());
    }

    @Test
    void deleteReceiptNoticeAsksPmAndClearsTheNumbersItDeleted() {
        salOut("110", false, ", " + String.format(PARAM, "isautoreceiptnotice"), "");
        DispatchServiceHelper.registerReply("scmc.pm.PmSupColService.deleteReceiptNotice", Collections.singletonMap("success", Collections.singletonList("OLD-1")));
        run(new ScpOrderDeleteReceiptNoticeForSelfCosmicStdPlugin());
        assertJson("{'101': [2011]}", onlyCall("scmc.pm.PmSupColService.deleteReceiptNotice")[0]);
        assertEquals("", autorecbillno());
    }

    @Test
    void deleteStockBillForGoodsPurchasingDeletesTheReceiptsHere() {
        // Local receipt 41 has status A and an entry that points back at sales-out 201 through
        // saloutid. The goods-purchasing delete removes it from the store.
        salOut("160", false, ", " + String.format(PARAM, "isautoreceipt"),
                ", 'pur_receipt': [{'id': 41, 'billstatus': 'A', 'materialentry': [{'id': 411, 'saloutid': 201}]}]");
        run(new ScpOrderDeleteStockBillForGoodsPurchasingPlugin());
        assertNull(MemoryStore.find("pur_receipt", 41L));
    }

    @Test
    void deleteStockBillAsksImWhenReceiptNoticesAreOffAndClearsTheNumbers() {
        salOut("110", false, "", "");
        // Here success is a single number, not a list. The request carries order number PO-101 and
        // the sales-out entry id, both as strings.
        DispatchServiceHelper.registerReply("scmc.im.InvDeleteBySrmCancelService.deleteSrmDownInvBill", Collections.singletonMap("success", "OLD-1"));
        run(new ScpOrderDeleteStockBillForSelfCosmicStdPlugin());
        assertJson("{'srcbillnumbers': ['PO-101'], 'srcsysbillentryids': ['2011']}",
                onlyCall("scmc.im.InvDeleteBySrmCancelService.deleteSrmDownInvBill")[0]);
        assertEquals("", autorecbillno());
    }
}
