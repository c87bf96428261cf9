package com.prinemex.common.dal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.prinemex.common.dal.dataobject.UserDO;

import java.time.LocalDateTime;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * 用户表 Mapper 接口
 */
@Mapper
public interface UserMapper extends BaseMapper<UserDO> {

    /**
     * 建表 SQL
     */
    String CREATE_TABLE_SQL = """
            CREATE TABLE IF NOT EXISTS wp_user (
                id              BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT '用户ID',
                username        VARCHAR(50) NOT NULL COMMENT '用户名',
                password        VARCHAR(100) NOT NULL COMMENT '密码（MD5加密）',
                email           VARCHAR(100) DEFAULT NULL COMMENT '邮箱地址',
                phone           VARCHAR(20) DEFAULT NULL COMMENT '手机号码',
                real_name       VARCHAR(50) DEFAULT NULL COMMENT '真实姓名',
                avatar_url      TEXT DEFAULT NULL COMMENT '头像URL',
                status          TINYINT NOT NULL DEFAULT 1 COMMENT '状态：0=禁用, 1=正常, 2=锁定',
                user_type       TINYINT NOT NULL DEFAULT 0 COMMENT '用户类型：0=普通, 1=VIP, 2=管理员',
                last_login_ip   VARCHAR(50) DEFAULT NULL COMMENT '最后登录IP',
                last_login_time DATETIME DEFAULT NULL COMMENT '最后登录时间',
                lock_until      DATETIME DEFAULT NULL COMMENT '锁定截止时间（NULL=未锁定）',
                fail_count      INT NOT NULL DEFAULT 0 COMMENT '连续登录失败次数',
                tmdb_api_key    VARCHAR(500) DEFAULT NULL COMMENT 'TMDB API Key（Jasypt加密存储）',
                is_deleted      TINYINT NOT NULL DEFAULT 0 COMMENT '逻辑删除：0=未删除, 1=已删除',
                remark          VARCHAR(500) DEFAULT NULL COMMENT '备注信息',
                update_time     DATETIME DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
                create_time     DATETIME DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
                UNIQUE KEY uk_username (username),
                INDEX idx_email (email),
                INDEX idx_status (status),
                INDEX idx_user_type (user_type)
            ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户表'
            """;

    /**
     * 更新最后登录信息
     */
    @Update("UPDATE wp_user SET last_login_ip = #{loginIp}, last_login_time = #{loginTime}, update_time = NOW() WHERE id = #{userId}")
    int updateLastLoginInfo(
            @Param("userId") Long userId,
            @Param("loginIp") String loginIp,
            @Param("loginTime") LocalDateTime loginTime
    );

    /**
     * 增加失败次数
     */
    @Update("UPDATE wp_user SET fail_count = fail_count + 1, update_time = NOW() WHERE id = #{userId}")
    int incrementFailCount(@Param("userId") Long userId);

    /**
     * 重置失败次数
     */
    @Update("UPDATE wp_user SET fail_count = 0, update_time = NOW() WHERE id = #{userId}")
    int resetFailCount(@Param("userId") Long userId);

    /**
     * 更新锁定截止时间
     */
    @Update("UPDATE wp_user SET lock_until = #{lockUntil}, status = 2, update_time = NOW() WHERE id = #{userId}")
    int updateLockUntil(@Param("userId") Long userId, @Param("lockUntil") LocalDateTime lockUntil);

    /**
     * 清除锁定（解锁时调用）
     */
    @Update("UPDATE wp_user SET lock_until = NULL, status = 1, update_time = NOW() WHERE id = #{userId}")
    int clearLockUntil(@Param("userId") Long userId);

    /**
     * 修改密码
     */
    @Update("UPDATE wp_user SET password = #{password}, update_time = NOW() WHERE id = #{userId}")
    int updatePassword(@Param("userId") Long userId, @Param("password") String password);

    /**
     * 更新用户状态
     */
    @Update("UPDATE wp_user SET status = #{status}, update_time = NOW() WHERE id = #{userId}")
    int updateStatus(@Param("userId") Long userId, @Param("status") int status);

    /**
     * 更新 TMDB API Key
     */
    @Update("UPDATE wp_user SET tmdb_api_key = #{tmdbApiKey}, update_time = NOW() WHERE id = #{userId}")
    int updateTmdbApiKey(@Param("userId") Long userId, @Param("tmdbApiKey") String tmdbApiKey);

    /**
     * 逻辑删除用户
     */
    @Update("UPDATE wp_user SET is_deleted = 1, update_time = NOW() WHERE id = #{userId} AND is_deleted = 0")
    int softDelete(@Param("userId") Long userId);

    /**
     * 更新用户名
     */
    @Update("UPDATE wp_user SET username = #{username}, update_time = NOW() WHERE id = #{userId} AND is_deleted = 0")
    int updateUsername(@Param("userId") Long userId, @Param("username") String username);

    /**
     * 更新头像URL
     */
    @Update("UPDATE wp_user SET avatar_url = #{avatarUrl}, update_time = NOW() WHERE id = #{userId} AND is_deleted = 0")
    int updateAvatarUrl(@Param("userId") Long userId, @Param("avatarUrl") String avatarUrl);
}
