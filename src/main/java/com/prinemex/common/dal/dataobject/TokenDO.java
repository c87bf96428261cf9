package com.prinemex.common.dal.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 用户令牌表数据对象（wp_user_token）
 */
@Data
@TableName("wp_user_token")
public class TokenDO {

    /** 记录ID */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 关联用户ID */
    private Long userId;

    /** 令牌值 */
    private String token;

    /** 设备信息 */
    private String deviceInfo;

    /** 创建时的IP地址 */
    private String ipAddress;

    /** 过期时间 */
    private LocalDateTime expireTime;

    /** 状态：1-有效，0-已撤销 */
    private Integer status;

    /** 创建时间 */
    private LocalDateTime createTime;
}
