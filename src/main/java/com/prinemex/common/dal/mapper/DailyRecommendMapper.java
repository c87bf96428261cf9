/*
 * Maps the wp_daily_recommend table, a per-user, per-day cache of recommended movie ids.
 * BaseMapper supplies the generic CRUD calls, CREATE_TABLE_SQL holds the DDL, and
 * findByUserAndDate reads one day's entry.
 */
package com.prinemex.common.dal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.prinemex.common.dal.dataobject.DailyRecommendDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface DailyRecommendMapper extends BaseMapper<DailyRecommendDO> {

    /**
     * 建表SQL - 每日推荐缓存表
     */
    String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS wp_daily_recommend (
                id              BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '主键ID',
                user_id         BIGINT NOT NULL COMMENT '用户ID',
                recommend_date  DATE NOT NULL COMMENT '推荐日期（yyyy-MM-dd）',
                movie_ids       VARCHAR(200) NOT NULL COMMENT '推荐电影ID列表（逗号分隔）',
                create_time     DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                UNIQUE INDEX uk_user_date (user_id, recommend_date),
                INDEX idx_user_id (user_id)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='每日推荐缓存表'
            """;

    /**
     * The unique index on (user_id, recommend_date) means this returns at most one row, and null
     * when nothing is cached for that day. recommendDate is a yyyy-MM-dd string compared against
     * the DATE column.
     */
    @Select("SELECT * FROM wp_daily_recommend WHERE user_id = #{userId} AND recommend_date = #{recommendDate}")
    DailyRecommendDO findByUserAndDate(@Param("userId") Long userId,
                                       @Param("recommendDate") String recommendDate);
}
