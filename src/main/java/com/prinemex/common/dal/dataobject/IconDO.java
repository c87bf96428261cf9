package com.prinemex.common.dal.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Icon表数据对象（wp_icon）
 */
@Data
@TableName("wp_icon")
public class IconDO {

    /** Icon ID */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 所属用户ID */
    private Long userId;

    /** Icon 名称 */
    private String name;

    /** 外网链接 URL */
    private String url;

    /** 内网链接 URL */
    private String internalUrl;

    /** 链接类型：external/internal/both */
    private String linkType;

    /** Icon 描述 */
    private String description;

    /** 排序值（数字越小越靠前） */
    private Integer sortOrder;

    /** 状态：active/disabled */
    private String status;

    /** Logo 图片 URL */
    private String logoUrl;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 更新时间 */
    private LocalDateTime updateTime;
}
