/*
 * Turns a data-flow definition and its diagram map into an executable Flow and gives runtime
 * helpers to read a node's resource and data. parse builds nodes from "define.nodes" and then
 * transitions from "define.edges". It then sets merge and split features, wires the start-event
 * trigger, and finally checks the finished flow for cycles and for batch tasks whose order is not
 * fixed. Builder attributes "EVENT_MODEL", "EVENT_CONNECTOR" and "EVENT_NODE_ID", set while the
 * start node is built, are read back by buildDataStreamTrigger. Node attributes "RESOURCE",
 * "MULTI_CHOICE" and "is_terminal" carry facts from one build step to later steps and to the
 * runtime lookups.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FC;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.Transition;
import kd.isc.iscb.util.flow.core.TransitionBuilder;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowFiberLogger;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberNodeCheckCancelSignalListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberNodeCompletedListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberNodeResumeListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberNodeSuspendListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberRuntimeCompletedListener;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberRuntimeTerminatedListener;

public class DataFlowParser {

    /**
     * The order of steps matters: setNodesFeature needs the transition counts and the MULTI_CHOICE
     * flags made by buildTransition, and buildDataStreamTrigger needs the event attributes set
     * during buildNodes. Both checks run on the built Flow, so a bad diagram throws
     * IscBizException before any flow is returned.
     */
    static Flow parse(DataFlowDefine def, Map<String, Object> diagram) {
        // For example, name "Orders" and number "DF01" give the title "Orders(DF01)".
        String title = def.getName() + "(" + def.getNumber() + ")";
        String id = String.valueOf(def.getId());
        FlowBuilder builder = FC.getFactory().newInstance(id, title);
        builder.setLogger(RUNTIME_LOG);
        buildNodes(diagram, builder, def);
        buildTransition(diagram, builder);
        setNodesFeature(diagram, builder);
        buildDataStreamTrigger(def, builder);

        builder.getRootBuilder().listener(Event.ON_TERMINATED, FiberRuntimeTerminatedListener.L);
        Flow flow = builder.end();
        checkPathCycle(flow);
        checkConcurrentBatchTask(flow);
        return flow;
    }

    /**
     * Must run after buildTransition. A node with more than one incoming transition gets
     * smartMerge. A node flagged MULTI_CHOICE, meaning it has a scripted normal outgoing
     * transition, becomes a multi-choice split; otherwise more than one outgoing transition makes
     * it an AND split. A node with a single outgoing transition is left unchanged.
     */
    @SuppressWarnings("unchecked")
    private static void setNodesFeature(Map<String, Object> diagram, FlowBuilder builder) {
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) ResourceUtil.getValue(diagram, "define", "nodes");
        for (Map<String, Object> item : nodes) {
            NodeBuilder node = builder.getNode(D.s(item.get("id")));
            if (node.inComingsCount() > 1) {
                node.smartMerge();
            }
            if (D.x(node.getAttribute("MULTI_CHOICE"))) {
                node.multiChoice();
            } else if (node.outGoingsCount() > 1) {
                node.andSplit();
            }
        }
    }

    /**
     * Reads the resource that buildNodes stored under "RESOURCE"; nodes whose diagram item had no
     * resource id never had it set.
     */
    public static Resource getResource(Execution e) {
        return (Resource) e.getDefine().getAttribute("RESOURCE");
    }

    /**
     * A DataHandler yields its input and output models and an event model yields its params and
     * output models; any other resource, or none, yields a pair of nulls.
     */
    public static Pair<AbstractDataModel, AbstractDataModel> getDataModel(Execution e) {
        Resource res = getResource(e);
        if (res instanceof DataHandler) {
            DataHandler h = (DataHandler) res;
            return new Pair<AbstractDataModel, AbstractDataModel>(h.getInput(), h.getOutput());
        } else if (res instanceof AbstractEventModel) {
            AbstractEventModel event = (AbstractEventModel) res;
            return new Pair<AbstractDataModel, AbstractDataModel>(event.getParams(), event.getOutput());
        }
        return new Pair<AbstractDataModel, AbstractDataModel>(null, null);
    }

    /**
     * Uses the same choice of models as getDataModel but returns the current values of their
     * variables in the execution, looked up by variable name; ScriptCondition uses this for $input
     * and $output.
     */
    public static Pair<Object, Object> getInputAndOutput(Execution e) {
        Resource res = getResource(e);
        if (res instanceof DataHandler) {
            DataHandler h = (DataHandler) res;
            String inputVar = h.getInput().getVariableName();
            String outputVar = h.getOutput().getVariableName();
            return new Pair<Object, Object>(e.get(inputVar), e.get(outputVar));
        } else if (res instanceof AbstractEventModel) {
            AbstractEventModel event = (AbstractEventModel) res;
            String inputVar = event.getParams().getVariableName();
            String outputVar = event.getOutput().getVariableName();
            return new Pair<Object, Object>(e.get(inputVar), e.get(outputVar));
        }
        return new Pair<Object, Object>(null, null);
    }

    /**
     * Input side only: the handler's input model or the event's params model, paired with that
     * variable's value in the execution, treated as a map.
     */
    public static Pair<AbstractDataModel, Map<String, Object>> getInput(Execution e) {
        Resource res = getResource(e);
        if (res instanceof DataHandler) {
            DataHandler h = (DataHandler) res;
            AbstractDataModel inputDataModel = h.getInput();
            String inputVar = inputDataModel.getVariableName();
            return new Pair<AbstractDataModel, Map<String, Object>>(inputDataModel, (Map<String, Object>) e.get(inputVar));
        } else if (res instanceof AbstractEventModel) {
            AbstractEventModel event = (AbstractEventModel) res;
            AbstractDataModel inputDataModel = event.getParams();
            String inputVar = inputDataModel.getVariableName();
            return new Pair<AbstractDataModel, Map<String, Object>>(inputDataModel, (Map<String, Object>) e.get(inputVar));
        }
        return new Pair<AbstractDataModel, Map<String, Object>>(null, null);
    }


    /**
     * Each diagram node becomes a builder node keyed by its id. A DataHandler resource is built as
     * a work node. An event-model resource is accepted only on the node with id "1", which becomes
     * the start node. Any other resource, or an event model on another node, throws. Nodes without
     * a resource id get only the listeners and synchronizer.
     */
    @SuppressWarnings("unchecked")
    private static void buildNodes(Map<String, Object> diagram, FlowBuilder builder, DataFlowDefine def) {
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) ResourceUtil.getValue(diagram, "define", "nodes");
        for (Map<String, Object> item : nodes) {
            NodeBuilder node = builder.node(D.s(item.get("id")), D.s(item.get("name")));
            Object resId = ResourceUtil.getValue(item, "details", "resource", "id");
            if (resId != null) {
                Resource res = ResourceUtil.getResource(D.l(resId));
                node.setAttribute("RESOURCE", res);
                if (res instanceof DataHandler) {
                    buildNode(def, item, node, (DataHandler) res);
                } else if (res instanceof AbstractEventModel && node.getId().equals("1")) {
                    buildStartNode(builder, node, def, (AbstractEventModel) res, item);
                } else {
                    String message = String.format(ResManager.loadKDString("资源“%1$s”没有实现 ForDataFlow 接口，不能用于节点“%2$s”。",
                            "DataFlowParser_13", "isc-iscx-platform-core"), res, node.getTitle());
                    throw new IscBizException(message);
                }
            }
            // Nodes left with no application get the completion listener here; for handler nodes
            // buildNode also decides this from isFiberTerminal.
            if (node.getApplication() == null) {
                node.listener(Event.ON_COMPLETED, FiberNodeCompletedListener.L);
            }
            node.listener(Event.ON_SUSPENED, FiberNodeSuspendListener.L);
            node.listener(Event.ON_RESUMED, FiberNodeResumeListener.L);
            node.setSynchronizer(DataFlowNodeExecutionSync.IMPL);
            // An "End" node also completes the whole runtime and merges all of its incoming
            // branches.
            if ("End".equals(item.get("type"))) {
                node.listener(Event.ON_COMPLETED, FiberRuntimeCompletedListener.L);
                node.smartMerge();
            }
        }
    }

    /**
     * Declares the event's output variable and records the connector, model and node id on the
     * flow builder, where buildDataStreamTrigger reads them back.
     */
    private static void buildStartNode(FlowBuilder builder, NodeBuilder node, DataFlowDefine def, AbstractEventModel res, Map<String, Object> item) {
        createVariable(node.getFlowBuilder(), res.getOutput());
        builder.setAttribute("EVENT_CONNECTOR", getEventConnector(def, res, item));
        builder.setAttribute("EVENT_MODEL", res);
        builder.setAttribute("EVENT_NODE_ID", node.getId());
    }

    /**
     * Picks, from this node's connector bindings, the one whose system number matches the event's
     * system; gives null when the event has no system info or no binding matches.
     */
    private static Connector getEventConnector(DataFlowDefine def, AbstractEventModel res, Map<String, Object> item) {
        Map<String, Connector> connectors = getConnectors(def, item);

        SystemInfo systemInfo = res.getSystemInfo();

        if (systemInfo == null) {
            return null;
        }

        String connectorAlias = systemInfo.getNumber();
        return connectors.get(connectorAlias);
    }

    /**
     * The start node's event model must equal the definition's event model. If no node "1" carried
     * an event model, the attribute is absent, equals fails and the method throws. createVariable
     * does nothing if buildStartNode already declared the variable.
     */
    private static void buildDataStreamTrigger(DataFlowDefine def, FlowBuilder builder) {
        AbstractEventModel eventModel = def.getEventModel();
        if (eventModel.equals(builder.getAttribute("EVENT_MODEL"))) {
            Connector connector = (Connector) builder.getAttribute("EVENT_CONNECTOR");
            String nodeId = (String) builder.getAttribute("EVENT_NODE_ID");
            def.initTrigger(connector, nodeId);
            createVariable(builder, eventModel.getOutput());
            return;
        }
        throw new IscBizException(ResManager.loadKDString("数据流开始节点的事件模型与启动方案的事件模型不一致。",
                "DataFlowParser_2", "isc-iscx-platform-core"));
    }

    /**
     * Input and output variables are declared before res.build so the handler can bind to them,
     * and checkBatchMode runs after build because it checks the application and callback that
     * build set. Terminal handlers get no completion listener here and are flagged "is_terminal",
     * which checkPathCycle and calcTerminalNodeCount read.
     */
    @SuppressWarnings("unchecked")
    private static void buildNode(DataFlowDefine def, Map<String, Object> item, NodeBuilder node, DataHandler res) {
        createVariable(node.getFlowBuilder(), res.getInput());
        createVariable(node.getFlowBuilder(), res.getOutput());
        Map<String, Object> details = (Map<String, Object>) item.get("details");
        res.build(node, details, getConnectors(def, item), D.x(item.get("batch_mode")));
        checkBatchMode(item, res, node);
        node.listener(Event.ON_READY, FiberNodeCheckCancelSignalListener.L);
        if (!res.isFiberTerminal()) {
            node.listener(Event.ON_COMPLETED, FiberNodeCompletedListener.L);
        }
        node.setAttribute("is_terminal", res.isFiberTerminal());
    }

    /**
     * The batch_mode flag counts only for BatchSupportable handlers. For example, batch_mode true
     * on a handler that is not BatchSupportable is still checked by checkNodeForNotBatchMode.
     */
    private static void checkBatchMode(Map<String, Object> item, DataHandler res, NodeBuilder node) {
        if (!(res instanceof BatchSupportable)) {
            checkNodeForNotBatchMode(node);
        } else {
            boolean batchMode = D.x(item.get("batch_mode"));
            if (batchMode) {
                checkNodeForBatchMode(node);
            } else {
                checkNodeForNotBatchMode(node);
            }
        }
    }

    /**
     * A non-batch node may have neither a batch application nor a callback.
     */
    private static void checkNodeForNotBatchMode(NodeBuilder node) {
        if (node.getApplication() instanceof AbstractBatchApplication) {
            String message = String.format(ResManager.loadKDString("节点“%s”没有启用批处理模式，但它的 application 继承了 AbstractBatchApplication。",
                    "DataFlowParser_14", "isc-iscx-platform-core"), node);
            throw new IscBizException(message);
        }

        if (node.getCallback() != null) {
            String message = String.format(ResManager.loadKDString("节点“%s”没有启用了批处理模式，但它设置了 callback。",
                    "DataFlowParser_15", "isc-iscx-platform-core"), node);
            throw new IscBizException(message);
        }
    }

    /**
     * A batch node needs an AbstractBatchApplication and a callback that is the very
     * WAIT_FOR_BATCH_TASK instance; the check compares identity, not equality.
     */
    private static void checkNodeForBatchMode(NodeBuilder node) {
        if (!(node.getApplication() instanceof AbstractBatchApplication)) {
            String message = String.format(ResManager.loadKDString("节点“%s”启用了批处理模式，但它的 application 没有继承 AbstractBatchApplication。",
                    "DataFlowParser_16", "isc-iscx-platform-core"), node);
            throw new IscBizException(message);
        }

        if (node.getCallback() == null) {
            String message = String.format(ResManager.loadKDString("节点“%s”启用了批处理模式，但它没有设置 callback，将导致数据线任务无法与批处理任务正确交互。",
                    "DataFlowParser_17", "isc-iscx-platform-core"), node);
            throw new IscBizException(message);
        }

        if (node.getCallback() != BatchSupportable.WAIT_FOR_BATCH_TASK) {
            String message = String.format(ResManager.loadKDString("节点“%s”启用了批处理模式，但它设置的 callback 不是 BatchSupportable.WAIT_FOR_BATCH_TASK。",
                    "DataFlowParser_18", "isc-iscx-platform-core"), node);
            throw new IscBizException(message);
        }
    }

    /**
     * Declares a variable only once per variable name, so when two models share a name, the first
     * one declared keeps the "data_model" attribute.
     */
    private static void createVariable(FlowBuilder flow, AbstractDataModel m) {
        String name = m.getVariableName();
        if (flow.getVariable(name) == null) {
            flow.variable(name, name, m.getName(), m.getDataType()).setAttribute("data_model", m);
        }
    }

    /**
     * Maps each binding's system_number to the connector that the definition resolves from its
     * alias, keeping binding order. A repeated system number keeps the later connector. A missing
     * binding list gives an empty map, and a binding without system_connector throws with the
     * node's name.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Connector> getConnectors(DataFlowDefine def, Map<String, Object> item) {
        List<Map<String, Object>> bindings = (List<Map<String, Object>>) ResourceUtil.getValue(item, "details", "connctor_binding");
        if (bindings == null) {
            return Collections.emptyMap();
        }
        Map<String, Connector> connectors = new LinkedHashMap<String, Connector>(bindings.size());
        for (Map<String, Object> e : bindings) {
            String key = D.s(e.get("system_number"));
            String alias = D.s(e.get("system_connector"));
            if (alias != null) {
                connectors.put(key, def.getConnector(alias));
            } else {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("节点“%s”没有指定连接器。",
                        "DataFlowParser_19", "isc-iscx-platform-core"), item.get("name")));
            }
        }
        return connectors;
    }

    /**
     * The transition id is "from-to"; for example, nodes 1 and 3 give "1-3". A second edge between
     * the same pair in the same direction is skipped, so its type and script are ignored. Only a
     * scripted NORMAL transition marks its source MULTI_CHOICE; scripted error or compensation
     * transitions do not.
     */
    @SuppressWarnings("unchecked")
    private static void buildTransition(Map<String, Object> diagram, FlowBuilder flow) {
        List<Map<String, Object>> edges = (List<Map<String, Object>>) ResourceUtil.getValue(diagram, "define", "edges");
        Set<String> trans = new HashSet<String>(edges.size());
        for (Map<String, Object> e : edges) {
            String from = D.s(e.get("src_node_id"));
            String to = D.s(e.get("dst_node_id"));

            String id = from + "-" + to;
            if (trans.add(id)) {
                Transition.Type type = getTransitionType(e);
                TransitionBuilder t = flow.transition(id, id, from, to, type);
                ScriptCondition c = getTransitionCondition(e);
                if (c != null) {
                    t.setCondition(c);
                    if (type == Transition.Type.NORMAL) {
                        flow.getNode(from).setAttribute("MULTI_CHOICE", true);
                    }
                }
            }
        }
    }

    /**
     * Without line_script the transition has no condition.
     */
    private static ScriptCondition getTransitionCondition(Map<String, Object> e) {
        String s = D.s(e.get("line_script"));
        if (s == null) {
            return null;
        }
        return new ScriptCondition(s);
    }

    /**
     * A missing line_type means NORMAL; any unknown name throws IllegalArgumentException.
     */
    private static Transition.Type getTransitionType(Map<String, Object> e) {
        String type = D.s(e.get("line_type"));
        if (type == null || "NormalTransition".equals(type)) {
            return Transition.Type.NORMAL;
        }
        if ("ErrorTransition".equals(type)) {
            return Transition.Type.ERROR;
        }
        if ("CompensationTransition".equals(type)) {
            return Transition.Type.COMPENSATION;
        }
        throw new IllegalArgumentException("Illegal transition type '" + type + "'.");
    }

    /**
     * Edges leaving terminal nodes are left out, so a path that loops back through a terminal node
     * is not counted as a cycle. A topological order shorter than the node count is reported as a
     * cycle.
     */
    private static void checkPathCycle(Flow flow) {
        Graph<String> g = new Graph<String>();
        for (Node n : flow.getRoot().getChildren()) {
            g.appendVertex(n.getId(), n.getId());
        }
        for (Node n : flow.getRoot().getChildren()) {
            for (Transition t : n.getOutGoing()) {
                if (D.x(t.getSource().getAttribute("is_terminal"))) continue;
                g.appendEdge(t.getSource().getId(), t.getTarget().getId(), t);
            }
        }

        List<String> sequence = g.topSort();
        if (sequence.size() != flow.getRoot().getChildren().size()) {
            throw new IscBizException(ResManager.loadKDString("数据流图中存在环，不可启用。",
                    "DataFlowParser_10", "isc-iscx-platform-core"));
        }
    }

    /**
     * Counts the nodes that buildNode flagged "is_terminal".
     */
    static int calcTerminalNodeCount(Flow flow) {
        int count = 0;
        for (Node n : flow.getRoot().getChildren()) {
            if (D.x(n.getAttribute("is_terminal"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Every pair of batch-application nodes must be connected by a path in one direction or the
     * other. With three batch nodes A, B and C, the pairs A-B, A-C and B-C are checked. With zero
     * or one batch node there is nothing to order.
     */
    private static void checkConcurrentBatchTask(Flow flow) {
        List<Node> batchTasks = new ArrayList<Node>();
        for (Node node : flow.getRoot().getChildren()) {
            if (node.getApplication() instanceof AbstractBatchApplication) {
                batchTasks.add(node);
            }
        }

        if (batchTasks.size() <= 1) {
            return;
        }

        kd.isc.iscb.util.flow.core.i.arithmetic.Graph g = flow.getRoot().getGraph();
        Node[] nodes = batchTasks.toArray(new Node[batchTasks.size()]);
        for (int i = 0, k = nodes.length - 1; i < k; i++) {
            for (int j = i + 1; j < nodes.length; j++) {
                Node a = nodes[i];
                Node b = nodes[j];

                if (!isReachable(g, a, b)) {
                    throw new IscBizException(String.format(ResManager.loadKDString("节点“%1$s”与节点“%2$s”之间的执行顺序不确定，请在二者之间添加连线确定执行的先后顺序。",
                            "DataFlowParser_20", "isc-iscx-platform-core"), a, b));
                }
            }
        }
    }

    private static boolean isReachable(kd.isc.iscb.util.flow.core.i.arithmetic.Graph g, Node a, Node b) {
        return g.reach(a.getId(), b.getId()) || g.reach(b.getId(), a.getId());
    }


    /**
     * One logger instance shared by every flow that parse builds.
     */
    private static final Logger RUNTIME_LOG = new DataFlowFiberLogger();
}
