/*
 * The host's part for three jobs, on the stand-in host: fills the store from data.json (beside
 * this file; ${today} becomes today's date), signs user 7 in, then runs the sales-out data-handle
 * plug-in, one joint plug-in and one staging list, printing what each produced.
 */
package kd.scm.scp.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractDataHandlePlugin;
import kd.scm.scp.service.jointplugin.ScpOrderConfirmForSelfCosmicStdByOmPlugin;
import kd.scm.scp.service.scpsaloutstock.ScpAutoSalOutStockPlugin;
import kd.scm.scp.service.staging.ScpStagingListService;

/**
 * Holds only main; the private constructor keeps it from being instantiated.
 */
public final class ScpExample {

    private ScpExample() {
    }

    public static void main(String[] args) throws Exception {
        // The relative path is resolved against the working directory, so the example must start
        // from the directory that contains example/; the bytes are read as UTF-8.
        String data = new String(Files.readAllBytes(Paths.get("example/kd/scm/scp/example/data.json")), StandardCharsets.UTF_8);
        // Every ${today} placeholder is replaced as plain text, in yyyy-MM-dd form, before
        // MemoryStore parses the data.
        MemoryStore.load(data.replace("${today}", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        // User 7 is set before any plug-in runs; code such as ScpBillOfBizPersonFilter.orderFilter
        // reads this id from RequestContext.
        RequestContext.get().setCurrUserId(7L);

        // Loads just sales-out bill 201, with only its id field, as the plug-in's input bills.
        DynamicObject[] saloutBills = BusinessDataServiceHelper.load("scp_saloutstock", "id",
                new QFilter("id", "=", 201L).toArray());
        new ScpAutoSalOutStockPlugin().handle(AbstractDataHandlePlugin.COSMIC, saloutBills, "example", null);
        // srcsysbillentryid on each receipt row links it to the sales-out entry it was made from.
        System.out.println("1. receipt bills created: " + QueryServiceHelper.query("im_purreceivebill",
                "billno,billentry.qty qty,billentry.srcsysbillentryid saloutentryid", null));
        // autorecbillno is the entry field that
        // ScpAutoStockBillHelper.updateSalOutStockReceiptBillNO writes receipt numbers into.
        System.out.println("   sales-out rows: " + QueryServiceHelper.query("scp_saloutstock",
                "billno,materialentry.id entryid,materialentry.autorecbillno autorecbillno", null));

        new ScpOrderConfirmForSelfCosmicStdByOmPlugin().execute("scp_order", new Long[] {401L}, null, null);
        // The call list is never reset in this example, so it shows every dispatch call made up to
        // this point.
        System.out.println("2. call built: " + DispatchServiceHelper.getCalls());

        // Runs last, after steps 1 and 2 have run against the same loaded store.
        System.out.println("3. order to-dos: " + new ScpStagingListService().getOrderTodoInfos());
    }
}
