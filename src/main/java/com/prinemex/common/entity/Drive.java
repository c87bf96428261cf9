package com.prinemex.common.entity;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 网盘实体
 */
@Data
public class Drive {

    /** 网盘ID */
    private Long id;

    /** 所属用户ID */
    private Long userId;

    /** 网盘名称 */
    private String name;

    /** 网盘描述 */
    private String description;

    /** 网盘Logo URL */
    private String logoUrl;

    /** Logo最后访问时间 */
    private LocalDateTime logoLastAccessTime;

    /** Logo状态：normal/recycling/deleted */
    private String logoStatus;

    /** OpenList 存储ID */
    private String openlistStorageId;

    /** OpenList 挂载路径 */
    private String openlistMountPath;

    /** 文件夹数量 */
    private Integer folderCount;

    /** 文件数量 */
    private Integer fileCount;

    /** 总大小（字节） */
    private Long totalSize;

    /** 状态：active/disabled */
    private String status;

    /** 更新时间 */
    private LocalDateTime updateTime;

    /** 创建时间 */
    private LocalDateTime createTime;
}
