package com.prinemex.common.dal.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 用户表数据对象（wp_user）
 */
@Data
@TableName("wp_user")
public class UserDO {

    /** 用户ID */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 用户名 */
    private String username;

    /** 密码（MD5加密） */
    private String password;

    /** 邮箱地址 */
    private String email;

    /** 手机号码 */
    private String phone;

    /** 真实姓名 */
    private String realName;

    /** 头像URL */
    private String avatarUrl;

    /** 状态：0=禁用, 1=正常, 2=锁定 */
    private Integer status;

    /** 用户类型：0=普通, 1=VIP, 2=管理员 */
    private Integer userType;

    /** 最后登录IP */
    private String lastLoginIp;

    /** 最后登录时间 */
    private LocalDateTime lastLoginTime;

    /** 锁定截止时间（NULL=未锁定） */
    private LocalDateTime lockUntil;

    /** 连续登录失败次数 */
    private Integer failCount;

    /** TMDB API Key（Jasypt加密存储） */
    private String tmdbApiKey;

    /** 逻辑删除：0=未删除, 1=已删除 */
    private Integer isDeleted;

    /** 备注信息 */
    private String remark;

    /** 更新时间 */
    private LocalDateTime updateTime;

    /** 创建时间 */
    private LocalDateTime createTime;
}
