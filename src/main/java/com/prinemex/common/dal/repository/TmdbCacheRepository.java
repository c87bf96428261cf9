/*
 * Reads and writes cached TMDB metadata rows, one per movie, almost entirely by passing calls
 * through to custom TmdbCacheMapper queries. Paging, expiry lookup, upsert, expiry marking and
 * per-user statistics are all delegated unchanged, so their SQL and return shapes come from the
 * mapper. toMap is the one piece of local logic, turning a cache row into an insertion-ordered map
 * for responses.
 */
package com.prinemex.common.dal.repository;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.prinemex.common.dal.dataobject.TmdbCacheDO;
import com.prinemex.common.dal.mapper.TmdbCacheMapper;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * TMDB 缓存记录 Repository — 基于 MyBatis-Plus
 */
@Repository
public class TmdbCacheRepository extends ServiceImpl<TmdbCacheMapper, TmdbCacheDO> {

    public TmdbCacheDO findByMovieId(Long movieId) {
        return baseMapper.findByMovieId(movieId);
    }

    public List<TmdbCacheDO> findByTmdbId(Integer tmdbId) {
        return baseMapper.findByTmdbId(tmdbId);
    }

    public Map<String, Object> queryByUserId(Long userId, int pageNo, int pageSize) {
        return baseMapper.queryByUserId(userId, pageNo, pageSize);
    }

    public List<Long> findExpiredCaches(LocalDateTime expireBefore) {
        return baseMapper.findExpiredCaches(expireBefore);
    }

    public int saveOrUpdate(Map<String, Object> data) {
        // This Map-taking method is an overload, not an override: calling saveOrUpdate with a
        // TmdbCacheDO still reaches the inherited ServiceImpl version.
        return baseMapper.saveOrUpdate(data);
    }

    public int markAsExpired(List<Long> cacheIds) {
        return baseMapper.markAsExpired(cacheIds);
    }

    public int deleteByMovieId(Long movieId) {
        return baseMapper.deleteByMovieId(movieId);
    }

    public Map<String, Object> getStatistics(Long userId) {
        return baseMapper.getStatistics(userId);
    }

    public Map<String, Object> toMap(TmdbCacheDO cacheDO) {
        // Null input yields null instead of an empty map, so a lookup like findByMovieId(...) with
        // no row can be passed straight in.
        if (cacheDO == null) return null;
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", cacheDO.getId());
        map.put("movieId", cacheDO.getMovieId());
        map.put("userId", cacheDO.getUserId());
        map.put("tmdbId", cacheDO.getTmdbId());
        map.put("title", cacheDO.getTitle());
        map.put("originalTitle", cacheDO.getOriginalTitle());
        map.put("overview", cacheDO.getOverview());
        // releaseDate goes into the map as the row's own value, while cacheTime and updateTime
        // below are converted to text.
        map.put("releaseDate", cacheDO.getReleaseDate());
        map.put("posterPath", cacheDO.getPosterPath());
        map.put("backdropPath", cacheDO.getBackdropPath());
        map.put("localPosterUrl", cacheDO.getLocalPosterUrl());
        map.put("tmdbRating", cacheDO.getTmdbRating());
        map.put("voteCount", cacheDO.getVoteCount());
        map.put("runtime", cacheDO.getRuntime());
        map.put("genres", cacheDO.getGenres());
        map.put("directors", cacheDO.getDirectors());
        map.put("casts", cacheDO.getCasts());
        map.put("originalLanguage", cacheDO.getOriginalLanguage());
        map.put("productionCountries", cacheDO.getProductionCountries());
        map.put("status", cacheDO.getStatus());
        map.put("cacheTime", cacheDO.getCacheTime() != null ? cacheDO.getCacheTime().toString() : null);
        map.put("updateTime", cacheDO.getUpdateTime() != null ? cacheDO.getUpdateTime().toString() : null);
        return map;
    }
}
