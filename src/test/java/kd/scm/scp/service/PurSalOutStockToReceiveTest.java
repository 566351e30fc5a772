/*
 * Tests PurSalOutStockToReceive's three operations against MemoryStore: pushing purchase-order
 * entries to receipts on the standard and goods-purchasing paths, deleting receipts, and clearing
 * written-back receipt numbers. Each test seeds JSON, calls the service and checks the stored
 * bills, the autorecbillno written back to sales-out entries, the recorded operations and the
 * dispatch calls. SALOUT, ORDER and RULE are JSON fragments joined into one store document, and
 * toReceive, toDelete and goodsDelete build the parameter maps passed in.
 */
package kd.scm.scp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.scm.scp.ScpTestSupport;

class PurSalOutStockToReceiveTest extends ScpTestSupport {

    /**
     * Sales-out bill 201 with entry 2011, the entry whose autorecbillno the push tests read back.
     */
    private static final String SALOUT = "'scp_saloutstock': [{'id': 201, 'billno': 'SO-201', 'materialentry': [{'id': 2011}]}]";

    /**
     * Order 101 with entry 1011 of qty 10; the push asks for only 4 of it.
     */
    private static final String ORDER = "'pm_purorderbill': [{'id': 101, 'org': {'id': 1}, 'billentry': [{'id': 1011, 'qty': 10}]}]";

    /**
     * Conversion rule from pm_purorderbill to im_purreceivebill between their billentry entries;
     * withoutAConversionRuleThePushStopsWithSrmErrorCode005 leaves it out.
     */
    private static final String RULE = "'botp_rule': [{'number': 'R1', 'source': 'pm_purorderbill', 'target': 'im_purreceivebill',"
            + " 'sourceentry': 'billentry', 'targetentry': 'billentry'}]";

    /**
     * Entry info keys have the form name_entryId: qty_1011 = "4" sets the receipt quantity in
     * place of the order's 10, saloutId_1011 and saloutEntryId_1011 tie the receipt row to
     * sales-out 201/2011, and lot_1011 sets lot L1.
     */
    private static Map<String, Object> toReceive() {
        Map<String, Object> params = new HashMap<>();
        params.put("sourceEntity", "pm_purorderbill");
        params.put("targetEntity", "im_purreceivebill");
        params.put("pushOrderData", Collections.singletonMap(101L, Arrays.asList(1011L)));
        params.put("salOutEntryIds", new HashSet<>(Arrays.asList("2011")));
        Map<String, String> info = new HashMap<>();
        info.put("qty_1011", "4");
        info.put("saloutId_1011", "201");
        info.put("saloutEntryId_1011", "2011");
        info.put("lot_1011", "L1");
        params.put("salOutInfoMap", info);
        return params;
    }

    /**
     * Reads autorecbillno of the first entry of bill 201; the push tests pass scp_saloutstock and
     * the clearing test passes pur_saloutstock.
     */
    private static String autorecbillno(String entity) {
        return MemoryStore.find(entity, 201L).getDynamicObjectCollection("materialentry").get(0).getString("autorecbillno");
    }

    @Test
    void pushesReceiptsWritesTheirNumbersBackAndPassesSerialNumbers() {
        // Also turns on the pur serial-number parameter, and this test then expects the
        // serial-number relation call.
        store("{" + SALOUT + ", " + ORDER + ", " + RULE + ", 'scm_appparam': [{'app': 'pur', 'key': 'enableserialnumber', 'value': true}]}");

        Map<String, Object> result = new PurSalOutStockToReceive().salOutStockToReceive(toReceive());

        DynamicObject receipt = MemoryStore.stored("im_purreceivebill").get(0);
        DynamicObject row = receipt.getDynamicObjectCollection("billentry").get(0);
        // One string checks five values at once: qty 4, lot L1, source ids 201 and 2011, and
        // billstatus A.
        assertEquals("4 L1 201 2011 A", row.getString("qty") + " " + row.getString("lot") + " " + row.getString("srcsysbillid")
                + " " + row.getString("srcsysbillentryid") + " " + receipt.getString("billstatus"));
        assertEquals(receipt.getString("billno"), autorecbillno("scp_saloutstock"));
        // The result's data is the set of created receipt ids, here just the one receipt.
        assertEquals(Collections.singleton(receipt.getLong("id")), result.get("data"));
        // Exactly one attrpush operation is recorded, on pur_saloutstock for bill 201.
        assertEquals(Arrays.asList("attrpush pur_saloutstock [201]"), OperationServiceHelper.getRecorded());
        Object[] args = onlyCall("scmc.sbs.BillSNRelationService.generateSNByEntryRel");
        // The fifth argument maps "receiptId.receiptEntryId" to "saloutId.saloutEntryId", so the
        // receipt row is linked to sales-out entry 201.2011.
        assertEquals(Collections.singletonMap(receipt.getLong("id") + "." + row.getLong("id"), "201.2011"), args[4]);
    }

