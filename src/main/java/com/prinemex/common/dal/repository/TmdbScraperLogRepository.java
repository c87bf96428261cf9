/*
 * Records and lists TMDB scraping log entries as raw maps, delegating each call to a custom
 * TmdbScraperLogMapper query. The only local logic is turning a page number into a row offset.
 */
package com.prinemex.common.dal.repository;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.prinemex.common.dal.dataobject.TmdbScraperLogDO;
import com.prinemex.common.dal.mapper.TmdbScraperLogMapper;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * TMDB 刮削日志 Repository — 基于 MyBatis-Plus
 */
@Repository
public class TmdbScraperLogRepository extends ServiceImpl<TmdbScraperLogMapper, TmdbScraperLogDO> {

    public int insert(Map<String, Object> log) {
        return baseMapper.insertLog(log);
    }

    public long countAll() {
        return baseMapper.countAll();
    }

    public List<Map<String, Object>> queryRecent(int pageNo, int pageSize) {
        // pageNo is 1-based: pageNo 3 with pageSize 20 gives offset 40, skipping the first two
        // pages.
        int offset = (pageNo - 1) * pageSize;
        return baseMapper.queryRecent(offset, pageSize);
    }

    public List<Map<String, Object>> queryRecent(int limit) {
        // This overload skips paging and passes the row cap through unchanged.
        return baseMapper.queryRecentByLimit(limit);
    }

    public Map<String, Object> findById(Long id) {
        return baseMapper.findById(id);
    }
}
