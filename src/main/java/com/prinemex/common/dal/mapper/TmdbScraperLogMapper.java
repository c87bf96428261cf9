package com.prinemex.common.dal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.prinemex.common.dal.dataobject.TmdbScraperLogDO;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * TMDB 定时刮削执行记录 Mapper
 */
@Mapper
public interface TmdbScraperLogMapper extends BaseMapper<TmdbScraperLogDO> {

    /**
     * 建表 SQL
     */
    String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS wp_tmdb_scraper_log (
                id              BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '记录ID',
                trigger_type    VARCHAR(20) NOT NULL DEFAULT 'auto' COMMENT '触发方式：auto=定时自动 / manual=手动触发',
                status          VARCHAR(20) NOT NULL COMMENT '执行状态：success/partial/failed/skipped',
                total_processed INT NOT NULL DEFAULT 0 COMMENT '总处理电影数',
                total_success   INT NOT NULL DEFAULT 0 COMMENT '成功刮削数',
                total_skipped   INT NOT NULL DEFAULT 0 COMMENT '跳过数',
                total_failed    INT NOT NULL DEFAULT 0 COMMENT '失败数',
                user_count      INT NOT NULL DEFAULT 0 COMMENT '涉及用户数',
                detail_json     TEXT DEFAULT NULL COMMENT '详细执行结果JSON',
                error_message   TEXT DEFAULT NULL COMMENT '错误信息（如有）',
                duration_ms     BIGINT NOT NULL DEFAULT 0 COMMENT '执行耗时（毫秒）',
                start_time      DATETIME NOT NULL COMMENT '开始时间',
                end_time        DATETIME NOT NULL COMMENT '结束时间',
                create_time     DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                INDEX idx_trigger_type (trigger_type),
                INDEX idx_status (status),
                INDEX idx_start_time (start_time)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='TMDB定时刮削执行记录表'
            """;

    /**
     * 插入执行记录
     */
    int insertLog(@Param("log") Map<String, Object> log);

    /**
     * 查询所有执行记录总数
     */
    long countAll();

    /**
     * 查询最近的执行记录（分页）
     */
    List<Map<String, Object>> queryRecent(@Param("offset") int offset, @Param("pageSize") int pageSize);

    /**
     * 查询最近 N 条执行记录
     */
    List<Map<String, Object>> queryRecentByLimit(@Param("limit") int limit);

    /**
     * 根据 ID 查询执行记录
     */
    Map<String, Object> findById(@Param("id") Long id);
}
