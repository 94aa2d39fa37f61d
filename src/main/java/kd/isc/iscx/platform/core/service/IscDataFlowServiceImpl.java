/*
 * Exposes data-flow triggers as a service. Each method first turns a trigger number into its
 * record id through DataFlowHelper. It then either loads the trigger record and switches it on or
 * off through ConnectorUtil, or resolves the trigger's data flow definition and submits a
 * DataStreamJob to JobEngine. The start methods return the job's owner id as the process instance
 * id, which getState, retry and tryTerminate take to query or control that run. Enable, disable
 * and both start methods rewrap any Exception as a KDBizException, while the instance-id methods
 * let exceptions through unchanged.
 */
package kd.isc.iscx.platform.core.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;
import kd.isc.iscx.platform.core.res.runtime.DataFlowTrigger;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;
import kd.isc.iscx.service.IscDataFlowService;

public class IscDataFlowServiceImpl implements IscDataFlowService {
	@Override
	public void enable(String triggerNumber) {
		try {
			long triggerId = DataFlowHelper.getIdByNumber(triggerNumber);
			// The number is resolved to an id first because the trigger record is loaded by
			// primary key from the iscx_data_flow_trigger entity.
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "iscx_data_flow_trigger");
			ConnectorUtil.enable(trigger);
		} catch (Exception e) {
			String message = StringUtil.getCascadeMessage(e);
			// The original exception is kept as the cause, while the cascaded message chain is
			// trimmed to 8000 characters under the code ISC_BIZ_EXCEPTION.
			throw new KDBizException(e, new ErrorCode("ISC_BIZ_EXCEPTION", StringUtil.trim(message, 8000)));
		}
	}

	@Override
	public void disable(String triggerNumber) {
		try {
			long triggerId = DataFlowHelper.getIdByNumber(triggerNumber);
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "iscx_data_flow_trigger");
			ConnectorUtil.disable(trigger);
		} catch (Exception e) {
			String message = StringUtil.getCascadeMessage(e);
			throw new KDBizException(e, new ErrorCode("ISC_BIZ_EXCEPTION", StringUtil.trim(message, 8000)));
		}
	}

	@Override
	public long startX(String triggerNumber, List<Map<String, Object>> batch) {
		long procInstId;
		try {
			DataFlowDefine flow = findDataFlowDefine(triggerNumber);
			// The whole list of records goes into one job, unlike start, which builds its job from
			// a single parameter map.
			DataStreamJob job = DataFlowHelper.newDataStreamJob(flow, batch, null);
			JobEngine.submit(job);
			// The owner id is read after submit and serves as the process instance id that callers
			// later pass to getState, retry or tryTerminate.
			procInstId = job.getOwnerId();
		} catch (Exception e) {
			String message = StringUtil.getCascadeMessage(e);
			throw new KDBizException(e, new ErrorCode("ISC_BIZ_EXCEPTION", StringUtil.trim(message, 8000)));
		}
		return procInstId;
	}

	@Override
	public long start(String triggerNumber, Map<String, Object> params) {
		long procInstId;
		try {
			DataFlowDefine flow = findDataFlowDefine(triggerNumber);
			DataStreamJob job = DataFlowHelper.buildJobByFlowWithParams(flow, params, null);
			JobEngine.submit(job);
			procInstId = job.getOwnerId();
		} catch (Exception e) {
			String message = StringUtil.getCascadeMessage(e);
			throw new KDBizException(e, new ErrorCode("ISC_BIZ_EXCEPTION", StringUtil.trim(message, 8000)));
		}
		return procInstId;
	}

	private DataFlowDefine findDataFlowDefine(String triggerNumber) {
		long triggerId = DataFlowHelper.getIdByNumber(triggerNumber);
		// The number leads to a trigger, and the trigger's data flow id leads to the definition to
		// run.
		DataFlowTrigger task = DataFlowTrigger.get(triggerId);
		return DataFlowDefine.get(task.getDataFlowId());
	}

	@Override
	public Map<String, Object> getState(long procInstId) {
		return DataFlowHelper.getState(procInstId);
	}

	@Override
	public boolean retry(long procInstId) {
		// The single id is wrapped in a list for the bulk retry helper. The method reports true
		// only when that helper returns a value above zero.
		return DataFlowHelper.retry(D.asList(procInstId)) > 0;
	}

	@Override
	public void tryTerminate(long procInstId) {
		DataFlowHelper.tryTerminate(procInstId);
	}
}
