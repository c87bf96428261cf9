package com.prinemex.common.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Icon实体
 */
@Data
public class Icon {

    /** Icon ID */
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
