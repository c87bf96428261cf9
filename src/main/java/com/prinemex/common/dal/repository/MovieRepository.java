/*
 * Stores and reads movie rows through MyBatis-Plus, translating between the domain Movie and the
 * MovieDO row. Writes pass a Movie through toMovieDO; single-row reads return a Movie via toMovie,
 * while list, page and random queries return insertion-ordered maps built by toMap. Most queries
 * and deletes add a userId condition so a caller only touches its own rows, but findById(id),
 * findByIds, update and the single-field updaters key on id alone. The single-field updates and
 * the scrape-candidate query go to custom MovieMapper methods rather than generated wrappers.
 */
package com.prinemex.common.dal.repository;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.prinemex.common.dal.dataobject.MovieDO;
import com.prinemex.common.dal.mapper.MovieMapper;
import com.prinemex.common.entity.Movie;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * 电影 Repository — 基于 MyBatis-Plus (Lambda 查询 + Mapper 自定义方法)
 */
@Repository
public class MovieRepository extends ServiceImpl<MovieMapper, MovieDO> {

    // ==================== CRUD ====================

    public long insert(Movie movie) {
        // The id is read back from the same object after save, relying on MyBatis-Plus filling the
        // generated key into the entity, so a new Movie should arrive with a null id.
        MovieDO movieDO = toMovieDO(movie);
        save(movieDO);
        return movieDO.getId();
    }

    public int batchInsert(List<Movie> movies) {
        // The count returned is the size of the converted list, not a count confirmed by the
        // database.
        List<MovieDO> movieDOs = movies.stream().map(this::toMovieDO).toList();
        saveBatch(movieDOs);
        return movieDOs.size();
    }

    public Movie findById(Long id) {
        MovieDO movieDO = getById(id);
        return movieDO != null ? toMovie(movieDO) : null;
    }

    public Movie findById(Long id, Long userId) {
        LambdaQueryWrapper<MovieDO> wrapper = new LambdaQueryWrapper<MovieDO>()
                .eq(MovieDO::getId, id)
                .eq(MovieDO::getUserId, userId);
        // Passing false makes getOne return the first match instead of throwing when several rows
        // match; a wrong userId yields null rather than another user's movie.
        MovieDO movieDO = getOne(wrapper, false);
        return movieDO != null ? toMovie(movieDO) : null;
    }

    public List<Map<String, Object>> findByIds(List<Long> movieIds) {
        // Empty or null input returns early, so no IN () clause with no values is ever built.
        if (movieIds == null || movieIds.isEmpty()) {
            return new ArrayList<>();
        }
        LambdaQueryWrapper<MovieDO> wrapper = new LambdaQueryWrapper<MovieDO>()
                .in(MovieDO::getId, movieIds)
                .ne(MovieDO::getStatus, "deleted");
        // Rows whose status is "deleted" are dropped, as are ids with no row at all.
        List<MovieDO> movieDOs = list(wrapper);
        // 按 ID 顺序排序结果
        Map<Long, MovieDO> movieMap = movieDOs.stream()
                .collect(Collectors.toMap(MovieDO::getId, m -> m));
        // Output follows the caller's id order, not the database order: ids [5, 2, 9] with rows
        // found for 2 and 5 give [map(5), map(2)]. An id repeated in the input appears twice in
        // the output, while toMap on the database side is safe because primary keys are unique.
        return movieIds.stream()
                .filter(movieMap::containsKey)
                .map(id -> toMap(movieMap.get(id)))
                .collect(Collectors.toList());
    }

    // ==================== 分页查询 ====================

    public Map<String, Object> queryByPage(Long userId, String keyword, String status, String category,
                                            String scrapeType, String sortBy, String sortOrder,
                                            int pageNo, int pageSize) {
        // MyBatis-Plus pages are 1-based, so pageNo 1 is the first page.
        Page<MovieDO> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<MovieDO> wrapper = new LambdaQueryWrapper<MovieDO>()
                .eq(MovieDO::getUserId, userId);

        if (keyword != null && !keyword.isBlank()) {
            // The OR is wrapped in and(...) so it becomes (title LIKE … OR subtitle LIKE …) AND
            // userId = …; without the grouping a subtitle match could return another user's
            // movies.
            wrapper.and(w -> w.like(MovieDO::getTitle, keyword).or().like(MovieDO::getSubtitle, keyword));
        }
        if (status != null && !status.isBlank()) {
            wrapper.eq(MovieDO::getStatus, status);
        }
        if (category != null && !category.isBlank()) {
            wrapper.eq(MovieDO::getCategory, category);
        }
        if (scrapeType != null && !scrapeType.isBlank()) {
            wrapper.eq(MovieDO::getScrapeType, scrapeType);
        }

        // 排序
        if ("rating".equals(sortBy)) {
            // Any sortOrder other than exactly "asc", including null, sorts descending.
            wrapper.orderBy(true, "asc".equals(sortOrder), MovieDO::getRating);
        } else if ("title".equals(sortBy)) {
            wrapper.orderBy(true, "asc".equals(sortOrder), MovieDO::getTitle);
        } else {
            // An unknown or null sortBy falls back to newest created first.
            wrapper.orderByDesc(MovieDO::getCreateTime);
        }

        Page<MovieDO> result = page(page, wrapper);

        List<Map<String, Object>> list = new ArrayList<>();
        for (MovieDO movieDO : result.getRecords()) {
            list.add(toMap(movieDO));
        }

        Map<String, Object> resultMap = new LinkedHashMap<>();
        // The result map always has exactly two keys, "total" and "list", in that order.
        resultMap.put("total", result.getTotal());
        resultMap.put("list", list);
        return resultMap;
    }

