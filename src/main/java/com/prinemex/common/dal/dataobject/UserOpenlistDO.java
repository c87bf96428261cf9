package com.prinemex.common.dal.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 用户 OpenList 连接配置表数据对象（wp_user_openlist）
 */
@Data
@TableName("wp_user_openlist")
public class UserOpenlistDO {

    /** 主键ID */
    @TableId(type = IdType.AUTO)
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
}
