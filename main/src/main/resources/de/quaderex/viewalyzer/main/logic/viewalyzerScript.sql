CREATE SCHEMA viewalyzer AUTHORIZATION '&&viewalyzerUser&&';

CREATE SEQUENCE viewalyzer.s_connection_id START 1;
CREATE SEQUENCE viewalyzer.s_database_id START 1;
CREATE SEQUENCE viewalyzer.s_message_id START 1;
CREATE SEQUENCE viewalyzer.s_owner_id START 1;
CREATE SEQUENCE viewalyzer.s_schema_id START 1;
CREATE SEQUENCE viewalyzer.s_view_id START 1;

CREATE TABLE viewalyzer.t_connection (
  connection_id integer NOT NULL DEFAULT nextval('viewalyzer.s_connection_id'),
  connection_ip varchar(255) NOT NULL,
  connection_port integer NOT NULL,
  connection_user varchar(255) NOT NULL,
  connection_password varchar(255),
  connection_alias varchar(255) NOT NULL,
  connection_database_name varchar(255) NOT NULL,
  CONSTRAINT connection_pk PRIMARY KEY (connection_id),
  CONSTRAINT connection_uk1 UNIQUE (connection_ip, connection_port, connection_user, connection_database_name),
  CONSTRAINT connection_uk2 UNIQUE (connection_alias)
);

CREATE TABLE viewalyzer.t_database (
  database_id integer NOT NULL,
  database_name varchar(255) NOT NULL,
  CONSTRAINT database_pk PRIMARY KEY (database_id)
);

CREATE TABLE viewalyzer.t_condat (
  condat_connection_id integer NOT NULL,
  condat_database_id integer NOT NULL,
  condat_default_connection smallint NOT NULL DEFAULT 0,
  condat_active_connection smallint NOT NULL DEFAULT 0,
  CONSTRAINT condat_uk1 UNIQUE (condat_connection_id, condat_database_id)
);

CREATE TABLE viewalyzer.t_owner (
  owner_id integer NOT NULL,
  owner_name varchar(255) NOT NULL,
  CONSTRAINT owner_pk PRIMARY KEY (owner_id),
  CONSTRAINT owner_uk1 UNIQUE (owner_name)
);

CREATE TABLE viewalyzer.t_datown (
  datown_database_id integer NOT NULL,
  datown_owner_id integer NOT NULL,
  CONSTRAINT datown_uk1 UNIQUE (datown_database_id, datown_owner_id)
);

CREATE TABLE viewalyzer.t_schema (
  schema_id integer NOT NULL,
  schema_name varchar(255) NOT NULL,
  schema_database_id integer NOT NULL,
  CONSTRAINT schema_pk PRIMARY KEY (schema_id),
  CONSTRAINT schema_uk1 UNIQUE (schema_name, schema_database_id)
);

CREATE TABLE viewalyzer.t_view (
  view_id integer NOT NULL,
  view_name varchar(255) NOT NULL,
  view_schema_id integer NOT NULL,
  view_owner_id integer NOT NULL,
  view_ddl text,
  CONSTRAINT view_pk PRIMARY KEY (view_id),
  CONSTRAINT view_uk1 UNIQUE (view_name, view_schema_id)
);

CREATE TABLE viewalyzer.t_error_log (
  error_log_connection_alias varchar(255),
  error_log_schema_name varchar(255),
  error_log_view_name varchar(255),
  error_log_view_ddl text,
  error_log_message text,
  error_log_timestamp timestamp,
  CONSTRAINT error_log_uk1 UNIQUE (error_log_connection_alias, error_log_schema_name, error_log_view_name, error_log_message)
);

CREATE TABLE viewalyzer.t_msgtype (
  msgtype_code char(1) NOT NULL,
  msgtype_text varchar(50) NOT NULL,
  CONSTRAINT msgtype_pk PRIMARY KEY (msgtype_code)
);

CREATE TABLE viewalyzer.t_message (
  message_id integer NOT NULL DEFAULT nextval('viewalyzer.s_message_id'),
  message_code varchar(50) NOT NULL,
  message_text varchar(255) NOT NULL,
  message_msgtype_code char(1) NOT NULL,
  CONSTRAINT message_uk1 UNIQUE (message_code)
);

CREATE VIEW viewalyzer.v_database_owners AS
  SELECT a.datown_database_id AS database_id,
         b.owner_id AS database_owner_id,
         b.owner_name AS database_owner_name
    FROM viewalyzer.t_datown a
    JOIN viewalyzer.t_owner b ON b.owner_id = a.datown_owner_id;

CREATE VIEW viewalyzer.v_viewalyzer AS
  SELECT d.database_id AS viewalyzer_database_id,
         d.database_name AS viewalyzer_database_name,
         s.schema_id AS viewalyzer_schema_id,
         s.schema_name AS viewalyzer_schema_name,
         v.view_id AS viewalyzer_view_id,
         v.view_name AS viewalyzer_view_name,
         v.view_ddl AS viewalyzer_view_ddl,
         o.owner_id AS viewalyzer_owner_id,
         o.owner_name AS viewalyzer_owner_name
    FROM viewalyzer.t_database d
    LEFT JOIN viewalyzer.t_schema s ON s.schema_database_id = d.database_id
    LEFT JOIN viewalyzer.t_view v ON v.view_schema_id = s.schema_id
    LEFT JOIN viewalyzer.t_owner o ON o.owner_id = v.view_owner_id
   ORDER BY d.database_name, d.database_id, s.schema_name, s.schema_id, v.view_name;

INSERT INTO viewalyzer.t_msgtype (msgtype_code, msgtype_text) VALUES ('E', 'Error');
INSERT INTO viewalyzer.t_msgtype (msgtype_code, msgtype_text) VALUES ('W', 'Warning');

INSERT INTO viewalyzer.t_message (message_code, message_text, message_msgtype_code) VALUES ('connection_uk1', 'A connection with this host, port, user and database exists already', 'E');
INSERT INTO viewalyzer.t_message (message_code, message_text, message_msgtype_code) VALUES ('connection_uk2', 'A connection with this alias exists already', 'E');
INSERT INTO viewalyzer.t_message (message_code, message_text, message_msgtype_code) VALUES ('condat_uk1', 'The connection is assigned to this database already', 'E');
INSERT INTO viewalyzer.t_message (message_code, message_text, message_msgtype_code) VALUES ('schema_uk1', 'A schema with this name exists already in this database', 'W');
INSERT INTO viewalyzer.t_message (message_code, message_text, message_msgtype_code) VALUES ('view_uk1', 'A view with this name exists already in this schema', 'W');
INSERT INTO viewalyzer.t_message (message_code, message_text, message_msgtype_code) VALUES ('owner_uk1', 'An owner with this name exists already', 'W');
INSERT INTO viewalyzer.t_message (message_code, message_text, message_msgtype_code) VALUES ('datown_uk1', 'The owner is assigned to this database already', 'W');
