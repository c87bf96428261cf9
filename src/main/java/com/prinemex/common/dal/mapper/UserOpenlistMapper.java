package com.prinemex.common.dal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.prinemex.common.dal.dataobject.UserOpenlistDO;

import org.apache.ibatis.annotations.Mapper;

/**
 * 用户 OpenList 连接配置表 Mapper 接口
 */
@Mapper
public interface UserOpenlistMapper extends BaseMapper<UserOpenlistDO> {

    /**
     * 建表 SQL
     */
    String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS wp_user_openlist (
                id                  BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '主键ID',
                user_id             BIGINT NOT NULL COMMENT '用户ID（关联 wp_user 表）',
                openlist_url        VARCHAR(200) NOT NULL COMMENT 'OpenList 服务地址（加密存储）',
                openlist_username   VARCHAR(100) NOT NULL COMMENT 'OpenList 账号（加密存储）',
                openlist_password   VARCHAR(200) NOT NULL COMMENT 'OpenList 密码（加密存储）',
                storage_id          VARCHAR(50) DEFAULT NULL COMMENT 'OpenList 存储ID（用户在 OpenList 后台配置的存储）',
                mount_path          VARCHAR(200) DEFAULT NULL COMMENT '挂载路径，如 /uc',
                token               VARCHAR(500) DEFAULT NULL COMMENT 'OpenList API Token（缓存，避免重复登录）',
                token_expire_time   BIGINT DEFAULT NULL COMMENT 'Token 过期时间戳（毫秒）',
                status              VARCHAR(20) NOT NULL DEFAULT 'active' COMMENT '状态：active/disabled',
                last_heartbeat_time DATETIME DEFAULT NULL COMMENT '最后一次心跳检测时间',
                heartbeat_status    VARCHAR(20) DEFAULT NULL COMMENT '心跳状态：success/failed',
                heartbeat_error     VARCHAR(500) DEFAULT NULL COMMENT '心跳检测失败原因',
                create_time         DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                update_time         DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
                UNIQUE KEY uk_user_id (user_id),
                INDEX idx_status (status)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户 OpenList 连接配置表'
            """;
}
