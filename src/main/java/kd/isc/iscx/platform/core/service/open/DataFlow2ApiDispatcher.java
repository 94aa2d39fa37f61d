/*
 * Receives OpenAPI POST calls on /data_flow and starts the data flow whose trigger number equals
 * the called API's number. route reads the API data from the current request context, and
 * startDataFlow chooses a batch or single start on IscDataFlowServiceImpl. Exceptions raised while
 * starting are turned into a CustomApiResult instead of being thrown. On success the data holds
 * dataFlowInstId, and on failure the status is false and the message carries the cascaded
 * exception text.
 */
package kd.isc.iscx.platform.core.service.open;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.service.IscDataFlowServiceImpl;

/**
 * api方式的数据流
 */
@ApiController(value = "iscx", desc = "openApi2.0_dispatcher")
public class DataFlow2ApiDispatcher {

    @ApiPostMapping(value = "/data_flow", desc = "集成云数据流服务::DataFlow2ApiDispatcher_2::isc-iscx-platform-core")
    public CustomApiResult<Object> route(@ApiParam("入参::DataFlow2ApiDispatcher_3::isc-iscx-platform-core") Map<String, Object> data) {
        OpenApiRequest<Object> request = ServiceApiContext.getRequest();
        ServiceApiData serviceApiData = request.getServiceApiData();
        try {
            long procInstId = startDataFlow(data, serviceApiData);
            return generateSuccessResult(procInstId);
        } catch (Exception e) {
            return generateFailedResult(e);
        }
    }

    /**
     * 合成失败的返回结果
     *
     * @param e 失败原因
     * @return 返回json消息体
     */
    private CustomApiResult<Object> generateFailedResult(Exception e) {
        CustomApiResult<Object> customApiResult = new CustomApiResult<>();
        customApiResult.setStatus(false);
        // An IscBizException supplies its own code, and any other exception is reported with the
        // code 500.
        customApiResult.setErrorCode(e instanceof IscBizException ? ((IscBizException) e).getCode() : "500");
        customApiResult.setMessage(StringUtil.getCascadeMessage(e));
        return customApiResult;
    }

    /**
     * 合成成功的返回结果
     *
     * @param procInstId 流程实例
     * @return 返回json消息体
     */
    private CustomApiResult<Object> generateSuccessResult(long procInstId) {
        CustomApiResult<Object> customApiResult = new CustomApiResult<>();
        customApiResult.setStatus(true);
        customApiResult.setErrorCode("");
        Map<String, Long> result = new HashMap<>();
        // The instance id is returned under the key dataFlowInstId, for example {"dataFlowInstId":
        // 123}, so callers can track or control that run.
        result.put("dataFlowInstId", procInstId);
        customApiResult.setData(result);
        customApiResult.setMessage("");
        return customApiResult;
    }

    /**
     * 启动API调用的数据流
     *
     * @param data           入参
     * @param serviceApiData 调用api数据
     * @return 返回数据流实例id
     */
    private long startDataFlow(Map<String, Object> data, ServiceApiData serviceApiData) {
        long procInstId;
        // The API's own number is used as the trigger number passed on to the service.
        String triggerNumber = serviceApiData.getApiNumber();
        // A body whose only key is $batch holding a list, such as {"$batch":[{...},{...}]}, is
        // started as a batch. A body with $batch plus any other key, or with a $batch that is not
        // a list, is passed whole as the single parameter map.
        if (data.size() == 1 && data.get("$batch") instanceof List) {
            List<Map<String, Object>> batch = (List<Map<String, Object>>) data.get("$batch");
            procInstId = new IscDataFlowServiceImpl().startX(triggerNumber, batch);
        } else {
            procInstId = new IscDataFlowServiceImpl().start(triggerNumber, data);
        }
        return procInstId;
    }
}
