package com.prinemex.common.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 网盘电影（文件与电影合并）实体
 */
@Data
public class DriveMovie {

    /** 电影ID */
    private Long id;

    /** 所属网盘ID */
    private Long driveId;

    /** 所属文件夹ID（0=根目录） */
    private Long folderId;

    /** 所属用户ID */
    private Long userId;

    /** 电影标题 */
    private String title;

    /** 电影副标题 */
    private String subtitle;

    /** 原始文件名 */
    private String originalName;

    /** MinIO对象名称 */
    private String minioObjectName;

    /** MinIO访问URL（加密存储） */
    private String minioUrl;

    /** MIME类型 */
    private String mimeType;

    /** 文件大小（字节） */
    private Long fileSize;

    /** 文件扩展名 */
    private String extension;

    /** 电影描述 */
    private String description;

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

    /** OpenList 文件路径 */
    private String openlistFilePath;

    /** 存储类型 */
    private String storageType;

    /** 更新时间 */
    private LocalDateTime updateTime;

    /** 创建时间 */
    private LocalDateTime createTime;
}
