/*
 * Maps the wp_drive table, whose rows are drives owned by a user. BaseMapper supplies the generic
 * CRUD calls, and CREATE_TABLE_SQL holds the DDL, which IF NOT EXISTS lets run repeatedly.
 */
package com.prinemex.common.dal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.prinemex.common.dal.dataobject.DriveDO;

import org.apache.ibatis.annotations.Mapper;

/**
 * A drive row carries two separate states. status is active or disabled and defaults to active.
 * logo_status is normal, recycling or deleted, defaults to normal, pairs with
 * logo_last_access_time for logo recycling, and has its own index for finding logos in a given
 * state. The OpenList storage id and mount path are nullable, and folder_count, file_count and
 * total_size are stored totals rather than computed ones.
 */
@Mapper
public interface DriveMapper extends BaseMapper<DriveDO> {

    /**
     * 建表SQL - 网盘表
     */
    String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS wp_drive (
                id                    BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '网盘ID',
                user_id               BIGINT NOT NULL COMMENT '所属用户ID',
                name                  VARCHAR(100) NOT NULL COMMENT '网盘名称',
                description           VARCHAR(500) DEFAULT NULL COMMENT '网盘描述',
                logo_url              TEXT DEFAULT NULL COMMENT '网盘Logo URL（MinIO存储链接）',
                logo_last_access_time DATETIME DEFAULT NULL COMMENT 'Logo最后访问时间（用于回收策略）',
                logo_status           VARCHAR(20) NOT NULL DEFAULT 'normal' COMMENT 'Logo状态：normal（正常）/recycling（回收中）/deleted（已删除）',
                openlist_storage_id   VARCHAR(50) DEFAULT NULL COMMENT 'OpenList 存储ID',
                openlist_mount_path   VARCHAR(200) DEFAULT NULL COMMENT 'OpenList 挂载路径',
                folder_count          INT NOT NULL DEFAULT 0 COMMENT '文件夹数量',
                file_count            INT NOT NULL DEFAULT 0 COMMENT '文件数量',
                total_size            BIGINT NOT NULL DEFAULT 0 COMMENT '总大小（字节）',
                status                VARCHAR(20) NOT NULL DEFAULT 'active' COMMENT '状态：active/disabled',
                update_time           DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
                create_time           DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                INDEX idx_user_id (user_id),
                INDEX idx_status (status),
                INDEX idx_logo_status (logo_status)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='网盘表'
            """;
}
