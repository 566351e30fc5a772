/*
 * Resets the shared host state before every test and offers helpers to seed data, query it, check
 * recorded dispatch calls and compare results as JSON. MemoryStore, the dispatch call list, the
 * recorded operations and the licence mode are static and shared, so resetHost clears them before
 * each test and no test's data or calls leak into the next.
 */
package kd.scm.scp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.MemoryStore;

/**
 * The host's part for the tests: an empty store, no recorded calls, licence mode 0, user 7
 * signed in.
 */
public abstract class ScpTestSupport {

    @BeforeEach
    void resetHost() {
        MemoryStore.clear();
        DispatchServiceHelper.reset();
        OperationServiceHelper.getRecorded().clear();
        LicenseServiceHelper.setModeTypeForTest(0);
        // User 7 is signed in because code under test, such as
        // ScpBillOfBizPersonFilter.orderFilter, reads the current user id.
        RequestContext.get().setCurrUserId(7L);
    }

    /** Stores JSON data; single quotes may stand for double ones. */
    protected static void store(String json) {
        MemoryStore.load(json);
    }

    protected static DynamicObjectCollection rows(String entity, String fields) {
        // Queries with no filter, so all rows of the entity come back.
        return QueryServiceHelper.query(entity, fields, null);
    }

    /** The only recorded call, after checking its address. */
    protected static Object[] onlyCall(String address) {
        // Fails the test unless exactly one call was recorded, then checks its full address before
        // handing back its arguments.
        DispatchServiceHelper.Call call = onlyRecordedCall();
        assertEquals(address, call.getAddress());
        return call.getArgs();
    }

    /** The address of the only recorded call, after checking its ending; the calls and replies are then forgotten. */
    protected static String onlyAddress(String ending) {
        String address = onlyRecordedCall().getAddress();
        assertTrue(address.endsWith(ending), address);
        // Clears the calls so that a later onlyCall or onlyAddress in the same test sees only
        // calls made after this point.
        DispatchServiceHelper.reset();
        return address;
    }

    private static DispatchServiceHelper.Call onlyRecordedCall() {
        List<DispatchServiceHelper.Call> calls = DispatchServiceHelper.getCalls();
        // The call list is the failure message, so a failing test shows every call that was
        // recorded.
        assertEquals(1, calls.size(), calls.toString());
        return calls.get(0);
    }

    /** Compares as JSON, so that map order and number types do not matter. */
    protected static void assertJson(String expected, Object actual) {
        // Both sides pass through fastjson; WriteNonStringKeyAsString turns a Long key such as 101
        // into "101", so a Map<Long, ...> equals JSON written with string keys.
        assertEquals(JSON.parse(expected), JSON.parse(JSON.toJSONString(actual, SerializerFeature.WriteNonStringKeyAsString)));
    }
}
