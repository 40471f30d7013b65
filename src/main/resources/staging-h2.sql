-- Staging schema for H2 (open the database with ;MODE=Oracle): the legacy staging table, the
-- conversion outbound table, the statistics table, the key table and the run-time properties.
create table LEGACY_STAGING (
  ID bigint primary key,
  BATCH_ID integer,
  STATUS varchar(20),
  SEQUENCE_NUMBER bigint,
  PRIOR_TRANSACTION_ID bigint,
  PAYLOAD_TYPE varchar(100),
  PAYLOAD clob,
  CREATE_TIME timestamp,
  UPDATE_TIME timestamp,
  WORKER_ID varchar(200),
  APPLICATION_ID varchar(200),
  ERROR_CODE varchar(100),
  ERROR_MESSAGE clob
);

create table CONVERSION_OUTBOUND (
  ID bigint primary key,
  BATCH_ID integer,
  STATUS varchar(20),
  SEQUENCE_NUMBER bigint,
  PRIOR_TRANSACTION_ID bigint,
  PAYLOAD_TYPE varchar(100),
  PAYLOAD clob,
  CREATE_TIME timestamp,
  UPDATE_TIME timestamp,
  WORKER_ID varchar(200),
  APPLICATION_ID varchar(200),
  ERROR_CODE varchar(100),
  ERROR_MESSAGE clob
);

create table CONVERSION_STATISTICS (
  ID bigint primary key,
  TRANSACTION_ID bigint,
  ENTITY_NAME varchar(200),
  FIELD_NAME varchar(200),
  FIELD_STRING_VALUE varchar(4000),
  FIELD_INTEGER_VALUE integer,
  FIELD_DECIMAL_VALUE decimal(24, 6),
  FIELD_BOOLEAN_VALUE char(1)
);

create table max_keys (
  table_name varchar(200) primary key,
  next_id bigint
);

create table runtime_properties (
  prop_key varchar(200) primary key,
  prop_value varchar(4000)
);