    @Test
    void aFlatAndAPerRowInfoMapInOneCallBothHaveTheirNumbersWrittenBack() {
        store("{'scp_saloutstock': [{'id': 201, 'materialentry': [{'id': 2011}, {'id': 2012}]}], " + ORDER + ", " + RULE + "}");
        Map<String, Object> params = toReceive();
        LinkedHashMap<String, List<Map<String, String>>> rowInfo = new LinkedHashMap<>();
        // The per-row map sends order entry 1011 to sales-out entry 2012, while the flat
        // salOutInfoMap still sends it to 2011, so one call yields two receipts.
        rowInfo.put("1011", Collections.singletonList(Collections.singletonMap("saloutEntryId_1011", "2012")));
        params.put("rowSalOutInfoMap", rowInfo);
        params.put("salOutEntryIds", new HashSet<>(Arrays.asList("2011", "2012")));

        Map<String, Object> result = new PurSalOutStockToReceive().salOutStockToReceive(params);

        assertEquals(2, ((Collection<?>) result.get("data")).size());
        for (DynamicObject receipt : MemoryStore.stored("im_purreceivebill")) {
            long saloutEntryId = receipt.getDynamicObjectCollection("billentry").get(0).getLong("srcsysbillentryid");
            // The index saloutEntryId - 2011 turns entry 2011 into position 0 and 2012 into
            // position 1, so each receipt's number is compared with the entry it came from.
            assertEquals(receipt.getString("billno"), MemoryStore.find("scp_saloutstock", 201L).getDynamicObjectCollection("materialentry")
                    .get((int) (saloutEntryId - 2011)).getString("autorecbillno"));
        }
    }

    @Test
    void withoutAConversionRuleThePushStopsWithSrmErrorCode005() {
        // The store has no botp_rule, so the push cannot convert.
        store("{" + SALOUT + ", " + ORDER + "}");
        KDException error = assertThrows(KDException.class, () -> new PurSalOutStockToReceive().salOutStockToReceive(toReceive()));
        assertEquals("SRMERRORCODE005", error.getErrorCode().getCode());
    }

    @Test
    void goodsPurchasingPushesReceiptsAndWritesTheirNumbersBack() {
        // The goods-purchasing path uses pur_order and pur_receipt with materialentry on both
        // sides, and takes its entry info only from rowSalOutInfoMap.
        store("{" + SALOUT + ", 'pur_order': [{'id': 601, 'materialentry': [{'id': 6011, 'qty': 10}]}],"
                + " 'botp_rule': [{'number': 'R2', 'source': 'pur_order', 'target': 'pur_receipt', 'sourceentry': 'materialentry',"
                + " 'targetentry': 'materialentry'}]}");
        Map<String, String> info = new HashMap<>();
        info.put("qty_6011", "3");
        info.put("saloutId_6011", "201");
        // saloutNo_6011 is the value that ends up as saloutnum on the receipt row.
        info.put("saloutNo_6011", "SO-201");
        info.put("saloutEntryId_6011", "2011");
        LinkedHashMap<String, List<Map<String, String>>> rowInfo = new LinkedHashMap<>();
        rowInfo.put("6011", Collections.singletonList(info));
        Map<String, Object> params = new HashMap<>();
        params.put("isAutoReceiveForGoodsPurchasing", true);
        params.put("sourceEntity", "pur_order");
        params.put("targetEntity", "pur_receipt");
        params.put("pushOrderData", Collections.singletonMap(601L, Arrays.asList(6011L)));
        params.put("salOutEntryIds", new HashSet<>(Arrays.asList("2011")));
        params.put("rowSalOutInfoMap", rowInfo);

        new PurSalOutStockToReceive().salOutStockToReceive(params);

        DynamicObject receipt = MemoryStore.stored("pur_receipt").get(0);
        assertEquals("SO-201", receipt.getDynamicObjectCollection("materialentry").get(0).getString("saloutnum"));
        assertEquals(receipt.getString("billno"), autorecbillno("scp_saloutstock"));
    }

