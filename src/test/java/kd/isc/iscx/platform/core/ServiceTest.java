/*
 * Tests the flow service's controls: enabling and disabling triggers, the state of a stream built
 * but not run, and terminating a running stream. It also covers the open-API dispatcher, which
 * starts one stream per call. Refusals must be KDBizException with code ISC_BIZ_EXCEPTION and a
 * message containing the expected text.
 */
package kd.isc.iscx.platform.core;

import static kd.isc.iscx.platform.core.Env.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;
import kd.isc.iscx.platform.core.service.IscDataFlowServiceImpl;
import kd.isc.iscx.platform.core.service.open.DataFlow2ApiDispatcher;

public class ServiceTest {

    private final IscDataFlowServiceImpl service = new IscDataFlowServiceImpl();

    @Test
    public void disabledOrUnknownTriggerIsRefused() {
        // While disabled, the trigger refuses to start; after enable the same record runs to S. An
        // unknown trigger name appears in the message from both startX and enable.
        String trigger = pipeline(load);
        service.disable(trigger);
        assertRefused(() -> service.start(trigger, map("id", 41)), "未启用");
        service.enable(trigger);
        assertEquals("S", await(service.start(trigger, map("id", 41))).get("state"));
        assertRefused(() -> service.startX("no_such_trigger", records(1)), "no_such_trigger");
        assertRefused(() -> service.enable("no_such_trigger"), "no_such_trigger");
    }

    private static void assertRefused(Runnable call, String text) {
        // Unlike LoadTest's helper, only KDBizException counts as a refusal; any other exception
        // propagates and fails the test.
        try {
            call.run();
            fail();
        } catch (KDBizException e) {
            assertEquals("ISC_BIZ_EXCEPTION", e.getErrorCode().getCode());
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    @Test
    public void stateOfAStreamNotYetRun() {
        DataFlowDefine flow = DataFlowDefine.get(flowId(pipeline(load)));
        // Building the job creates the stream without running it. Its owner id is the stream id,
        // whose state is C with zero counts.
        long id = DataFlowHelper.buildJobByFlowWithParams(flow, map("id", 1), null).getOwnerId();
        Map<String, Object> state = service.getState(id);
        assertEquals("C", state.get("state"));
        assertEquals(0, state.get("total_count"));
        assertEquals(0, state.get("completed_count"));
    }

    @Test
    public void terminateStopsARunningStream() {
        // The slow line leads into the end node, which has no cancel check.
        String trigger = flow(List.of(node("1", event), node("2", reader), end("4")),
                List.of(edge("1", "2"), edge("2", "4", "line_script", "java.lang.Thread.sleep(50) == null")));
        long id = service.startX(trigger, records(42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60));
        Map<String, Object> state = service.getState(id);
        // Waits up to 600 × 20 ms for state R, so tryTerminate reaches a stream that is running.
        for (int i = 0; i < 600 && !"R".equals(state.get("state")); i++) {
            sleep();
            state = service.getState(id);
        }
        service.tryTerminate(id);
        state = await(id);
        // A terminated stream ends in X. Terminated, completed and omitted counts together cover
        // every record, and retry reports false.
        assertEquals("X", state.get("state"));
        assertTrue(state.toString(), (Integer) state.get("terminated_count") > 0);
        assertEquals(state.toString(), state.get("total_count"),
                (Integer) state.get("completed_count") + (Integer) state.get("terminated_count") + (Integer) state.get("ommitted_count"));
        assertFalse(service.retry(id));
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void apiStartsAStreamPerCallAndReportsFailures() {
        DataFlow2ApiDispatcher api = new DataFlow2ApiDispatcher();
        // The request's API number is the trigger. A "$batch" list starts one stream for both
        // records, and a plain map starts one stream even with the extra "note" key.
        ServiceApiContext.setRequest(new OpenApiRequest<Object>(new ServiceApiData(pipeline(load))));
        CustomApiResult<Object> batch = api.route(map("$batch", records(61, 62)));
        CustomApiResult<Object> single = api.route(map("id", 63, "note", "x"));
        for (CustomApiResult<Object> r : List.of(batch, single)) {
            assertTrue(r.isStatus());
            assertEquals("", r.getErrorCode());
            assertEquals("S", await((Long) ((Map<?, ?>) r.getData()).get("dataFlowInstId")).get("state"));
        }
        assertEquals(2, await((Long) ((Map<?, ?>) batch.getData()).get("dataFlowInstId")).get("total_count"));

        // An unknown API number is not thrown. It comes back with status false, error code "500"
        // and a message naming it.
        ServiceApiContext.setRequest(new OpenApiRequest<Object>(new ServiceApiData("no_such_api")));
        CustomApiResult<Object> failed = api.route(map("id", 1));
        assertFalse(failed.isStatus());
        assertEquals("500", failed.getErrorCode());
        assertTrue(failed.getMessage().contains("no_such_api"));
    }
}
