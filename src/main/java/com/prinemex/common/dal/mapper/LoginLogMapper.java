/*
 * Maps the wp_login_log table of login attempts, successful or failed. BaseMapper supplies the
 * generic CRUD calls, and CREATE_TABLE_SQL holds the DDL, which IF NOT EXISTS lets run repeatedly.
 */
package com.prinemex.common.dal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.prinemex.common.dal.dataobject.LoginLogDO;

import org.apache.ibatis.annotations.Mapper;

/**
 * login_time is NOT NULL with no default, unlike the create_time columns of the other tables, so
 * every insert must set it. login_result defaults to success, and fail_reason is nullable.
 */
@Mapper
public interface LoginLogMapper extends BaseMapper<LoginLogDO> {

    /**
     * 建表SQL - 登录日志表
     */
    String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS wp_login_log (
                id              BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '记录ID',
                user_id         BIGINT NOT NULL COMMENT '关联用户ID',
                login_username  VARCHAR(50) NOT NULL COMMENT '登录用户名',
                login_ip        VARCHAR(50) DEFAULT NULL COMMENT '登录IP地址',
                user_agent      VARCHAR(500) DEFAULT NULL COMMENT '浏览器User-Agent',
                login_result    VARCHAR(20) NOT NULL DEFAULT 'success' COMMENT '登录结果：success/fail',
                fail_reason     VARCHAR(200) DEFAULT NULL COMMENT '失败原因',
                login_time      DATETIME NOT NULL COMMENT '登录时间',
                INDEX idx_user_id (user_id),
                INDEX idx_login_time (login_time),
                INDEX idx_login_username (login_username)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='登录日志表'
            """;
}
