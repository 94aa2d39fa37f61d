/*
 * Runs a configured data read as one flow step. invoke gathers the reader's input parameters and
 * output map for the current execution, opens a connection from the connector and hands all of
 * them to the reader. Breakpoint attach and detach are passed on to the reader only when it
 * implements DebuggerAction itself.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.job.Util;

/**
 * 从数据库读取数据
 */
public final class DataReaderApplication implements Application, DebuggerAction {
	// 链接数据库的连接器
	private final Connector connector;
	// 读取数据的配置信息
	private final AbstractDataReader reader;

	/**
	 * @param connector 数据库连接器
	 * @param reader 读取配置
	 */
	public DataReaderApplication(Connector connector, AbstractDataReader reader) {
		this.connector = connector;
		this.reader = reader;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	public void invoke(Execution e) {
		// Both maps are resolved per execution from the reader's configuration, and the same
		// params map is attached to any wrapped error.
		Map<String, Object> params = Util.getInputData(e, reader);
		Map<String, Object> output = Util.getOutputData(e, reader);
		// try-with-resources closes the connection after doRead returns or throws.
		try (ConnectionWrapper connection = connector.getConnection()) {
			reader.doRead(e, connection, params, output);
		} catch (Exception err) {
			// A DataFlowException already carries node context and is rethrown unchanged so it is
			// not wrapped twice; any other error is wrapped with this node's id and title and the
			// reader's input.
			if (err instanceof DataFlowException) {
				throw err;
			}
			ProcessElement node = e.getDefine();
			throw new DataFlowException(node.getId(), node.getTitle(), reader.getInput(), params, err);
		}
	}

	@Override
	public void onAttachBreakpoint() {
		if (reader instanceof DebuggerAction) {
			((DebuggerAction)reader).onAttachBreakpoint();
		}
	}

	@Override
	public void onDetachBreakpoint() {
		if (reader instanceof DebuggerAction) {
			((DebuggerAction)reader).onDetachBreakpoint();
		}
	}
}
