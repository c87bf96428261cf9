/*
 * Maps the wp_drive_folder table of folders inside a user's drive. BaseMapper supplies the generic
 * CRUD calls, and CREATE_TABLE_SQL holds the DDL, which IF NOT EXISTS lets run repeatedly without
 * touching an existing table.
 */
package com.prinemex.common.dal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.prinemex.common.dal.dataobject.DriveFolderDO;

import org.apache.ibatis.annotations.Mapper;

/**
 * Folders form a tree through parent_id, where 0 marks a folder at the drive root, and the
 * composite index on (drive_id, parent_id) serves listing one folder's children within a drive.
 * child_folder_count, file_count and total_size are stored columns rather than computed ones, so
 * they are only as current as the writes that update them.
 */
@Mapper
public interface DriveFolderMapper extends BaseMapper<DriveFolderDO> {

    /**
     * 建表SQL - 网盘文件夹表
     */
    String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS wp_drive_folder (
                id                  BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '文件夹ID',
                drive_id            BIGINT NOT NULL COMMENT '所属网盘ID',
                user_id             BIGINT NOT NULL COMMENT '所属用户ID',
                parent_id           BIGINT NOT NULL DEFAULT 0 COMMENT '父文件夹ID（0=根目录）',
                name                VARCHAR(200) NOT NULL COMMENT '文件夹名称',
                description         VARCHAR(500) DEFAULT NULL COMMENT '文件夹描述',
                sort_order          INT NOT NULL DEFAULT 0 COMMENT '排序权重',
                depth               INT NOT NULL DEFAULT 0 COMMENT '层级深度',
                child_folder_count  INT NOT NULL DEFAULT 0 COMMENT '子文件夹数量',
                file_count          INT NOT NULL DEFAULT 0 COMMENT '文件数量',
                total_size          BIGINT NOT NULL DEFAULT 0 COMMENT '总大小（字节）',
                update_time         DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
                create_time         DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                INDEX idx_drive_id (drive_id),
                INDEX idx_user_id (user_id),
                INDEX idx_parent_id (drive_id, parent_id)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='网盘文件夹表'
            """;
}
