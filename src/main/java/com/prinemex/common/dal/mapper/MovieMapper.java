package com.prinemex.common.dal.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.prinemex.common.dal.dataobject.MovieDO;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * 电影数据访问Mapper
 * 基于 wp_drive_movie 表
 */
@Mapper
public interface MovieMapper extends BaseMapper<MovieDO> {

    /**
     * 查找用户的重复电影
     */
    List<Map<String, Object>> findDuplicateMovies(@Param("userId") Long userId);

    /**
     * 更新电影的评分
     */
    @Update("UPDATE wp_drive_movie SET rating = #{rating}, update_time = NOW() WHERE id = #{id}")
    int updateRating(@Param("id") Long id, @Param("rating") Integer rating);

    /**
     * 更新电影的海报URL
     */
    @Update("UPDATE wp_drive_movie SET poster_url = #{posterUrl}, update_time = NOW() WHERE id = #{id}")
    int updatePosterUrl(@Param("id") Long id, @Param("posterUrl") String posterUrl);

    /**
     * 更新电影的背景图URL
     */
    @Update("UPDATE wp_drive_movie SET backdrop_url = #{backdropUrl}, update_time = NOW() WHERE id = #{id}")
    int updateBackdropUrl(@Param("id") Long id, @Param("backdropUrl") String backdropUrl);

    /**
     * 更新电影的标签（逗号分隔）
     */
    @Update("UPDATE wp_drive_movie SET tags = #{tags}, update_time = NOW() WHERE id = #{id}")
    int updateTags(@Param("id") Long id, @Param("tags") String tags);

    /**
     * 更新电影的刮削类型
     */
    @Update("UPDATE wp_drive_movie SET scrape_type = #{scrapeType}, update_time = NOW() WHERE id = #{id}")
    int updateScrapeType(@Param("id") Long id, @Param("scrapeType") String scrapeType);

    /**
     * 更新电影的刮削状态
     */
    @Update("UPDATE wp_drive_movie SET scrape_status = #{scrapeStatus}, scrape_error = #{scrapeError}, update_time = NOW() WHERE id = #{id}")
    int updateScrapeStatus(@Param("id") Long id, @Param("scrapeStatus") String scrapeStatus, @Param("scrapeError") String scrapeError);

    /**
     * 更新电影描述
     */
    @Update("UPDATE wp_drive_movie SET description = #{description}, update_time = NOW() WHERE id = #{id}")
    int updateDescription(@Param("id") Long id, @Param("description") String description);

    /**
     * 更新电影主演（逗号分隔）
     */
    @Update("UPDATE wp_drive_movie SET casts = #{casts}, update_time = NOW() WHERE id = #{id}")
    int updateCasts(@Param("id") Long id, @Param("casts") String casts);

    /**
     * 更新电影导演（逗号分隔）
     */
    @Update("UPDATE wp_drive_movie SET directors = #{directors}, update_time = NOW() WHERE id = #{id}")
    int updateDirectors(@Param("id") Long id, @Param("directors") String directors);

    /**
     * 获取所有已配置TMDB密钥的用户
     */
    List<Map<String, Object>> findUsersWithTmdbKey();

    /**
     * 查找需要刮削的电影
     * @param userId 用户ID
     * @param expireDays 过期天数
     * @return 需要刮削的电影列表
     */
    List<MovieDO> findMoviesNeedingScrape(@Param("userId") Long userId, @Param("expireDays") int expireDays);
}