    // ==================== 分类 / 统计 ====================

    public List<String> findCategories(Long userId) {
        // Only the category column is selected, and NULL or empty categories are excluded in SQL.
        LambdaQueryWrapper<MovieDO> wrapper = new LambdaQueryWrapper<MovieDO>()
                .select(MovieDO::getCategory)
                .eq(MovieDO::getUserId, userId)
                .isNotNull(MovieDO::getCategory)
                .ne(MovieDO::getCategory, "");
        // distinct() keeps the first occurrence of each category in the order the database
        // returned the rows; no ORDER BY is applied.
        return list(wrapper).stream()
                .map(MovieDO::getCategory)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    public Map<String, Object> getStatistics(Long userId) {
        // Three separate count queries run; total includes rows of every status, including
        // "deleted".
        long total = count(new LambdaQueryWrapper<MovieDO>().eq(MovieDO::getUserId, userId));
        long active = count(new LambdaQueryWrapper<MovieDO>()
                .eq(MovieDO::getUserId, userId)
                .eq(MovieDO::getStatus, "active"));
        // Under SQL comparison rules a NULL scrapeType does not satisfy <> 'none', so such rows
        // are not counted as scraped.
        long scraped = count(new LambdaQueryWrapper<MovieDO>()
                .eq(MovieDO::getUserId, userId)
                .ne(MovieDO::getScrapeType, "none"));
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("total", total);
        stats.put("active", active);
        stats.put("scraped", scraped);
        return stats;
    }

    // ==================== 更新 / 删除 ====================

    public int update(Movie movie) {
        // toMovieDO copies no createTime, so this update never sets the creation time; the boolean
        // result is reported as 1 or 0.
        MovieDO movieDO = toMovieDO(movie);
        return updateById(movieDO) ? 1 : 0;
    }

    public int updateStatus(Long id, Long userId, String status) {
        // Only the status and updateTime columns are set, and only when both id and userId match;
        // a mismatched owner leaves the row untouched and returns 0.
        LambdaUpdateWrapper<MovieDO> wrapper = new LambdaUpdateWrapper<MovieDO>()
                .eq(MovieDO::getId, id)
                .eq(MovieDO::getUserId, userId)
                .set(MovieDO::getStatus, status)
                .set(MovieDO::getUpdateTime, LocalDateTime.now());
        return update(wrapper) ? 1 : 0;
    }

    public int deleteById(Long id, Long userId) {
        LambdaQueryWrapper<MovieDO> wrapper = new LambdaQueryWrapper<MovieDO>()
                .eq(MovieDO::getId, id)
                .eq(MovieDO::getUserId, userId);
        // Returns 1 whenever remove reports success, and 0 when no row matched the id and userId
        // pair.
        return remove(wrapper) ? 1 : 0;
    }

    public int batchDelete(List<Long> ids, Long userId) {
        LambdaQueryWrapper<MovieDO> wrapper = new LambdaQueryWrapper<MovieDO>()
                .in(MovieDO::getId, ids)
                .eq(MovieDO::getUserId, userId);
        // On success this reports the number of ids requested, not the number of rows actually
        // removed, so ids belonging to another user still count.
        return remove(wrapper) ? ids.size() : 0;
    }

    // ==================== 随机 ====================

    public List<Map<String, Object>> findRandomMovies(Long userId, int limit) {
        LambdaQueryWrapper<MovieDO> wrapper = new LambdaQueryWrapper<MovieDO>()
                .eq(MovieDO::getUserId, userId)
                .ne(MovieDO::getStatus, "deleted")
                .last("ORDER BY RAND() LIMIT " + limit);
        List<MovieDO> movieDOs = list(wrapper);
        return movieDOs.stream().map(this::toMap).toList();
    }

    // ==================== 自定义查询 ====================

    public List<Map<String, Object>> findUsersWithTmdbKey() {
        return baseMapper.findUsersWithTmdbKey();
    }

    public List<Movie> findMoviesNeedingScrape(Long userId) {
        List<MovieDO> movieDOs = baseMapper.findMoviesNeedingScrape(userId, 7);
        return movieDOs.stream().map(this::toMovie).toList();
    }

    /**
     * The single-field updaters below pass straight through to MovieMapper, keyed by movie id only
     * with no userId condition, and return whatever int the mapper reports.
     */
    public int updateRating(Long id, Integer rating) {
        return baseMapper.updateRating(id, rating);
    }

    public int updatePosterUrl(Long id, String posterUrl) {
        return baseMapper.updatePosterUrl(id, posterUrl);
    }

    public int updateBackdropUrl(Long id, String backdropUrl) {
        return baseMapper.updateBackdropUrl(id, backdropUrl);
    }

    public int updateTags(Long id, String tags) {
        return baseMapper.updateTags(id, tags);
    }

    public int updateScrapeType(Long id, String scrapeType) {
        return baseMapper.updateScrapeType(id, scrapeType);
    }

    public int updateScrapeStatus(Long id, String scrapeStatus, String scrapeError) {
        return baseMapper.updateScrapeStatus(id, scrapeStatus, scrapeError);
    }

    public int updateDescription(Long id, String description) {
        return baseMapper.updateDescription(id, description);
    }

    public int updateCasts(Long id, String casts) {
        return baseMapper.updateCasts(id, casts);
    }

    public int updateDirectors(Long id, String directors) {
        return baseMapper.updateDirectors(id, directors);
    }

    // ==================== 内部转换 ====================

    private MovieDO toMovieDO(Movie movie) {
        // Every field except createTime is copied, so an insert leaves creation time to the
        // database or to a fill handler.
        MovieDO movieDO = new MovieDO();
        movieDO.setId(movie.getId());
        movieDO.setUserId(movie.getUserId());
        movieDO.setTitle(movie.getTitle());
        movieDO.setSubtitle(movie.getSubtitle());
        movieDO.setResourceLibrary(movie.getResourceLibrary());
        movieDO.setMaintainer(movie.getMaintainer());
        movieDO.setStatus(movie.getStatus());
        movieDO.setCategory(movie.getCategory());
        movieDO.setScrapeType(movie.getScrapeType());
        movieDO.setScrapeStatus(movie.getScrapeStatus());
        movieDO.setScrapeError(movie.getScrapeError());
        movieDO.setRating(movie.getRating());
        movieDO.setPosterUrl(movie.getPosterUrl());
        movieDO.setBackdropUrl(movie.getBackdropUrl());
        movieDO.setTags(movie.getTags());
        movieDO.setCasts(movie.getCasts());
        movieDO.setDirectors(movie.getDirectors());
        movieDO.setUpdateTime(movie.getUpdateTime());
        return movieDO;
    }

    /**
     * Mirrors toMovieDO field for field, so createTime is not carried into the domain object
     * either.
     */
    private Movie toMovie(MovieDO movieDO) {
        Movie movie = new Movie();
        movie.setId(movieDO.getId());
        movie.setUserId(movieDO.getUserId());
        movie.setTitle(movieDO.getTitle());
        movie.setSubtitle(movieDO.getSubtitle());
        movie.setResourceLibrary(movieDO.getResourceLibrary());
        movie.setMaintainer(movieDO.getMaintainer());
        movie.setStatus(movieDO.getStatus());
        movie.setCategory(movieDO.getCategory());
        movie.setScrapeType(movieDO.getScrapeType());
        movie.setScrapeStatus(movieDO.getScrapeStatus());
        movie.setScrapeError(movieDO.getScrapeError());
        movie.setRating(movieDO.getRating());
        movie.setPosterUrl(movieDO.getPosterUrl());
        movie.setBackdropUrl(movieDO.getBackdropUrl());
        movie.setTags(movieDO.getTags());
        movie.setCasts(movieDO.getCasts());
        movie.setDirectors(movieDO.getDirectors());
        movie.setUpdateTime(movieDO.getUpdateTime());
        return movie;
    }

    private Map<String, Object> toMap(MovieDO movieDO) {
        // Subtitle and resourceLibrary are not exposed in the map, and both timestamps become
        // ISO-8601 text through toString, or null when unset.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", movieDO.getId());
        map.put("userId", movieDO.getUserId());
        map.put("title", movieDO.getTitle());
        map.put("maintainer", movieDO.getMaintainer());
        map.put("status", movieDO.getStatus());
        map.put("category", movieDO.getCategory());
        map.put("scrapeType", movieDO.getScrapeType());
        map.put("scrapeStatus", movieDO.getScrapeStatus());
        map.put("scrapeError", movieDO.getScrapeError());
        map.put("rating", movieDO.getRating());
        map.put("posterUrl", movieDO.getPosterUrl());
        map.put("backdropUrl", movieDO.getBackdropUrl());
        map.put("tags", movieDO.getTags());
        map.put("casts", movieDO.getCasts());
        map.put("directors", movieDO.getDirectors());
        map.put("updateTime", movieDO.getUpdateTime() != null ? movieDO.getUpdateTime().toString() : null);
        map.put("createTime", movieDO.getCreateTime() != null ? movieDO.getCreateTime().toString() : null);
        return map;
    }
}
