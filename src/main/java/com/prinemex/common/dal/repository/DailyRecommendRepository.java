/*
 * Reads and writes a user's recommendation record for the current local date. The date is
 * formatted as a yyyy-MM-dd string and passed with the user id to the mapper's lookup. The save
 * path reuses that same lookup to choose between updating the found record's movie list and
 * inserting a fresh record for today.
 */
package com.prinemex.common.dal.repository;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.prinemex.common.dal.dataobject.DailyRecommendDO;
import com.prinemex.common.dal.mapper.DailyRecommendMapper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Repository;

/**
 * 每日推荐仓储
 */
@Repository
public class DailyRecommendRepository extends ServiceImpl<DailyRecommendMapper, DailyRecommendDO> {

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * 查询今日推荐
     */
    public DailyRecommendDO findTodayRecommend(Long userId) {
        // Each call reads the clock again, so a call made just after midnight looks up the new
        // day's record.
        String today = LocalDate.now().format(DATE_FORMATTER);
        return baseMapper.findByUserAndDate(userId, today);
    }

    /**
     * 保存或更新今日推荐
     */
    public void saveOrUpdateTodayRecommend(Long userId, String movieIds) {
        String today = LocalDate.now().format(DATE_FORMATTER);
        DailyRecommendDO existing = baseMapper.findByUserAndDate(userId, today);
        // Updating in place keeps the existing record's id and user, replacing only its movie id
        // string.
        if (existing != null) {
            existing.setMovieIds(movieIds);
            updateById(existing);
        } else {
            DailyRecommendDO newRecord = new DailyRecommendDO();
            newRecord.setUserId(userId);
            newRecord.setRecommendDate(LocalDate.now());
            newRecord.setMovieIds(movieIds);
            save(newRecord);
        }
    }
}