    /**
     * Names receipt 31 both by id and by number R-31.
     */
    private static Map<String, Object> toDelete() {
        Map<String, Object> params = new HashMap<>();
        params.put("imReceiveBillIds", new HashSet<>(Arrays.asList(31L)));
        params.put("imReceiveBillNo", new HashSet<>(Arrays.asList("R-31")));
        return params;
    }

    @Test
    void deletesReceiptsAndAsksPurToClearTheirNumbers() {
        // Receipt 31 in billstatus A, which the delete accepts.
        store("{'im_purreceivebill': [{'id': 31, 'billno': 'R-31', 'billstatus': 'A'}]}");

        new PurSalOutStockToReceive().salOutStockDeleteReceive(toDelete());

        assertNull(MemoryStore.find("im_purreceivebill", 31L));
        // The deleted receipt numbers are the first argument of the clearing call to the pur
        // service.
        assertEquals(new HashSet<>(Arrays.asList("R-31")), onlyCall("scm.pur.IBillGenericService.clearSaloutEntryAutoRecBillno")[0]);
    }

    @Test
    void aRefusedDeleteThrowsSrmErrorCode003AndClearsNothing() {
        // Billstatus C makes the delete fail with SRMERRORCODE003; the receipt stays and no
        // dispatch call is made.
        store("{'im_purreceivebill': [{'id': 31, 'billno': 'R-31', 'billstatus': 'C'}]}");
        KDException error = assertThrows(KDException.class, () -> new PurSalOutStockToReceive().salOutStockDeleteReceive(toDelete()));
        assertEquals("SRMERRORCODE003", error.getErrorCode().getCode());
        assertNotNull(MemoryStore.find("im_purreceivebill", 31L));
        assertTrue(DispatchServiceHelper.getCalls().isEmpty());
    }

    private static Map<String, Object> goodsDelete() {
        Map<String, Object> params = new HashMap<>();
        params.put("isDeleteReceiptForGoodsPurchasing", true);
        // The goods-purchasing delete selects receipts through the sales-out id 201 held in their
        // entries.
        params.put("saloutIdSet", new HashSet<>(Arrays.asList(201L)));
        return params;
    }

    @Test
    void goodsPurchasingDeletesTheSavedReceiptsOfTheSalesOuts() {
        store("{'pur_receipt': [{'id': 41, 'billstatus': 'A', 'materialentry': [{'id': 411, 'saloutid': 201, 'saloutnum': 'SO-201'}]}]}");
        new PurSalOutStockToReceive().salOutStockDeleteReceive(goodsDelete());
        assertNull(MemoryStore.find("pur_receipt", 41L));
    }

    @Test
    void aReceiptNotInSavedStatusStopsTheWholeGoodsPurchasingDelete() {
        // Receipt 42 in billstatus B makes the whole delete fail: the message names SO-201 and
        // both receipts remain, including receipt 41 in status A.
        store("{'pur_receipt': [{'id': 41, 'billstatus': 'A', 'materialentry': [{'id': 411, 'saloutid': 201, 'saloutnum': 'SO-201'}]},"
                + " {'id': 42, 'billstatus': 'B', 'materialentry': [{'id': 421, 'saloutid': 201, 'saloutnum': 'SO-201'}]}]}");
        KDException error = assertThrows(KDException.class, () -> new PurSalOutStockToReceive().salOutStockDeleteReceive(goodsDelete()));
        assertTrue(error.getMessage().contains("SO-201"));
        assertEquals(2, MemoryStore.stored("pur_receipt").size());
    }

    @Test
    void clearsTheReceiptNumbersOfTheGivenSalesOutEntries() {
        // These entries belong to pur_saloutstock; only entry 2011 is named, so its number becomes
        // "" while 2012 keeps R-32.
        store("{'pur_saloutstock': [{'id': 201, 'materialentry': [{'id': 2011, 'autorecbillno': 'R-31'}, {'id': 2012, 'autorecbillno': 'R-32'}]}]}");
        new PurSalOutStockToReceive().receiptDeleteWriteBackSalOutStock(
                Collections.singletonMap("saloutEntryIdSet", new HashSet<>(Arrays.asList(2011L))));
        assertEquals("", autorecbillno("pur_saloutstock"));
        assertEquals("R-32", MemoryStore.find("pur_saloutstock", 201L).getDynamicObjectCollection("materialentry").get(1).getString("autorecbillno"));
    }
}
