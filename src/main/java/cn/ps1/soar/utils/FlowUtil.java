/*
 * Builds the condition maps and renamed parameter maps that the services pass to the aolai query
 * layer. Column names are formed as a prefix plus a suffix such as Comp, Id or Pid, and operators
 * other than equality are written as keys made by utils.pHolder. The tree conditions rely on codes
 * in which a child's id begins with its parent's id, each level adding leafW digits, as in "01"
 * and "0102".
 */
package cn.ps1.soar.utils;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 流程工具：条件拼装与参数转换
 */
public class FlowUtil {

    /**
     * The UtilsService bean named utilsService is looked up once, when the class is first loaded.
     */
    private static UtilsService utils = (UtilsService) SpringContext.getBean("utilsService");

    /**
     * Throws if called, so no instance can be made.
     */
    private FlowUtil() {
        throw new IllegalStateException("Utility class");
    }

    /** 部门表 */
    public static String deptTable() {
        return "FF_DEPT";
    }

    /** 部门编码每级的位数 */
    public static int leafW() {
        return 2;
    }

    /** 同一流程：from的公司和流程号作为to的条件 */
    public static <T> Map<String, Object> flowCond(Map<String, T> map, String from, String to) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(to + "Comp", map.get(from + "Comp"));
        cond.put(to + "FlowNo", map.get(from + "FlowNo"));
        return cond;
    }

    /** 模块关联的数据：如 modeBizNo 作为 bizNo 的条件 */
    public static <T> Map<String, Object> modeCond(Map<String, T> mode, String src, String key) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(key + "Comp", mode.get("modeComp"));
        cond.put(key + "No", mode.get("mode" + src + "No"));
        return cond;
    }

    /** 父级 */
    public static <T> Map<String, Object> parent(String key, Map<String, T> map) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(key + "Comp", map.get(key + "Comp"));
        cond.put(key + "Id", map.get(key + "Pid"));
        return cond;
    }

    /** 同级 */
    public static <T> Map<String, Object> brother(String key, Map<String, T> map) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(key + "Comp", map.get(key + "Comp"));
        cond.put(key + "Pid", map.get(key + "Pid"));
        return cond;
    }

    /** 自己及所有下级 */
    public static <T> Map<String, Object> family(String key, Map<String, T> map) {
        Map<String, Object> cond = new HashMap<>();
        cond.put(key + "Comp", map.get(key + "Comp"));
        cond.put(utils.pHolder(key + "Id", "LIKE"), map.get(key + "Id") + "%");
        return cond;
    }

    /** 所有下级 */
    public static <T> Map<String, Object> child(String key, Map<String, T> map) {
        // The family condition plus an inequality on the row's own id.
        Map<String, Object> cond = family(key, map);
        cond.put(utils.pHolder(key + "Id", "!="), map.get(key + "Id"));
        return cond;
    }

    /** 模糊查询：有值时按 LIKE '%值%' 查 */
    public static void likeCond(Map<String, Object> where, String key) {
        // The plain key is always removed. An empty value therefore drops the filter, and a
        // non-empty one becomes LIKE '%value%'.
        Object val = where.remove(key);
        if (!utils.isEmpty(val)) {
            where.put(utils.pHolder(key, "LIKE"), "%" + val + "%");
        }
    }

    /** 未指定状态时，不含已删（"0"）的数据 */
    public static void invertCond(Map<String, Object> where, String key) {
        // Only an empty state is replaced, by != "0". An explicit value, including "0", stays an
        // equality filter.
        if (utils.isEmpty(where.get(key))) {
            where.remove(key);
            where.put(utils.pHolder(key, "!="), "0");
        }
    }

    /** 转参：按位置把 from 列表的键名换成 to 列表的键名 */
    public static <T> Map<String, T> putParams(Map<String, T> map, String from, String to) {
        // Names are paired by position, up to the shorter list, and names absent from the map are
        // skipped. The input map is left unchanged. For example, with "a,b" to "x,y", the map
        // {a:1, c:2} becomes {c:2, x:1}.
        String[] src = ConfUtil.getValid(from).split(",|;");
        String[] dst = ConfUtil.getValid(to).split(",|;");
        Map<String, T> result = new LinkedHashMap<>(map);
        for (int i = 0; i < src.length && i < dst.length; i++) {
            if (result.containsKey(src[i])) {
                result.put(dst[i], result.remove(src[i]));
            }
        }
        return result;
    }
}
