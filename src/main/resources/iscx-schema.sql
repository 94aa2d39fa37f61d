-- Tables of the engine. Comments map them for the ORM: entity=<names>, entry=<entity>.<property>,
-- ref=<entity> (a reference column), mlang (multilingual text), name=<property> (another property name).
CREATE TABLE IF NOT EXISTS t_iscx_res_catalog (
  fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(500), ftype VARCHAR(30), fparent BIGINT);
COMMENT ON TABLE t_iscx_res_catalog IS 'entity=iscx_res_catalog';
COMMENT ON COLUMN t_iscx_res_catalog.fparent IS 'ref=iscx_res_catalog';

CREATE TABLE IF NOT EXISTS t_iscx_resource_type (
  fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(200), fgroup VARCHAR(50));
COMMENT ON TABLE t_iscx_resource_type IS 'entity=iscx_resource_type';
MERGE INTO t_iscx_resource_type KEY (fid) VALUES
  ('DataTable', 'DataTable', '数据表', 'data_model'),
  ('DataEventModel', 'DataEventModel', '数据事件', 'event_model'),
  ('SqlDataReader', 'SqlDataReader', 'SQL取数', 'data_extraction'),
  ('DataTableLoad', 'DataTableLoad', '数据表加载', 'data_loading'),
  ('EntityLoad', 'EntityLoad', '实体加载', 'data_loading'),
  ('NoticeSend', 'NoticeSend', '发送通知', 'public_functions');

CREATE TABLE IF NOT EXISTS t_iscx_res_main (
  fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) NOT NULL, fname VARCHAR(2000), fremark VARCHAR(2000),
  ftype VARCHAR(50), fcatalog BIGINT, fscope BIGINT, finput_data_model BIGINT, foutput_data_model BIGINT,
  fdetails_tag CLOB, fextensions_tag CLOB, fversion INT, fis_extended BOOLEAN, fis_valid BOOLEAN,
  fdev_tenant VARCHAR(100), fext_tenant VARCHAR(100), fcreator_id BIGINT, fsource_app VARCHAR(100));
COMMENT ON TABLE t_iscx_res_main IS 'entity=iscx_resource,iscx_resource_rtm';
COMMENT ON COLUMN t_iscx_res_main.fname IS 'mlang';
COMMENT ON COLUMN t_iscx_res_main.ftype IS 'ref=iscx_resource_type';
COMMENT ON COLUMN t_iscx_res_main.fcatalog IS 'ref=iscx_res_catalog';
COMMENT ON COLUMN t_iscx_res_main.fscope IS 'ref=iscx_res_catalog';

CREATE TABLE IF NOT EXISTS t_iscx_res_depends (fid BIGINT PRIMARY KEY, fparentid BIGINT, ffbasedataid BIGINT);
COMMENT ON TABLE t_iscx_res_depends IS 'entry=iscx_resource.res_depends';
COMMENT ON COLUMN t_iscx_res_depends.ffbasedataid IS 'ref=iscx_resource';

CREATE TABLE IF NOT EXISTS t_iscx_connector (
  fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) NOT NULL, fname VARCHAR(200), furl VARCHAR(500),
  fuser VARCHAR(100), fpassword VARCHAR(100));
COMMENT ON TABLE t_iscx_connector IS 'entity=iscx_connector';

CREATE TABLE IF NOT EXISTS t_iscx_data_flow_define (
  fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), fresource BIGINT, fdefine_json_tag CLOB);
COMMENT ON TABLE t_iscx_data_flow_define IS 'entity=iscx_data_flow_define';

CREATE TABLE IF NOT EXISTS t_iscx_data_flow_trigger (
  fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) NOT NULL, fname VARCHAR(200), fenable BOOLEAN DEFAULT FALSE,
  fdata_flow_def BIGINT, fevent_model BIGINT);
COMMENT ON TABLE t_iscx_data_flow_trigger IS 'entity=iscx_data_flow_trigger';

CREATE TABLE IF NOT EXISTS t_iscx_datax_stream (
  fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fstate VARCHAR(1), fdata_flow_def BIGINT,
  fparams_tag CLOB, fcontext VARCHAR(4000), fcontext_tag CLOB, fexecute_count INT DEFAULT 0 NOT NULL,
  fstart_time TIMESTAMP, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fhost VARCHAR(50));
COMMENT ON TABLE t_iscx_datax_stream IS 'entity=iscx_data_stream';

CREATE TABLE IF NOT EXISTS t_iscx_data_stream_log (
  fid BIGINT PRIMARY KEY, fdata_stream BIGINT, fnode_id VARCHAR(100), fmessage CLOB,
  ftask_context_tag CLOB, fcreatetime TIMESTAMP);
COMMENT ON TABLE t_iscx_data_stream_log IS 'entity=iscx_data_stream_log';
COMMENT ON COLUMN t_iscx_data_stream_log.fdata_stream IS 'name=data_stream_id';

CREATE TABLE IF NOT EXISTS t_iscx_data_stream_trace (
  fid BIGINT PRIMARY KEY, fdata_stream BIGINT, fdata_tag CLOB, fcreatetime TIMESTAMP);
COMMENT ON TABLE t_iscx_data_stream_trace IS 'entity=iscx_data_stream_trace';
COMMENT ON COLUMN t_iscx_data_stream_trace.fdata_stream IS 'name=data_stream_id';
