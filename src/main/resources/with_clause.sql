WITH
-- shortest_path_function: the three text arguments are SQL queries. The start-nodes query returns
-- "src_table", "src_key"; the end-nodes query "dst_table", "dst_key"; the hop query all four plus
-- "exp" ('<EXPRESSIONS><EXP1>v</EXP1>...</EXPRESSIONS>', the per-hop values of path aggregates).
-- A vertex id is table || '(' || key || ')'. For each start and end vertex it finds up to k
-- shortest walks of min_hops..max_hops hops (max_hops -1: unbounded; a 0-hop walk counts when
-- min_hops is 0) by breadth-first search. Once a walk has at least min_hops hops, a node is
-- expanded at most k times per start vertex, so the search ends.
-- Returns <ROWSET><ROW><SRC>id</SRC><DST>id</DST><EXP_PATH>t</EXP_PATH></ROW>...</ROWSET>, where
-- t is the escaped text '<EXP_PATH>' || hop exps || '</EXP_PATH>'.
FUNCTION shortest_path_function(start_nodes_translation VARCHAR2, end_nodes_translation VARCHAR2,
    path_connections_translation VARCHAR2, k NUMBER, min_hops NUMBER DEFAULT 0,
    max_hops NUMBER DEFAULT -1) RETURN XMLTYPE IS
  TYPE str_tab IS TABLE OF VARCHAR2(4000);
  TYPE path_tab IS TABLE OF VARCHAR2(32767) INDEX BY PLS_INTEGER;
  TYPE int_tab IS TABLE OF PLS_INTEGER INDEX BY PLS_INTEGER;
  TYPE id_map IS TABLE OF PLS_INTEGER INDEX BY VARCHAR2(4000);
  starts str_tab; ends str_tab; e_src str_tab; e_dst str_tab; e_exp str_tab;
  is_end id_map; first_edge id_map; next_edge int_tab; expanded id_map; found id_map;
  q_node path_tab; q_path path_tab; q_hops int_tab;
  q_head PLS_INTEGER; q_tail PLS_INTEGER; e PLS_INTEGER; h PLS_INTEGER;
  v VARCHAR2(4000); p VARCHAR2(32767);
  res CLOB := '<ROWSET>';
  FUNCTION esc(txt VARCHAR2) RETURN VARCHAR2 IS
  BEGIN
    RETURN REPLACE(REPLACE(REPLACE(txt, '&', '&amp;'), '<', '&lt;'), '>', '&gt;');
  END;
  -- Counts one use of node in cnt; FALSE (and no count) when it was already used k times.
  FUNCTION take(cnt IN OUT NOCOPY id_map, node VARCHAR2) RETURN BOOLEAN IS
  BEGIN
    IF NOT cnt.EXISTS(node) THEN cnt(node) := 0; END IF;
    IF cnt(node) >= k THEN RETURN FALSE; END IF;
    cnt(node) := cnt(node) + 1;
    RETURN TRUE;
  END;
BEGIN
  EXECUTE IMMEDIATE 'SELECT DISTINCT "src_table" || ''('' || "src_key" || '')'' FROM ('
    || start_nodes_translation || ')' BULK COLLECT INTO starts;
  EXECUTE IMMEDIATE 'SELECT DISTINCT "dst_table" || ''('' || "dst_key" || '')'' FROM ('
    || end_nodes_translation || ')' BULK COLLECT INTO ends;
  EXECUTE IMMEDIATE 'SELECT "src_table" || ''('' || "src_key" || '')'', '
    || '"dst_table" || ''('' || "dst_key" || '')'', "exp" FROM ('
    || path_connections_translation || ')' BULK COLLECT INTO e_src, e_dst, e_exp;
  FOR i IN 1 .. ends.COUNT LOOP
    is_end(ends(i)) := 1;
  END LOOP;
  -- Adjacency lists: first_edge(src) is the first hop index, next_edge(i) the next one (0: none).
  FOR i IN 1 .. e_src.COUNT LOOP
    next_edge(i) := CASE WHEN first_edge.EXISTS(e_src(i)) THEN first_edge(e_src(i)) ELSE 0 END;
    first_edge(e_src(i)) := i;
  END LOOP;
  FOR s IN 1 .. starts.COUNT LOOP
    expanded.DELETE; found.DELETE; q_node.DELETE; q_path.DELETE; q_hops.DELETE;
    q_node(1) := starts(s); q_path(1) := NULL; q_hops(1) := 0;
    q_head := 1; q_tail := 1;
    -- FIFO queue of walks, so walks leave it in order of hop count.
    WHILE q_head <= q_tail LOOP
      v := q_node(q_head); p := q_path(q_head); h := q_hops(q_head);
      q_head := q_head + 1;
      IF h >= min_hops AND is_end.EXISTS(v) AND take(found, v) THEN
        res := res || '<ROW><SRC>' || esc(starts(s)) || '</SRC><DST>' || esc(v)
          || '</DST><EXP_PATH>' || esc('<EXP_PATH>' || p || '</EXP_PATH>') || '</EXP_PATH></ROW>';
      END IF;
      -- AND/OR short-circuit: take counts an expansion only from min_hops on.
      IF (max_hops < 0 OR h < max_hops) AND (h < min_hops OR take(expanded, v)) THEN
        e := CASE WHEN first_edge.EXISTS(v) THEN first_edge(v) ELSE 0 END;
        WHILE e > 0 LOOP
          q_tail := q_tail + 1;
          q_node(q_tail) := e_dst(e); q_path(q_tail) := p || e_exp(e); q_hops(q_tail) := h + 1;
          e := next_edge(e);
        END LOOP;
      END IF;
    END LOOP;
  END LOOP;
  RETURN XMLTYPE(res || '</ROWSET>');
END;
