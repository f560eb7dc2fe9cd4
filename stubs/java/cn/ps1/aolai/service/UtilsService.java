/*
 * Stand-in for the cn.ps1.aolai framework (not served to this project): written from its callers.
 */
package cn.ps1.aolai.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Requests, answers, maps and JSON, and the condition keys that AolaiService reads.
 * <p>An answer always has "status": "1" for success, "0" for a failure, which carries "code".
 * In a condition key, "{}" stands for "= the next value".
 */
@Service
public class UtilsService {

    private static final String STATUS = "status";
    private static final String BODY = "aolai.jsonBody";

    private final ObjectMapper mapper = new ObjectMapper();

    /** JSON text with a space after each colon, as the stored rules are matched. */
    private static final MinimalPrettyPrinter SPACED = new MinimalPrettyPrinter() {
        private static final long serialVersionUID = 1L;

        @Override
        public void writeObjectFieldValueSeparator(JsonGenerator g) throws IOException {
            g.writeRaw(": ");
        }
    };

    // ------------------------------------------------------------ request

    /** The request body as a new mutable map, each call. */
    public Map<String, Object> jsonParams(HttpServletRequest req) {
        Object body = req.getAttribute(BODY);
        if (body == null) {
            try {
                body = StreamUtils.copyToString(req.getInputStream(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                body = "";
            }
            req.setAttribute(BODY, body);
        }
        return json2Map(body);
    }

    /** The caller named by the sign-in: userId and userComp. */
    public Map<String, String> userSelf(HttpServletRequest req) {
        Map<String, String> user = new HashMap<>();
        user.put("userId", (String) req.getAttribute("userId"));
        user.put("userComp", (String) req.getAttribute("userComp"));
        return user;
    }

    /** Puts the caller's company under key and returns it. */
    public String setUserComp(HttpServletRequest req, Map<String, Object> map, String key) {
        String comp = (String) req.getAttribute("userComp");
        map.put(key, comp);
        return comp;
    }

    // ------------------------------------------------------------ answers

    public Map<String, String> success() {
        Map<String, String> result = new HashMap<>();
        result.put(STATUS, "1");
        return result;
    }

    public Map<String, String> success(String obj) {
        Map<String, String> result = success();
        result.put("result", obj);
        return result;
    }

    public Map<String, Object> success(Object obj) {
        Map<String, Object> result = new HashMap<>();
        result.put(STATUS, "1");
        result.put("result", obj);
        return result;
    }

    public Map<String, String> failed(String code) {
        Map<String, String> result = new HashMap<>();
        result.put(STATUS, "0");
        result.put("code", code);
        return result;
    }

    public Map<String, String> result(String code) {
        return failed(code);
    }

    public Map<String, String> invalidParams() {
        return failed("invalidParams");
    }

    public boolean isSuccess(Map<String, ?> result) {
        return result != null && "1".equals(result.get(STATUS));
    }

    public boolean isFailed(Map<String, ?> result) {
        return !isSuccess(result);
    }

    // ------------------------------------------------------------ maps and JSON

    /** A new mutable copy of a map, or of the map a JSON text holds; null gives an empty map. */
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> obj2Map(Object obj) {
        if (obj instanceof String) {
            return json2Map(obj);
        }
        if (obj == null) {
            return new LinkedHashMap<>();
        }
        return new LinkedHashMap<>(mapper.convertValue(obj, Map.class));
    }

    /** The list itself, or the list a JSON text holds; null gives an empty list. */
    @SuppressWarnings("unchecked")
    public <T> List<T> obj2List(Object obj) {
        if (obj instanceof String) {
            return json2List((String) obj);
        }
        if (obj instanceof List) {
            return (List<T>) obj;
        }
        if (obj == null) {
            return new ArrayList<>();
        }
        return mapper.convertValue(obj, List.class);
    }

    /** JSON text; a string is kept as it is. */
    public String obj2Str(Object obj) {
        if (obj == null || obj instanceof String) {
            return (String) obj;
        }
        try {
            return mapper.writer(SPACED).writeValueAsString(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Map<String, T> json2Map(Object json) {
        if (isEmpty(json)) {
            return new LinkedHashMap<>();
        }
        try {
            return mapper.readValue(String.valueOf(json), LinkedHashMap.class);
        } catch (IOException e) {
            return new LinkedHashMap<>();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> json2List(String json) {
        if (isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            return mapper.readValue(json, ArrayList.class);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    public Map<String, Object> map2Obj(Map<String, String> map) {
        return new LinkedHashMap<>(map);
    }

    /** Each row's keyField value mapped to its valueField value. */
    public Map<String, String> list2Map(List<Map<String, String>> list, String keyField, String valueField) {
        Map<String, String> map = new HashMap<>();
        for (Map<String, String> row : list) {
            map.put(row.get(keyField), row.get(valueField));
        }
        return map;
    }

    /** The first row whose key holds value, or null. */
    public <T> Map<String, T> findIn(List<Map<String, T>> list, String key, Object value) {
        for (Map<String, T> row : list) {
            if (row != null && Objects.equals(row.get(key), value)) {
                return row;
            }
        }
        return null;
    }

    public boolean findIn(String[] arr, String s) {
        for (String a : arr) {
            if (a.equals(s)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------ condition keys

    /** A condition key: the column compared with the next value by op. */
    public String pHolder(String column, String op) {
        return column + " " + op.toUpperCase();
    }

    /** A condition key that holds when any column equals its value (values come as an array). */
    public String sqlOr(String[] columns) {
        return "(" + String.join("{} OR ", columns) + "{})";
    }

    /** An expression that reads the JSON key of a column as text. */
    public String jsonExt(String column, Object key) {
        String name = String.valueOf(key).replaceAll("[^\\w.-]", "");
        return "(json_unquote(json_extract(" + column + ",'$.\"" + name + "\"')))";
    }

    private Map<String, Object> sameKey(Map<String, ?> map, String key, String field) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(key + field, map.get(key + field));
        cond.put(key + "Comp", map.get(key + "Comp"));
        return cond;
    }

    /** The keyNo and keyComp of the map. */
    public Map<String, Object> sameNo(Map<String, ?> map, String key) {
        return sameKey(map, key, "No");
    }

    /** The keyId and keyComp of the map. */
    public Map<String, Object> sameId(Map<String, ?> map, String key) {
        return sameKey(map, key, "Id");
    }

    /** A duplicate check: keys[0] (when given) differs from the map's, the others equal it. */
    public Map<String, Object> sameIf(Map<String, ?> map, String[] keys) {
        Map<String, Object> cond = new HashMap<>();
        if (keys[0] != null) {
            cond.put(pHolder(keys[0], "!="), map.get(keys[0]));
        }
        for (int i = 1; i < keys.length; i++) {
            cond.put(keys[i], map.get(keys[i]));
        }
        return cond;
    }

    // ------------------------------------------------------------ checks and text

    public boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj);
    }

    /** Empty or "0". */
    public boolean isNil(Object obj) {
        return isEmpty(obj) || "0".equals(String.valueOf(obj));
    }

    /** Every key present and not empty. */
    public boolean availParams(Map<String, ?> map, String[] keys) {
        for (String key : keys) {
            if (!key.isEmpty() && isEmpty(map.get(key))) {
                return false;
            }
        }
        return true;
    }

    public boolean isMatch(String s, String regex) {
        return s != null && s.matches(regex);
    }

    public boolean isNumeric(String s) {
        return isMatch(s, "-?\\d+(\\.\\d+)?");
    }

    public boolean isMobile(String s) {
        return isMatch(s, "1[3-9]\\d{9}");
    }

    public boolean isDatetime(String s, String fmt) {
        if (s == null) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        sdf.setLenient(false);
        try {
            return sdf.format(sdf.parse(s)).equals(s);
        } catch (ParseException e) {
            return false;
        }
    }

    public String quote(Object v, String q) {
        return q + (v == null ? "" : v) + q;
    }

    public String initCap(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /** The code of child n under pid, width digits a level; the root "0" adds no prefix. */
    public String idCode(Object pid, int n, int width) {
        String code = "0".repeat(width) + (n % (int) Math.pow(10, width));
        String prefix = isNil(pid) ? "" : String.valueOf(pid);
        return prefix + code.substring(code.length() - width);
    }

    /** A given state such as true or 1 becomes "1", false or 0 "0"; an absent one stays absent. */
    public void resetState(Map<String, Object> map, String key) {
        Object v = map.get(key);
        if (v != null) {
            String s = String.valueOf(v);
            if ("true".equals(s)) {
                s = "1";
            } else if ("false".equals(s)) {
                s = "0";
            }
            map.put(key, s);
        }
    }

    public String today(String fmt) {
        return new SimpleDateFormat(fmt).format(new Date());
    }

    /** "yyyy-MM-" of n months before the month given ("" for this one). */
    public String prevMonth(String month, int n) {
        YearMonth ym = isEmpty(month) ? YearMonth.now() : YearMonth.parse(month);
        return ym.minusMonths(n).format(DateTimeFormatter.ofPattern("yyyy-MM-"));
    }
}
