/*
 * Runs a data-load resource directly against a named connector, for one record or a list of
 * records. Both public methods look up the connector and the consumer resource, ask the resource
 * for an application bound to that connector, and dispatch on the application's kind. A
 * single-record application is called once per record on one shared connection, while a batch
 * application receives every record as Data entries in one doBatch call. Each connection use sits
 * between pushing the resource's license flag on ConnectionManager and popping it in finally, so
 * push and pop stay paired even when the call fails.
 */
package kd.isc.iscx.platform.core.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.ds.AbstractDataBatchConsumerApplication;
import kd.isc.iscx.platform.core.res.meta.ds.AbstractDataConsumer;
import kd.isc.iscx.platform.core.res.meta.ds.AbstractDataConsumerApplication;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructValue;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication.Data;
import kd.isc.iscx.service.IscDataLoadService;

public class IscDataLoadServiceImpl implements IscDataLoadService {
	@Override
	public Map<String, Object> invoke(Map<String, Object> tar, long loadRes, String connector) {
		Connector dataConnector = Connector.get(connector);
		AbstractDataConsumer consumer = (AbstractDataConsumer) ResourceUtil.getResource(loadRes);
		Object application = consumer.getDataConsumerApplication(dataConnector);
		if (application instanceof AbstractDataConsumerApplication) {
			// 普通模式
			return invoke((AbstractDataConsumerApplication) application, tar, dataConnector);
		} else {
			// 批量模式，仅调用单笔
			AbstractDataBatchConsumerApplication batchApplication = (AbstractDataBatchConsumerApplication) application;
			// The one record is wrapped in a singleton list, so the batch application serves a
			// single-record call and the first output is its answer.
			List<Map<String, Object>> result = invokeX(batchApplication, Collections.singletonList(tar), dataConnector);
			return result.get(0);
		}
	}

	private Map<String, Object> invoke(AbstractDataConsumerApplication app, Map<String, Object> tar, Connector dataConnector) {
		// The license flag is pushed before the connection opens and popped in the outer finally,
		// after try-with-resources has already closed the connection.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("iscx_resource", app.getDataHandler().getId()));
		try {
			try (ConnectionWrapper cn = dataConnector.getConnection()) {
				return innerInvoke(cn, app, tar);
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	private Map<String, Object> innerInvoke(ConnectionWrapper cn, AbstractDataConsumerApplication app, Map<String, Object> tar) {
		StructSchema output = app.getDataHandler().getOutput().getDataType();
		StructSchema input = app.getDataHandler().getInput().getDataType();
		// The record is narrowed to the handler's input schema before the call, and the raw result
		// is narrowed to the output schema after it.
		Map<String, Object> result = app.invoke(null, cn, input.narrow(tar));
		return output.narrow(result);
	}

	@Override
	public List<Map<String, Object>> invokeX(List<Map<String, Object>> tars, long loadRes, String connector) {
		Connector dataConnector = Connector.get(connector);
		AbstractDataConsumer consumer = (AbstractDataConsumer) ResourceUtil.getResource(loadRes);
		Object application = consumer.getDataConsumerApplication(dataConnector);
		// This mirrors invoke: a batch application gets the whole list at once, and otherwise
		// loopInvokeX calls the single-record application once per entry.
		if (application instanceof AbstractDataBatchConsumerApplication) {
			return invokeX((AbstractDataBatchConsumerApplication) application, tars, dataConnector);
		} else {
			return loopInvokeX(tars, (AbstractDataConsumerApplication) application, dataConnector);
		}
	}

	private List<Map<String, Object>> loopInvokeX(List<Map<String, Object>> tars, AbstractDataConsumerApplication app, Connector dataConnector) {
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("iscx_resource", app.getDataHandler().getId()));
		try {
			// One connection is opened for the whole loop and reused for every record. An
			// exception on any record ends the loop, and no partial result list is returned.
			try (ConnectionWrapper cn = dataConnector.getConnection()) {
				// 批量模式，仅调用单笔，逐笔请求
				List<Map<String, Object>> result = new ArrayList<>(tars.size());
				for (Map<String, Object> tar : tars) {
					result.add(innerInvoke(cn, app, tar));
				}
				return result;
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	private List<Map<String, Object>> invokeX(AbstractDataBatchConsumerApplication app, List<Map<String, Object>> tars, Connector dataConnector) {
		List<Data> batch = prepareBatch(app, tars);
		// doBatch returns nothing, so the results are read back afterwards from the same Data
		// entries that were handed to the application.
		doBatch(app, dataConnector, batch);
		return prepareBatchResult(tars, batch);
	}

	private void doBatch(AbstractDataBatchConsumerApplication app, Connector dataConnector, List<Data> batch) {
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("iscx_resource", app.getDataHandler().getId()));
		try {
			try (ConnectionWrapper cn = dataConnector.getConnection()) {
				app.doBatch(null, cn, batch);
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	private List<Map<String, Object>> prepareBatchResult(List<Map<String, Object>> tars, List<Data> batch) {
		List<Map<String, Object>> list = new ArrayList<>(tars.size());
		// The order follows the batch, which prepareBatch built one-to-one from tars, so the i-th
		// output belongs to the i-th input record.
		for (Data data : batch) {
			list.add(data.getOutput());
		}
		return list;
	}

	private List<Data> prepareBatch(AbstractDataBatchConsumerApplication app, List<Map<String, Object>> tars) {
		StructSchema output = app.getDataHandler().getOutput().getDataType();
		StructSchema input = app.getDataHandler().getInput().getDataType();
		List<Data> batch = new ArrayList<>(tars.size());
		for (Map<String, Object> tar : tars) {
			StructValue in = input.narrow(tar);
			// Each entry starts with an output value narrowed from an empty map, so an output of
			// the output schema is already in place before doBatch runs.
			StructValue out = output.narrow(Collections.<String, Object>emptyMap());
			batch.add(new Data(null, null, in, out));
		}
		return batch;
	}
}
