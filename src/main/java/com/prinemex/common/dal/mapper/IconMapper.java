/*
 * Maps the wp_icon table of a user's link icons. BaseMapper supplies the generic CRUD calls, and
 * CREATE_TABLE_SQL holds the DDL, which IF NOT EXISTS lets run repeatedly.
 */
package com.prinemex.common.dal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.prinemex.common.dal.dataobject.IconDO;

import org.apache.ibatis.annotations.Mapper;

/**
 * link_type chooses which link applies: external uses url, internal uses internal_url, and both
 * uses the pair. Both URL columns are nullable, so the table itself does not require the chosen
 * one to be filled. sort_order ascends, so an icon with 1 lists before one with 5, and
 * idx_sort_order supports that ordering.
 */
@Mapper
public interface IconMapper extends BaseMapper<IconDO> {

    /**
     * 建表SQL - Icon 表
     */
    String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS wp_icon (
                id              BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT 'Icon ID',
                user_id         BIGINT NOT NULL COMMENT '所属用户ID',
                name            VARCHAR(100) NOT NULL COMMENT 'Icon 名称',
                url             VARCHAR(500) DEFAULT NULL COMMENT '外网链接 URL',
                internal_url    VARCHAR(500) DEFAULT NULL COMMENT '内网链接 URL',
                link_type       VARCHAR(20) NOT NULL DEFAULT 'external' COMMENT '链接类型：external（仅外网）/ internal（仅内网）/ both（内外网）',
                description     VARCHAR(500) DEFAULT NULL COMMENT 'Icon 描述',
                sort_order      INT NOT NULL DEFAULT 0 COMMENT '排序值（数字越小越靠前）',
                status          VARCHAR(20) NOT NULL DEFAULT 'active' COMMENT '状态：active/disabled',
                logo_url        VARCHAR(500) DEFAULT NULL COMMENT 'Logo 图片 URL（MinIO 存储）',
                create_time     DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                update_time     DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
                INDEX idx_user_id (user_id),
                INDEX idx_status (status),
                INDEX idx_sort_order (sort_order)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='Icon 表'
            """;
}
