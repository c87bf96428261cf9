/*
 * Holds one user's connection settings and session token for an OpenList service, with a helper
 * that decides whether the cached token can still be used.
 */
package com.prinemex.common.entity;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户 OpenList 连接配置实体
 */
@Data
@NoArgsConstructor
public class UserOpenlist {

    /** 主键ID */
    private Long id;

    /** 用户ID */
    private Long userId;

    /** OpenList 服务地址 */
    private String openlistUrl;

    /** OpenList 账号 */
    private String openlistUsername;

    /** OpenList 密码 */
    private String openlistPassword;

    /** OpenList 存储ID */
    private String storageId;

    /** 挂载路径 */
    private String mountPath;

    /** OpenList API Token */
    private String token;

    /** Token 过期时间戳（毫秒） */
    private Long tokenExpireTime;

    /** 状态：active/disabled */
    private String status;

    /** 最后一次心跳检测时间 */
    private LocalDateTime lastHeartbeatTime;

    /** 心跳状态：success/failed */
    private String heartbeatStatus;

    /** 心跳检测失败原因 */
    private String heartbeatError;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 更新时间 */
    private LocalDateTime updateTime;

    /**
     * Builds a record from the four connection values only; id, token, status, timestamps and
     * heartbeat fields stay null until set.
     */
    public UserOpenlist(Long userId, String openlistUrl, String openlistUsername, String openlistPassword) {
        this.userId = userId;
        this.openlistUrl = openlistUrl;
        this.openlistUsername = openlistUsername;
        this.openlistPassword = openlistPassword;
    }

    /**
     * Token 在过期前一小时即视为失效
     */
    public boolean isTokenValid() {
        // Both token and expiry must be present. 3600000 ms is one hour, so a token expiring at
        // 10,000,000 ms counts as valid only while the clock reads below 6,400,000.
        return token != null && tokenExpireTime != null
                && System.currentTimeMillis() < tokenExpireTime - 3600000;
    }
}
