/*
 * Maps the wp_user_token table. The DDL string creates it, and the annotated SQL counts live
 * tokens, revokes tokens by setting status to 0, and deletes rows. A token counts as live only
 * while status is 1 and expire_time is after the database's NOW(). Revoking keeps the row; only
 * the clean-up query and deleteByUserId remove rows.
 */
package com.prinemex.common.dal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.prinemex.common.dal.dataobject.TokenDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 用户令牌表 Mapper 接口
 */
@Mapper
public interface TokenMapper extends BaseMapper<TokenDO> {

    /**
     * 建表 SQL
     */
    String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS wp_user_token (
                id          BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '记录ID',
                user_id     BIGINT NOT NULL COMMENT '关联用户ID',
                token       VARCHAR(500) NOT NULL COMMENT '令牌值（Jasypt加密存储）',
                device_info VARCHAR(200) DEFAULT NULL COMMENT '设备信息（User-Agent摘要）',
                ip_address  VARCHAR(50) DEFAULT NULL COMMENT '创建时的IP地址',
                expire_time DATETIME NOT NULL COMMENT '过期时间',
                status      TINYINT NOT NULL DEFAULT 1 COMMENT '状态：1-有效，0-已撤销',
                create_time DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                INDEX idx_user_id (user_id),
                INDEX idx_user_status (user_id, status),
                INDEX idx_token (token(100)),
                INDEX idx_expire_time (expire_time)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci
              COMMENT='用户令牌表'""";

    /**
     * Counts only the user's rows with status 1 and a future expire_time, so a token that has
     * expired but was never revoked is not counted.
     */
    @Select("SELECT COUNT(*) FROM wp_user_token WHERE user_id = #{userId} AND status = 1 AND expire_time > NOW()")
    int countActiveTokens(@Param("userId") Long userId);

    /**
     * 判断令牌是否有效
     */
    @Select("SELECT COUNT(*) FROM wp_user_token WHERE token = #{token} AND status = 1 AND expire_time > NOW()")
    boolean isValid(@Param("token") String token);

    /**
     * The user_id condition limits revocation to tokens owned by that user; the result is 0 when
     * the id is missing or belongs to another user.
     */
    @Update("UPDATE wp_user_token SET status = 0 WHERE id = #{tokenId} AND user_id = #{userId}")
    int revokeById(@Param("tokenId") Long tokenId, @Param("userId") Long userId);

    /**
     * Returns how many rows changed from 1 to 0; rows already revoked are not matched.
     */
    @Update("UPDATE wp_user_token SET status = 0 WHERE user_id = #{userId} AND status = 1")
    int revokeAllByUserId(@Param("userId") Long userId);

    /**
     * A row is deleted only when it is revoked and its expire_time is more than 30 days before
     * NOW(); an active token that expired long ago is kept.
     */
    @Update("DELETE FROM wp_user_token WHERE status = 0 AND expire_time < DATE_SUB(NOW(), INTERVAL 30 DAY)")
    int cleanExpiredRevokedTokens();

    /**
     * Removes every row for the user, whatever its status or expiry.
     */
    @Update("DELETE FROM wp_user_token WHERE user_id = #{userId}")
    int deleteByUserId(@Param("userId") Long userId);
}
