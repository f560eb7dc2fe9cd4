package cn.ps1.soar.dao;

import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 流程数据访问，SQL 见 mapper/FlowDao.xml
 */
@Mapper
public interface FlowDao {

    /** 逗号分隔的条件表达式中第一个成立的序号，都不成立时为-1 */
    int getActionIdx(@Param("expr") String expr);

    /** 跳过的父节点下待办的工作记录改为跳过状态 */
    int skipParallelNodes(@Param("tables") String tables, @Param("where") Map<String, Object> where);

    /** 节点的工作记录序号加1 */
    int incrApproveIdx(@Param("table") String table, @Param("where") Map<String, Object> where);

    /** 担任某岗位的员工人数 */
    int groupEmpByJob(Map<String, Object> where);
}
