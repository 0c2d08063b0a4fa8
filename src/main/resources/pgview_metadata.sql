-- Definitions of graph views over relational tables. Each vertex or edge table has one label and
-- lives in the graph's schema.
CREATE TABLE PGVIEW_TABLES (
  GRAPH_SCHEMA VARCHAR(128) NOT NULL,
  GRAPH_NAME   VARCHAR(128) NOT NULL,
  TABLE_NAME   VARCHAR(128) NOT NULL,
  IS_EDGE      INTEGER      NOT NULL, -- 0: vertex table, 1: edge table
  LABEL        VARCHAR(128) NOT NULL,
  SRC_TABLE    VARCHAR(128),          -- edge tables only
  DST_TABLE    VARCHAR(128),          -- edge tables only
  PRIMARY KEY (GRAPH_SCHEMA, GRAPH_NAME, TABLE_NAME)
);

-- KEY: the columns that identify an element of the table.
-- SRC, DST: the edge table's columns (COLUMN_NAME) that reference the key columns
-- (VERTEX_COLUMN_NAME) of its source or destination vertex table.
CREATE TABLE PGVIEW_KEYS (
  GRAPH_SCHEMA       VARCHAR(128) NOT NULL,
  GRAPH_NAME         VARCHAR(128) NOT NULL,
  TABLE_NAME         VARCHAR(128) NOT NULL,
  KEY_TYPE           VARCHAR(3)   NOT NULL CHECK (KEY_TYPE IN ('KEY', 'SRC', 'DST')),
  POSITION           INTEGER      NOT NULL,
  COLUMN_NAME        VARCHAR(128) NOT NULL,
  VERTEX_COLUMN_NAME VARCHAR(128),
  PRIMARY KEY (GRAPH_SCHEMA, GRAPH_NAME, TABLE_NAME, KEY_TYPE, POSITION)
);

-- The properties of the elements of a table, each stored in one column.
CREATE TABLE PGVIEW_PROPERTIES (
  GRAPH_SCHEMA  VARCHAR(128) NOT NULL,
  GRAPH_NAME    VARCHAR(128) NOT NULL,
  TABLE_NAME    VARCHAR(128) NOT NULL,
  PROPERTY_NAME VARCHAR(128) NOT NULL,
  COLUMN_NAME   VARCHAR(128) NOT NULL,
  PRIMARY KEY (GRAPH_SCHEMA, GRAPH_NAME, TABLE_NAME, PROPERTY_NAME)
);
