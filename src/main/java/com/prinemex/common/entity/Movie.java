package com.prinemex.common.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 电影实体
 */
@Data
public class Movie {

    /** 电影ID */
    private Long id;

    /** 所属用户ID */
    private Long userId;

    /** 电影标题 */
    private String title;

    /** 电影副标题 */
    private String subtitle;

    /** 资源库来源 */
    private String resourceLibrary;

    /** 维护者 */
    private String maintainer;

    /** 状态：active/deleted */
    private String status;

    /** 分类 */
    private String category;

    /** 刮削类型：tmdb/manual/none */
    private String scrapeType;

    /** 刮削状态：pending/scraping/success/failed */
    private String scrapeStatus;

    /** 刮削失败原因 */
    private String scrapeError;

    /** 评分（0-100） */
    private Integer rating;

    /** 海报URL（加密存储） */
    private String posterUrl;

    /** 背景图URL（加密存储） */
    private String backdropUrl;

    /** 标签（逗号分隔） */
    private String tags;

    /** 主演（逗号分隔） */
    private String casts;

    /** 导演（逗号分隔） */
    private String directors;

    /** 更新时间 */
    private LocalDateTime updateTime;
}
