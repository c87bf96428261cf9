/*
 * Maps wp_drive_movie, where each row is both a stored file and the movie metadata describing it.
 * BaseMapper supplies the generic CRUD calls, and CREATE_TABLE_SQL holds the DDL.
 * findDuplicateMovies returns one user's rows as column-name-to-value maps, and updateCasts and
 * updateDirectors each rewrite a single metadata column by primary key.
 */
package com.prinemex.common.dal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.prinemex.common.dal.dataobject.DriveMovieDO;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * A movie sits in a folder through (drive_id, folder_id), with folder_id 0 meaning the drive root,
 * and that composite index serves listing one folder. scrape_type (tmdb, manual or none) defaults
 * to none and scrape_status (pending, scraping, success or failed) defaults to pending, so a
 * freshly inserted row counts as unscraped until it is updated. rating is an integer on a 0-100
 * scale. casts and directors hold comma-separated names limited to 500 and 200 characters.
 * updateCasts and updateDirectors replace the whole column and set update_time explicitly, so
 * adding one name means passing the full new string. Because id is the primary key, each of them
 * affects at most one row.
 */
@Mapper
public interface DriveMovieMapper extends BaseMapper<DriveMovieDO> {

    /**
     * 建表SQL - 网盘电影表（文件与电影合并）
     */
    String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS wp_drive_movie (
                id                  BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '电影ID',
                drive_id            BIGINT NOT NULL DEFAULT 0 COMMENT '所属网盘ID',
                folder_id           BIGINT NOT NULL DEFAULT 0 COMMENT '所属文件夹ID（0=根目录）',
                user_id             BIGINT NOT NULL COMMENT '所属用户ID',
                title               VARCHAR(300) NOT NULL COMMENT '电影标题',
                subtitle            VARCHAR(300) DEFAULT NULL COMMENT '电影副标题',
                original_name       VARCHAR(300) DEFAULT NULL COMMENT '原始文件名',
                minio_object_name   VARCHAR(500) DEFAULT NULL COMMENT 'MinIO对象名称',
                minio_url           TEXT DEFAULT NULL COMMENT 'MinIO访问URL（加密存储）',
                mime_type           VARCHAR(100) DEFAULT NULL COMMENT 'MIME类型',
                file_size           BIGINT NOT NULL DEFAULT 0 COMMENT '文件大小（字节）',
                extension           VARCHAR(20) DEFAULT NULL COMMENT '文件扩展名',
                description         TEXT DEFAULT NULL COMMENT '电影描述',
                resource_library    VARCHAR(100) DEFAULT NULL COMMENT '资源库来源',
                maintainer          VARCHAR(100) DEFAULT NULL COMMENT '维护者',
                status              VARCHAR(20) NOT NULL DEFAULT 'active' COMMENT '状态：active/deleted',
                category            VARCHAR(50) DEFAULT NULL COMMENT '分类',
                scrape_type         VARCHAR(20) DEFAULT 'none' COMMENT '刮削类型：tmdb/manual/none',
                scrape_status       VARCHAR(20) DEFAULT 'pending' COMMENT '刮削状态：pending/scraping/success/failed',
                scrape_error        VARCHAR(500) DEFAULT NULL COMMENT '刮削失败原因',
                rating              INT DEFAULT NULL COMMENT '评分（0-100）',
                poster_url          TEXT DEFAULT NULL COMMENT '海报URL（竖版，加密存储）',
                backdrop_url        TEXT DEFAULT NULL COMMENT '背景图URL（横版，加密存储）',
                tags                VARCHAR(500) DEFAULT NULL COMMENT '标签（逗号分隔）',
                casts               VARCHAR(500) DEFAULT NULL COMMENT '主演（逗号分隔，TMDB刮削）',
                directors           VARCHAR(200) DEFAULT NULL COMMENT '导演（逗号分隔，TMDB刮削）',
                openlist_file_path  VARCHAR(500) DEFAULT NULL COMMENT 'OpenList 文件路径',
                storage_type        VARCHAR(20) DEFAULT NULL COMMENT '存储类型',
                update_time         DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
                create_time         DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                INDEX idx_drive_id (drive_id),
                INDEX idx_user_id (user_id),
                INDEX idx_folder_id (drive_id, folder_id),
                INDEX idx_status (status),
                INDEX idx_rating (rating),
                INDEX idx_scrape_type (scrape_type)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='网盘电影表（文件与电影合并）'
            """;

    /**
     * 查找用户的重复电影（用于查重）
     */
    List<Map<String, Object>> findDuplicateMovies(@Param("userId") Long userId);

    /**
     * 更新演员信息
     */
    @Update("UPDATE wp_drive_movie SET casts = #{casts}, update_time = NOW() WHERE id = #{id}")
    int updateCasts(@Param("id") Long id, @Param("casts") String casts);

    /**
     * 更新导演信息
     */
    @Update("UPDATE wp_drive_movie SET directors = #{directors}, update_time = NOW() WHERE id = #{id}")
    int updateDirectors(@Param("id") Long id, @Param("directors") String directors);
}
