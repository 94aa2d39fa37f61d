/*
 * State codes kept in the fstate column of the stream row, along with the SQL updates that move a
 * stream between them. Only F and P report isFailed. setRunning claims a row for a run, update
 * writes the final state without condition, and refresh and refreshProgress write only while the
 * row is 'R'. Their boolean result tells the heartbeat whether to continue.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public enum DataStreamState {
    C, // created
    R, // executing
    F { // failed
        public boolean isFailed() { return true; }
    },
    P { // failed
        public boolean isFailed() { return true; }
    },
    S, // successful
    X, // terminated
    A,
    U;
    
    public boolean isFailed() {
        return false;
    }
    
    /**
     * The conditional UPDATE works as a claim: it succeeds only for listed restartable states, or
     * for an 'R' row untouched for 15 seconds, which the heartbeat would otherwise have refreshed.
     * It also bumps fexecute_count and returns true only when exactly one row changed.
     */
    static boolean setRunning(long id) {
        String sql = "UPDATE t_iscx_datax_stream"
            + " SET fstate='R',fexecute_count =fexecute_count+1, fstart_time=?, fmodifytime=?"
            + " WHERE fid=? AND (fstate IN('C','F','A','U','P','H','B')"
            + " OR (fstate = 'R' AND fmodifytime < ?))"; // 超时15秒，则视为前次异常退出
        Connection cn = TX.getConnection("ISCB", false);
        try {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            Timestamp now_15s = new Timestamp(System.currentTimeMillis() - 15000);
            List<Object> params = D.asList(now, now, id, now_15s);
            List<Integer> types = D.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT, Types.TIMESTAMP);
            int affected = DbUtil.executeUpdate(cn, sql, params, types);
            return affected == 1;
        } finally {
            DbUtil.close(cn, true);
        }
    }
    
    /**
     * No state guard, so the final state is written even after the row has left 'R'.
     */
    public static void update(DataStream stream) {
        String sql = "UPDATE t_iscx_datax_stream"
            + " SET fstate=?,fmodifytime=?,fcontext=?,fcontext_tag=?, fhost = ?"
            + " WHERE fid=?";
        save(stream, sql);
    }
    
    /**
     * Returns false once the row is no longer 'R', which makes DataStreamProgress stop
     * rescheduling.
     */
    public static boolean refresh(DataStream stream) {
        String sql = "UPDATE t_iscx_datax_stream"
            + " SET fstate=?,fmodifytime=?,fcontext=?,fcontext_tag=?, fhost = ?"
            + " WHERE fid=? AND fstate = 'R'";
        return save(stream, sql);
    }
    
    /**
     * Writes the work area state, the context digest, the context JSON and the server id cut to 50
     * characters, and returns whether exactly one row matched.
     */
    private static boolean save(DataStream stream, String sql) {
        long id = stream.getId();
        DataStreamState state = stream.getWorkArea().getDataStreamState();
        String contextDigest = stream.getContextDigest();
        String contextTag = stream.getWorkArea().generateContextJson();
        String host = StringUtil.trim(NetUtil.getServerId(), 50);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            List<Object> params = D.asList(state.name(), now, contextDigest, contextTag, host, id);
            List<Integer> types = D.asList(Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
            int affected = DbUtil.executeUpdate(cn, sql, params, types);
            return affected == 1;
        } finally {
            DbUtil.close(cn, true);
        }
    }
    
    /**
     * A lighter form of refresh that leaves fcontext_tag unchanged and has the same 'R' guard and
     * return value.
     */
    public static boolean refreshProgress(DataStream stream) {
        String sql = "UPDATE t_iscx_datax_stream"
            + " SET fstate=?,fmodifytime=?,fcontext=?,fhost = ?"
            + " WHERE fid=? AND fstate = 'R'";
        long id = stream.getId();
        DataStreamState state = stream.getWorkArea().getDataStreamState();
        String contextDigest = stream.getContextDigest();
        String host = StringUtil.trim(NetUtil.getServerId(), 50);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            List<Object> params = D.asList(state.name(), now, contextDigest, host, id);
            List<Integer> types = D.asList(Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
            int affected = DbUtil.executeUpdate(cn, sql, params, types);
            return affected == 1;
        } finally {
            DbUtil.close(cn, true);
        }
    }
}
