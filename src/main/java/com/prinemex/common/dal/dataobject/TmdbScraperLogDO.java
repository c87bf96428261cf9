package com.prinemex.common.dal.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * TMDB定时刮削执行记录表数据对象（wp_tmdb_scraper_log）
 */
@Data
@TableName("wp_tmdb_scraper_log")
public class TmdbScraperLogDO {

    /** 记录ID */
    @TableId(type = IdType.AUTO)
    private Long id;
}
