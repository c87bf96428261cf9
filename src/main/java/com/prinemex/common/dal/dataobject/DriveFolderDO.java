package com.prinemex.common.dal.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 网盘文件夹表数据对象（wp_drive_folder）
 */
@Data
@TableName("wp_drive_folder")
public class DriveFolderDO {

    /** 文件夹ID */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 所属网盘ID */
    private Long driveId;

    /** 所属用户ID */
    private Long userId;

    /** 父文件夹ID（0=根目录） */
    private Long parentId;

    /** 文件夹名称 */
    private String name;

    /** 文件夹描述 */
    private String description;

    /** 排序权重 */
    private Integer sortOrder;

    /** 层级深度 */
    private Integer depth;

    /** 子文件夹数量 */
    private Integer childFolderCount;

    /** 文件数量 */
    private Integer fileCount;

    /** 总大小（字节） */
    private Long totalSize;

    /** 更新时间 */
    private LocalDateTime updateTime;

    /** 创建时间 */
    private LocalDateTime createTime;
}
