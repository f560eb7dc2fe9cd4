/*
 * Stand-in for the cn.ps1.aolai framework (not served to this project): written from its callers.
 */
package cn.ps1.aolai.service;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Reads and writes the tables from maps, with values as parameters.
 * <p>In a where map, a key that is a column means "= value"; a key "column op" (see
 * UtilsService.pHolder) compares by op; a key holding "{}" is an expression where each "{}" is
 * "= the next value"; a JSON expression key means "= value". A null value adds no condition to a
 * read (for a write, see where); a list feeds "in", and any other key is left out. Only column
 * keys are written.
 */
@Service
public class AolaiService {

    private static final Pattern OP = Pattern.compile("^(\\w+) (=|!=|<>|<|<=|>|>=|LIKE|IN)$");
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Autowired private JdbcTemplate jdbc;
    @Autowired private UtilsService utils;

    private final Map<String, Set<String>> columns = new ConcurrentHashMap<>();

    /** The columns of a table, read once from the database. */
    private Set<String> cols(String table) {
        return columns.computeIfAbsent(table, t -> new HashSet<>(jdbc.queryForList(
                "SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?",
                String.class, t)));
    }

    // ------------------------------------------------------------ conditions

    private String where(Map<String, ?> where, Set<String> cols, List<Object> args) {
        return where(where, cols, args, false);
    }

    /**
     * With strict (writes), a null value on a column matches no row, as "column = NULL" does, and
     * so does a where that picks no rows beyond the company's ("...Comp"), or only by "!=".
     */
    private String where(Map<String, ?> where, Set<String> cols, List<Object> args, boolean strict) {
        StringJoiner sj = new StringJoiner(" AND ");
        boolean picks = false;
        if (where != null) {
            for (Map.Entry<String, ?> e : where.entrySet()) {
                String key = e.getKey();
                Object val = e.getValue();
                Matcher m = OP.matcher(key);
                boolean plain = cols.contains(key);
                String col = plain ? key : m.matches() && cols.contains(m.group(1)) ? m.group(1) : null;
                String op = plain ? "=" : col == null ? null : m.group(2);
                if (val == null) {
                    if (strict && col != null) {
                        sj.add("1=0");
                    }
                    continue;
                } else if (col != null) {
                    sj.add(compare(col, op, val, args));
                } else if (key.contains("{}")) {
                    sj.add(expr(key, val, args));
                } else if (key.contains("json_extract")) {
                    sj.add(key + "=?");
                    args.add(value(val));
                } else {
                    continue;
                }
                picks |= col == null || !col.endsWith("Comp") && !op.matches("!=|<>");
            }
        }
        if (strict && !picks) {
            sj.add("1=0");
        }
        return sj.length() == 0 ? "" : " WHERE " + sj;
    }

    private String compare(String col, String op, Object val, List<Object> args) {
        List<Object> vals = asList(val);
        if (vals == null) {
            args.add(value(val));
            return "IN".equals(op) ? col + " IN (?)" : col + " " + op + " ?";
        }
        if (vals.isEmpty()) {
            return "=".equals(op) || "IN".equals(op) ? "1=0" : "1=1";
        }
        args.addAll(vals);
        String marks = String.join(",", Collections.nCopies(vals.size(), "?"));
        return ("=".equals(op) || "IN".equals(op) ? col + " IN (" : col + " NOT IN (") + marks + ")";
    }

    private String expr(String key, Object val, List<Object> args) {
        List<Object> vals = asList(val);
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int at;
        int i = 0;
        while ((at = key.indexOf("{}", from)) >= 0) {
            sb.append(key, from, at).append("=?");
            args.add(vals == null ? value(val) : vals.get(i++));
            from = at + 2;
        }
        return sb.append(key.substring(from)).toString();
    }

    @SuppressWarnings("unchecked")
    private List<Object> asList(Object val) {
        if (val instanceof Collection) {
            return new ArrayList<>((Collection<Object>) val);
        }
        return val instanceof Object[] ? Arrays.asList((Object[]) val) : null;
    }

    private Object value(Object val) {
        return val instanceof Map || val instanceof Collection ? utils.obj2Str(val) : val;
    }

    private String order(Map<String, String> order, Set<String> cols) {
        StringJoiner sj = new StringJoiner(", ");
        if (order != null) {
            for (Map.Entry<String, String> e : order.entrySet()) {
                String dir = String.valueOf(e.getValue()).toUpperCase();
                if (cols.contains(e.getKey()) && ("ASC".equals(dir) || "DESC".equals(dir))) {
                    sj.add(e.getKey() + " " + dir);
                }
            }
        }
        return sj.length() == 0 ? "" : " ORDER BY " + sj;
    }

