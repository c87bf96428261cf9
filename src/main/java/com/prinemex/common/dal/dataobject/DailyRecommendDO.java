package com.prinemex.common.dal.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDate;

import lombok.Data;

/**
 * 每日推荐缓存表数据对象（wp_daily_recommend）
 */
@Data
@TableName("wp_daily_recommend")
public class DailyRecommendDO {

    /** 主键ID */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 用户ID */
    private Long userId;

    /** 推荐日期 */
    private LocalDate recommendDate;

    /** 推荐电影ID列表（逗号分隔） */
    private String movieIds;
}
