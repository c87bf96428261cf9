package com.prinemex.common.dal.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 登录日志表数据对象（wp_login_log）
 */
@Data
@TableName("wp_login_log")
public class LoginLogDO {

    /** 记录ID */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 关联用户ID */
    private Long userId;

    /** 登录用户名 */
    private String loginUsername;

    /** 登录IP地址 */
    private String loginIp;

    /** 浏览器User-Agent */
    private String userAgent;

    /** 登录结果：success/fail */
    private String loginResult;

    /** 失败原因 */
    private String failReason;

    /** 登录时间 */
    private LocalDateTime loginTime;
}