    /** The FROM part: the table whose ON map is null first, then each LEFT JOIN with its ON pairs. */
    private String from(Map<String, Map<String, String>> tables, Set<String> cols, List<Object> args) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
            cols.addAll(cols(t.getKey()));
            if (t.getValue() == null) {
                sb.insert(0, " FROM " + t.getKey());
            }
        }
        for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
            if (t.getValue() == null) {
                continue;
            }
            StringJoiner on = new StringJoiner(" AND ");
            for (Map.Entry<String, String> e : t.getValue().entrySet()) {
                if (e.getValue() == null) {
                    continue;
                } else if (cols.contains(e.getValue())) {
                    on.add(e.getKey() + "=" + e.getValue());
                } else {
                    on.add(e.getKey() + "=?");
                    args.add(e.getValue());
                }
            }
            sb.append(" LEFT JOIN ").append(t.getKey()).append(" ON ").append(on.length() == 0 ? "1=1" : on);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------ reads

    private List<Map<String, String>> query(String sql, List<Object> args) {
        return jdbc.query(sql, (rs, n) -> row(rs), args.toArray());
    }

    private Map<String, String> row(ResultSet rs) throws SQLException {
        Map<String, String> row = new LinkedHashMap<>();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Object v = rs.getObject(i);
            if (v instanceof Timestamp) {
                v = ((Timestamp) v).toLocalDateTime();
            }
            if (v instanceof LocalDateTime) {
                v = DATETIME.format((LocalDateTime) v);
            }
            if (v != null) {
                row.put(md.getColumnLabel(i), String.valueOf(v));
            }
        }
        return row;
    }

    private List<Map<String, String>> select(String table, Map<String, ?> where, Map<String, String> order, String limit) {
        List<Object> args = new ArrayList<>();
        Set<String> cols = cols(table);
        String sql = "SELECT * FROM " + table + where(where, cols, args) + order(order, cols) + limit;
        return query(sql, args);
    }

    /** Rows of args[1] (args: base, table, fields, flag). */
    public List<Map<String, String>> findAll(Map<String, ?> where, Map<String, String> order, String[] args) {
        return select(args[1], where, order, "");
    }

    public List<Map<String, String>> findAll(String base, Map<String, Map<String, String>> tables, String fields,
            Map<String, ?> where, Map<String, String> order) {
        return findAll(base, tables, fields, where, order, null);
    }

    /** Rows of the joined tables, at most limit of them when given. */
    public List<Map<String, String>> findAll(String base, Map<String, Map<String, String>> tables, String fields,
            Map<String, ?> where, Map<String, String> order, Integer limit) {
        List<Object> args = new ArrayList<>();
        Set<String> cols = new HashSet<>();
        String sql = "SELECT *" + from(tables, cols, args) + where(where, cols, args) + order(order, cols);
        return query(limit == null ? sql : sql + " LIMIT " + limit, args);
    }

    public Map<String, Object> queryList(String base, Map<String, Map<String, String>> tables, String fields,
            Map<String, ?> where, Map<String, String> order, int limit) {
        return queryList(base, tables, fields, where, order, null, limit);
    }

    /** One page of the joined rows, by pageNo and pageSize of where: {total, items}. */
    public Map<String, Object> queryList(String base, Map<String, Map<String, String>> tables, String fields,
            Map<String, ?> where, Map<String, String> order, Object i18n, int limit) {
        List<Object> args = new ArrayList<>();
        Set<String> cols = new HashSet<>();
        String sql = from(tables, cols, args) + where(where, cols, args);
        int size = toInt(where.get("pageSize"), limit);
        size = size > 0 && size < limit ? size : limit;
        int page = Math.max(toInt(where.get("pageNo"), 1), 1);
        Map<String, Object> result = new HashMap<>();
        result.put("total", jdbc.queryForObject("SELECT COUNT(*)" + sql, Integer.class, args.toArray()));
        result.put("items", query("SELECT *" + sql + order(order, cols) + " LIMIT " + size + " OFFSET " + (page - 1) * size, args));
        return result;
    }

    private int toInt(Object v, int def) {
        return utils.isNumeric(v == null ? null : String.valueOf(v)) ? (int) Double.parseDouble(String.valueOf(v)) : def;
    }

    public Map<String, String> findOne(String table, Map<String, ?> where) {
        List<Map<String, String>> list = select(table, where, null, " LIMIT 1");
        return list.isEmpty() ? utils.failed("noData") : list.get(0);
    }

    public Map<String, String> findOne(String base, String table, Map<String, ?> where) {
        return findOne(table, where);
    }

    public Map<String, String> findOne(String base, String table, Map<String, ?> where, String fields) {
        return findOne(table, where);
    }

    public List<Map<String, String>> findList(String table, Map<String, ?> where) {
        return select(table, where, null, "");
    }

    public boolean exists(String table, Map<String, ?> where) {
        return !select(table, where, null, " LIMIT 1").isEmpty();
    }

    public boolean exists(String base, String table, Map<String, ?> where) {
        return exists(table, where);
    }

    public int count(String base, String table, Map<String, ?> where) {
        List<Object> args = new ArrayList<>();
        String sql = "SELECT COUNT(*) FROM " + table + where(where, cols(table), args);
        return jdbc.queryForObject(sql, Integer.class, args.toArray());
    }

    /** Rows of the keys with their count "CNT". */
    public List<Map<String, String>> groupCount(String base, String table, String[] keys, Map<String, ?> where) {
        List<Object> args = new ArrayList<>();
        String group = String.join(", ", keys);
        String sql = "SELECT " + group + ", COUNT(*) AS CNT FROM " + table + where(where, cols(table), args)
                + " GROUP BY " + group;
        return query(sql, args);
    }

    /** The next code of the field: its greatest number + 1, 1 when none. */
    public int getMaxCode(String base, String table, String field, Map<String, ?> where) {
        if (!cols(table).contains(field)) {
            throw new IllegalArgumentException(field);
        }
        List<Object> args = new ArrayList<>();
        String sql = "SELECT MAX(CAST(" + field + " AS UNSIGNED)) FROM " + table + where(where, cols(table), args);
        Integer max = jdbc.queryForObject(sql, Integer.class, args.toArray());
        return max == null ? 1 : max + 1;
    }

    // ------------------------------------------------------------ writes

    private int insert(String table, Map<String, ?> data, boolean upsert) {
        Set<String> cols = cols(table);
        List<Object> args = new ArrayList<>();
        StringJoiner names = new StringJoiner(", ");
        StringJoiner marks = new StringJoiner(", ");
        StringJoiner sets = new StringJoiner(", ");
        for (Map.Entry<String, ?> e : data.entrySet()) {
            if (cols.contains(e.getKey()) && e.getValue() != null) {
                names.add(e.getKey());
                marks.add("?");
                sets.add(e.getKey() + "=VALUES(" + e.getKey() + ")");
                args.add(value(e.getValue()));
            }
        }
        String sql = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
        return jdbc.update(upsert ? sql + " ON DUPLICATE KEY UPDATE " + sets : sql, args.toArray());
    }

    public Map<String, String> addRecord(String table, Map<String, Object> data) {
        return addRecord(null, table, data, false);
    }

    public Map<String, String> addRecord(String base, String table, Map<String, Object> data) {
        return addRecord(base, table, data, false);
    }

    public Map<String, String> addRecord(String table, Map<String, Object> data, boolean dupl) {
        return addRecord(null, table, data, dupl);
    }

    /** Inserts the row; with dupl, updates the row of the same key instead. */
    public Map<String, String> addRecord(String base, String table, Map<String, Object> data, boolean dupl) {
        insert(table, data, dupl);
        return utils.success();
    }

    public Map<String, String> batchAdd(String base, String table, List<Map<String, Object>> rows, Object i18n,
            boolean dupl) {
        for (Map<String, Object> row : rows) {
            insert(table, row, dupl);
        }
        return utils.success();
    }

    public Map<String, String> update(String table, Map<String, ?> fields, Map<String, ?> where) {
        return update(null, table, fields, where);
    }

    /** Sets the column fields on the rows of where; failed when no row is touched. */
    public Map<String, String> update(String base, String table, Map<String, ?> fields, Map<String, ?> where) {
        Set<String> cols = cols(table);
        List<Object> args = new ArrayList<>();
        StringJoiner sets = new StringJoiner(", ");
        for (Map.Entry<String, ?> e : fields.entrySet()) {
            if (cols.contains(e.getKey()) && e.getValue() != null) {
                sets.add(e.getKey() + "=?");
                args.add(value(e.getValue()));
            }
        }
        if (sets.length() == 0) {
            return utils.invalidParams();
        }
        String sql = "UPDATE " + table + " SET " + sets + where(where, cols, args, true);
        return jdbc.update(sql, args.toArray()) > 0 ? utils.success() : utils.failed("noData");
    }

    public Map<String, String> delete(String table, Map<String, ?> where) {
        return delete(null, table, where);
    }

    /** Deletes the rows of where; failed when there is none. */
    public Map<String, String> delete(String base, String table, Map<String, ?> where) {
        List<Object> args = new ArrayList<>();
        String sql = "DELETE FROM " + table + where(where, cols(table), args, true);
        return jdbc.update(sql, args.toArray()) > 0 ? utils.success() : utils.failed("noData");
    }

    /**
     * Adds a node under its parent in a tree table, with the next code of width digits a level.
     * parser: table, comp, id, pid, leaf, level and operator columns.
     */
    public Map<String, String> addTreeNode(Map<String, Object> data, String[] parser, int width) {
        String table = parser[0];
        Object pid = utils.isEmpty(data.get(parser[3])) ? "0" : data.get(parser[3]);
        Map<String, Object> cond = new HashMap<>();
        cond.put(parser[1], data.get(parser[1]));
        cond.put(parser[3], pid);
        String id = utils.idCode(pid, getMaxCode(null, table, parser[2], cond), width);
        data.put(parser[2], id);
        data.put(parser[3], pid);
        data.put(parser[4], "1");
        data.put(parser[5], id.length() / width);
        insert(table, data, false);
        if (!"0".equals(pid)) {
            Map<String, Object> parent = new HashMap<>();
            parent.put(parser[4], "0");
            parent.put(parser[6], data.get(parser[6]));
            cond.remove(parser[3]);
            cond.put(parser[2], pid);
            update(table, parent, cond);
        }
        return utils.success(id);
    }
}
