package com.prinemex.common.dal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.prinemex.common.dal.dataobject.TmdbCacheDO;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * TMDB 刮削缓存 Mapper 接口
 */
@Mapper
public interface TmdbCacheMapper extends BaseMapper<TmdbCacheDO> {

    /**
     * 建表 SQL
     */
    String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS wp_tmdb_cache (
                id                  BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '记录ID',
                movie_id            BIGINT NOT NULL COMMENT '关联wp_drive_movie表的电影ID',
                user_id             BIGINT NOT NULL COMMENT '关联用户ID',
                tmdb_id             INT DEFAULT NULL COMMENT 'TMDB电影ID',
                title               VARCHAR(200) NOT NULL COMMENT '电影标题（来自TMDB）',
                original_title      VARCHAR(200) DEFAULT NULL COMMENT '原始标题（外文）',
                overview            TEXT DEFAULT NULL COMMENT '剧情简介',
                release_date        VARCHAR(20) DEFAULT NULL COMMENT '上映日期',
                poster_path         VARCHAR(300) DEFAULT NULL COMMENT 'TMDB海报路径',
                backdrop_path       VARCHAR(300) DEFAULT NULL COMMENT 'TMDB背景图路径',
                local_poster_url    TEXT DEFAULT NULL COMMENT '本地海报URL（加密存储）',
                tmdb_rating         INT DEFAULT NULL COMMENT 'TMDB评分（0-100分制）',
                vote_count          INT DEFAULT NULL COMMENT 'TMDB投票数',
                runtime             INT DEFAULT NULL COMMENT '片长（分钟）',
                genres              VARCHAR(300) DEFAULT NULL COMMENT '类型（逗号分隔）',
                directors           VARCHAR(200) DEFAULT NULL COMMENT '导演（逗号分隔）',
                casts               VARCHAR(500) DEFAULT NULL COMMENT '主演（逗号分隔）',
                original_language   VARCHAR(10) DEFAULT NULL COMMENT '原始语言',
                production_countries VARCHAR(200) DEFAULT NULL COMMENT '制片国家',
                status              VARCHAR(20) NOT NULL DEFAULT 'active' COMMENT '缓存状态：active/expired',
                cache_time          DATETIME NOT NULL COMMENT '缓存时间',
                update_time         DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
                UNIQUE KEY uk_movie_user (movie_id, user_id),
                INDEX idx_tmdb_id (tmdb_id),
                INDEX idx_user_cache (user_id, status),
                INDEX idx_cache_time (cache_time),
                INDEX idx_status (status)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='TMDB刮削缓存表'
            """;

    /**
     * 根据电影ID查询缓存
     */
    TmdbCacheDO findByMovieId(@Param("movieId") Long movieId);

    /**
     * 根据 TMDB ID 查询缓存
     */
    List<TmdbCacheDO> findByTmdbId(@Param("tmdbId") Integer tmdbId);

    /**
     * 根据用户ID分页查询缓存列表
     */
    Map<String, Object> queryByUserId(
            @Param("userId") Long userId,
            @Param("pageNo") int pageNo,
            @Param("pageSize") int pageSize
    );

    /**
     * 查询过期缓存（缓存时间早于指定时间）
     */
    List<Long> findExpiredCaches(@Param("expireBefore") LocalDateTime expireBefore);

    /**
     * 保存或更新缓存
     */
    int saveOrUpdate(@Param("data") Map<String, Object> data);

    /**
     * 批量将缓存标记为过期
     */
    int markAsExpired(@Param("cacheIds") List<Long> cacheIds);

    /**
     * 删除指定电影的缓存
     */
    int deleteByMovieId(@Param("movieId") Long movieId);

    /**
     * 统计用户的缓存数据
     */
    Map<String, Object> getStatistics(@Param("userId") Long userId);
}
