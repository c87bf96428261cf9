package com.prinemex.common.dal.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * TMDB刮削缓存表数据对象（wp_tmdb_cache）
 */
@Data
@TableName("wp_tmdb_cache")
public class TmdbCacheDO {

    /** 记录ID */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 电影ID */
    private Long movieId;

    /** 用户ID */
    private Long userId;

    /** TMDB电影ID */
    private Integer tmdbId;

    /** 电影标题 */
    private String title;

    /** 原始标题 */
    private String originalTitle;

    /** 剧情简介 */
    private String overview;

    /** 上映日期 */
    private String releaseDate;

    /** TMDB海报路径 */
    private String posterPath;

    /** TMDB背景图路径 */
    private String backdropPath;

    /** 本地海报URL（加密存储） */
    private String localPosterUrl;

    /** TMDB评分（0-100分制） */
    private Integer tmdbRating;

    /** TMDB投票数 */
    private Integer voteCount;

    /** 片长（分钟） */
    private Integer runtime;

    /** 类型（逗号分隔） */
    private String genres;

    /** 导演（逗号分隔） */
    private String directors;

    /** 主演（逗号分隔） */
    private String casts;

    /** 原始语言 */
    private String originalLanguage;

    /** 制片国家 */
    private String productionCountries;

    /** 缓存状态：active/expired */
    private String status;

    /** 缓存时间 */
    private LocalDateTime cacheTime;

    /** 更新时间 */
    private LocalDateTime updateTime;
}
