/*
 * Stores and reads movie records for one user through MyBatis-Plus, using the save, getById, page,
 * list, count, update and remove methods inherited from ServiceImpl over DriveMovieMapper. Most
 * list and count queries filter on userId and on status "active", so rows that logicalDelete marks
 * "deleted" drop out of them. Paged reads turn each DriveMovieDO into an ordered string-keyed map
 * through toMap, while insert and findById convert between the DO and the DriveMovie entity. The
 * wrapper-based updates also set updateTime to the current time, and casts, directors and
 * duplicate lookups go through custom mapper methods.
 */
package com.prinemex.common.dal.repository;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.prinemex.common.dal.dataobject.DriveMovieDO;
import com.prinemex.common.dal.mapper.DriveMovieMapper;
import com.prinemex.common.entity.DriveMovie;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.springframework.stereotype.Repository;

/**
 * 影视数据仓储类
 */
@Repository
public class DriveMovieRepository extends ServiceImpl<DriveMovieMapper, DriveMovieDO> {

    /**
     * 插入影视记录
     *
     * @param movie 影视实体
     * @return 影视ID
     */
    public Long insert(DriveMovie movie) {
        // The entity is copied field by field into a new DO, including its id; createTime is not
        // among the copied fields.
        DriveMovieDO movieDO = toDriveMovieDO(movie);
        save(movieDO);
        // The id is read back from the DO after save, which is where MyBatis-Plus writes the
        // generated key, so the caller gets the new row's id.
        return movieDO.getId();
    }

    /**
     * 根据ID查询影视
     *
     * @param id 影视ID
     * @return 影视实体
     */
    public DriveMovie findById(Long id) {
        DriveMovieDO movieDO = getById(id);
        // getById returns null when no row has this id, and the null is passed through instead of
        // being converted. Status is not checked, so a row marked "deleted" is still found.
        return movieDO != null ? toDriveMovie(movieDO) : null;
    }

    /**
     * 根据ID查询影视DO
     *
     * @param id 影视ID
     * @return 影视DO
     */
    public DriveMovieDO findByIdAsDO(Long id) {
        // Returns the persistence object unconverted, for callers that need DO-only fields or want
        // to skip the entity mapping.
        return getById(id);
    }

    /**
     * 按影视库文件夹查询影视列表（分页）
     *
     * @param driveId    影视库ID
     * @param folderId   影视库文件夹ID
     * @param userId     用户ID
     * @param pageNo     页码（从1开始）
     * @param pageSize   每页数量
     * @return 影视列表
     */
    public List<Map<String, Object>> queryByDriveAndFolder(Long driveId, Long folderId, Long userId, int pageNo, int pageSize) {
        // pageNo is 1-based: pageNo 2 with pageSize 20 selects matching rows 21 to 40 in the order
        // set below.
        Page<DriveMovieDO> page = new Page<>(pageNo, pageSize);

        // All conditions are ANDed, so a row must match drive, folder, owner and active status;
        // newest createTime comes first.
        LambdaQueryWrapper<DriveMovieDO> wrapper = new LambdaQueryWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getDriveId, driveId)
            .eq(DriveMovieDO::getFolderId, folderId)
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active")
            .orderByDesc(DriveMovieDO::getCreateTime);

        // page runs the select with the page window; only the records are used here, and the total
        // it computes is discarded.
        Page<DriveMovieDO> result = page(page, wrapper);

        List<Map<String, Object>> list = new ArrayList<>();
        for (DriveMovieDO movieDO : result.getRecords()) {
            list.add(toMap(movieDO));
        }

        return list;
    }

    /**
     * 按影视库文件夹统计数量
     *
     * @param driveId  影视库ID
     * @param folderId 影视库文件夹ID
     * @param userId   用户ID
     * @return 数量
     */
    public int countByDriveAndFolder(Long driveId, Long folderId, Long userId) {
        // count returns a long, which is cast to int; the filters are the same as
        // queryByDriveAndFolder, so this gives the total across that method's pages.
        return (int) count(new LambdaQueryWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getDriveId, driveId)
            .eq(DriveMovieDO::getFolderId, folderId)
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active"));
    }

    /**
     * 按影视库统计影视文件数量
     *
     * @param driveId 影视库ID
     * @param userId  用户ID
     * @return 数量
     */
    public int countByDrive(Long driveId, Long userId) {
        // There is no folder condition, so active rows in every folder of the drive are counted,
        // including rows with no folder.
        return (int) count(new LambdaQueryWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getDriveId, driveId)
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active"));
    }

    /**
     * 按用户查询所属的文件夹ID列表（分页）
     *
     * @param userId    用户ID
     * @param pageNo    页码
     * @param pageSize  每页数量
     * @return 影视库文件夹ID列表
     */
    public List<Long> queryFolderIdsByUser(Long userId, int pageNo, int pageSize) {
        // Selecting only folderId with GROUP BY yields one row per distinct folder, and each
        // returned DO has only folderId filled. Ascending folderId order keeps pages stable
        // between calls. Paging is appended as raw SQL, e.g. pageNo 3 and pageSize 10 give "LIMIT
        // 10 OFFSET 20"; pageNo must be at least 1 or the offset turns negative.
        LambdaQueryWrapper<DriveMovieDO> wrapper = new LambdaQueryWrapper<DriveMovieDO>()
            .select(DriveMovieDO::getFolderId)
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active")
            .groupBy(DriveMovieDO::getFolderId)
            .orderByAsc(DriveMovieDO::getFolderId)
            .last("LIMIT " + pageSize + " OFFSET " + (pageNo - 1) * pageSize);

        // list is used instead of page, so no separate count query runs.
        List<DriveMovieDO> list = list(wrapper);

        List<Long> folderIds = new ArrayList<>();
        for (DriveMovieDO movieDO : list) {
            // Rows without a folder form their own group with a null folderId; it is skipped, so a
            // page can hold one id fewer than pageSize.
            if (movieDO.getFolderId() != null) {
                folderIds.add(movieDO.getFolderId());
            }
        }

        return folderIds;
    }

    /**
     * 按用户统计影视文件夹数量
     *
     * @param userId  用户ID
     * @return 文件夹数量
     */
    public int countFoldersByUser(Long userId) {
        // Uses the same grouping as queryFolderIdsByUser, but without paging, so it loads one row
        // per folder.
        LambdaQueryWrapper<DriveMovieDO> wrapper = new LambdaQueryWrapper<DriveMovieDO>()
            .select(DriveMovieDO::getFolderId)
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active")
            .groupBy(DriveMovieDO::getFolderId);

        // GROUP BY yields one row per folder, so the folders are the rows, not a COUNT over them.
        return list(wrapper).size();
    }

    /**
     * 按影视库文件夹查询影视文件列表
     *
     * @param userId  用户ID
     * @param folderId 影视库文件夹ID
     * @param limit   限制数量
     * @return 影视列表
     */
    public List<Map<String, Object>> queryByFolder(Long userId, Long folderId, int limit) {
        // Always the first page, so at most limit rows, newest first.
        Page<DriveMovieDO> page = new Page<>(1, limit);

        // Active rows of this user in the given folder; unlike queryByDriveAndFolder, the drive is
        // not constrained.
        LambdaQueryWrapper<DriveMovieDO> wrapper = new LambdaQueryWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active")
            .eq(DriveMovieDO::getFolderId, folderId)
            .orderByDesc(DriveMovieDO::getCreateTime);

        // Only the records are kept; the total computed by page is not returned.
        Page<DriveMovieDO> result = page(page, wrapper);

        List<Map<String, Object>> list = new ArrayList<>();
        for (DriveMovieDO movieDO : result.getRecords()) {
            list.add(toMap(movieDO));
        }

        return list;
    }

    /**
     * 按用户分页查询所有影视文件
     *
     * @param userId   用户ID
     * @param pageNo   页码
     * @param pageSize 每页数量
     * @return 影视列表
     */
    public List<Map<String, Object>> queryByUser(Long userId, int pageNo, int pageSize) {
        // Same 1-based paging as queryByDriveAndFolder, across all of the user's active rows.
        Page<DriveMovieDO> page = new Page<>(pageNo, pageSize);

        LambdaQueryWrapper<DriveMovieDO> wrapper = new LambdaQueryWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active")
            .orderByDesc(DriveMovieDO::getCreateTime);

        // Records are converted with toMap below; the paging totals are dropped.
        Page<DriveMovieDO> result = page(page, wrapper);

        List<Map<String, Object>> list = new ArrayList<>();
        for (DriveMovieDO movieDO : result.getRecords()) {
            list.add(toMap(movieDO));
        }

        return list;
    }

    /**
     * 按用户统计影视文件数量
     *
     * @param userId 用户ID
     * @return 数量
     */
    public int countByUser(Long userId) {
        // Matches the filter of queryByUser, giving the total for its pages.
        return (int) count(new LambdaQueryWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active"));
    }

    /**
     * 按影视库ID按评分排序分页查询影视
     *
     * @param driveId   影视库ID
     * @param userId    用户ID
     * @param pageNo    页码（从1开始）
     * @param pageSize  每页数量
     * @return 影视列表
     */
    public List<Map<String, Object>> queryByRating(Long driveId, Long userId, int pageNo, int pageSize) {
        // The first page holds the highest ratings within one drive of this user.
        Page<DriveMovieDO> page = new Page<>(pageNo, pageSize);

        LambdaQueryWrapper<DriveMovieDO> wrapper = new LambdaQueryWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getDriveId, driveId)
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active")
            .orderByDesc(DriveMovieDO::getRating);

        // Records map through toMap; totals are not returned.
        Page<DriveMovieDO> result = page(page, wrapper);

        List<Map<String, Object>> list = new ArrayList<>();
        for (DriveMovieDO movieDO : result.getRecords()) {
            list.add(toMap(movieDO));
        }

        return list;
    }

    /**
     * 查询所有影视（分页、筛选、排序）
     *
     * @param userId    用户ID
     * @param keyword   搜索关键词（标题）
     * @param sortBy    排序字段（rating, title, createTime, updateTime）
     * @param sortOrder 排序方向（asc, desc）
     * @param pageNo    页码
     * @param pageSize  每页数量
     * @return 影视列表和分页信息
     */
    public Map<String, Object> queryAllMoviesByUser(Long userId, String keyword, String sortBy,
                                                     String sortOrder, int pageNo, int pageSize) {
        // Returns the records together with the paging numbers, unlike the list-only queries
        // above.
        Page<DriveMovieDO> page = new Page<>(pageNo, pageSize);

        LambdaQueryWrapper<DriveMovieDO> wrapper = new LambdaQueryWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active");

        // 关键词搜索
        if (keyword != null && !keyword.isBlank()) {
            // like wraps the keyword in wildcards on both sides, so "war" matches any title
            // containing it; null or blank keywords add no condition.
            wrapper.like(DriveMovieDO::getTitle, keyword);
        }

        // 排序
        if ("rating".equals(sortBy)) {
            // Only "asc", in any letter case, gives ascending order; any other sortOrder, null
            // included, sorts descending. sortBy must match exactly, so "Rating" falls through to
            // the default.
            wrapper.orderBy(true, "asc".equalsIgnoreCase(sortOrder), DriveMovieDO::getRating);
        } else if ("title".equals(sortBy)) {
            wrapper.orderBy(true, "asc".equalsIgnoreCase(sortOrder), DriveMovieDO::getTitle);
        } else if ("updateTime".equals(sortBy)) {
            wrapper.orderBy(true, "asc".equalsIgnoreCase(sortOrder), DriveMovieDO::getUpdateTime);
        } else {
            // Any other sortBy, including "createTime" and null, sorts newest first and ignores
            // sortOrder.
            wrapper.orderByDesc(DriveMovieDO::getCreateTime);
        }

        // page also counts the matching rows, which fills the total and pages values used below.
        Page<DriveMovieDO> result = page(page, wrapper);

        List<Map<String, Object>> list = new ArrayList<>();
        for (DriveMovieDO movieDO : result.getRecords()) {
            list.add(toMap(movieDO));
        }

        // pages is the total divided by the page size, rounded up, e.g. total 45 with size 20
        // gives 3; pageNo and pageSize echo the request as the Page holds it.
        Map<String, Object> pageInfo = new HashMap<>();
        pageInfo.put("total", result.getTotal());
        pageInfo.put("pages", result.getPages());
        pageInfo.put("pageNo", result.getCurrent());
        pageInfo.put("pageSize", result.getSize());
        pageInfo.put("list", list);

        return pageInfo;
    }

    /**
     * 从随机偏移处取一段连续的影视
     *
     * @param userId   用户ID
     * @param limit    数量
     * @return 影视列表
     */
    public List<DriveMovieDO> queryRandomMovies(Long userId, int limit) {
        // 统计总数
        LambdaQueryWrapper<DriveMovieDO> countWrapper = new LambdaQueryWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active");
        // The total is counted first, because the random offset has to stay below it.
        long total = count(countWrapper);

        if (total == 0) {
            // No matching rows means there is no window to pick, so an immutable empty list is
            // returned.
            return Collections.emptyList();
        }

        // 随机偏移
        int offset = 0;
        if (total > limit) {
            // The offset is drawn from 0 up to total - limit, so a window of limit rows starting
            // there stays inside the matching rows and the last window can be chosen too. For
            // example, total 10 and limit 3 give an offset of 0 to 7, which returns rows offset to
            // offset + 2. When total is no more than limit, the offset stays 0 and every matching
            // row comes back.
            offset = new Random().nextInt((int) (total - limit + 1));
        }

        // The wrapper has no ORDER BY, so the window follows whatever order the database returns.
        // The appended clause has the form "LIMIT offset, count", e.g. offset 4 and limit 3 give
        // "LIMIT 4, 3", the fifth to seventh rows.
        LambdaQueryWrapper<DriveMovieDO> wrapper = new LambdaQueryWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active")
            .last(String.format("LIMIT %d, %d", offset, limit));

        // The raw DOs are returned, not maps, unlike the other list queries.
        return list(wrapper);
    }

    /**
     * 查询所有影视（排除指定ID）
     *
     * @param userId    用户ID
     * @param excludeIds 排除的影视ID列表
     * @param keyword   搜索关键词
     * @param sortBy    排序字段
     * @param sortOrder 排序方向
     * @param pageNo    页码
     * @param pageSize  每页数量
     * @return 影视列表和分页信息
     */
    public Map<String, Object> queryAllMoviesExcludeIds(Long userId, List<Long> excludeIds,
                                                        String keyword, String sortBy,
                                                        String sortOrder, int pageNo, int pageSize) {
        // Same paging, keyword and sort rules as queryAllMoviesByUser, plus an exclusion list.
        Page<DriveMovieDO> page = new Page<>(pageNo, pageSize);

        LambdaQueryWrapper<DriveMovieDO> wrapper = new LambdaQueryWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getUserId, userId)
            .eq(DriveMovieDO::getStatus, "active");

        // 排除指定ID
        if (excludeIds != null && !excludeIds.isEmpty()) {
            // A null or empty list adds no condition; otherwise rows whose id is in the list are
            // left out, and the total excludes them too.
            wrapper.notIn(DriveMovieDO::getId, excludeIds);
        }

        // 关键词搜索
        if (keyword != null && !keyword.isBlank()) {
            // Wildcards on both sides of the keyword, as in queryAllMoviesByUser.
            wrapper.like(DriveMovieDO::getTitle, keyword);
        }

        // 排序
        if ("rating".equals(sortBy)) {
            // "asc" in any case sorts ascending; any other value sorts descending.
            wrapper.orderBy(true, "asc".equalsIgnoreCase(sortOrder), DriveMovieDO::getRating);
        } else if ("title".equals(sortBy)) {
            wrapper.orderBy(true, "asc".equalsIgnoreCase(sortOrder), DriveMovieDO::getTitle);
        } else if ("updateTime".equals(sortBy)) {
            wrapper.orderBy(true, "asc".equalsIgnoreCase(sortOrder), DriveMovieDO::getUpdateTime);
        } else {
            // Unknown or null sortBy sorts newest first, whatever sortOrder says.
            wrapper.orderByDesc(DriveMovieDO::getCreateTime);
        }

        // The count behind total and pages applies the same exclusion and keyword filters.
        Page<DriveMovieDO> result = page(page, wrapper);

        List<Map<String, Object>> list = new ArrayList<>();
        for (DriveMovieDO movieDO : result.getRecords()) {
            list.add(toMap(movieDO));
        }

        // Same keys as queryAllMoviesByUser, so callers can treat both results alike.
        Map<String, Object> pageInfo = new HashMap<>();
        pageInfo.put("total", result.getTotal());
        pageInfo.put("pages", result.getPages());
        pageInfo.put("pageNo", result.getCurrent());
        pageInfo.put("pageSize", result.getSize());
        pageInfo.put("list", list);

        return pageInfo;
    }

    /**
     * 更新影视信息
     */
    public boolean update(Long id, String title, String description, Integer rating,
                         String tags, String posterUrl, String backdropUrl,
                         String resourceLibrary, String maintainer) {
        // Each field is set only when its argument is non-null, so null means "leave unchanged",
        // and this method cannot clear a field to null. updateTime is always set, so the statement
        // still changes the row when every argument is null. Only the id is matched here, not the
        // owner.
        LambdaUpdateWrapper<DriveMovieDO> wrapper = new LambdaUpdateWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getId, id)
            .set(title != null, DriveMovieDO::getTitle, title)
            .set(description != null, DriveMovieDO::getDescription, description)
            .set(rating != null, DriveMovieDO::getRating, rating)
            .set(tags != null, DriveMovieDO::getTags, tags)
            .set(posterUrl != null, DriveMovieDO::getPosterUrl, posterUrl)
            .set(backdropUrl != null, DriveMovieDO::getBackdropUrl, backdropUrl)
            .set(resourceLibrary != null, DriveMovieDO::getResourceLibrary, resourceLibrary)
            .set(maintainer != null, DriveMovieDO::getMaintainer, maintainer)
            .set(DriveMovieDO::getUpdateTime, LocalDateTime.now());

        // true when at least one row was updated, false when no row has this id.
        return update(wrapper);
    }

    /**
     * 更新演员字段
     *
     * @param id     影视ID
     * @param casts  演员数据
     * @return 更新行数
     */
    public int updateCasts(Long id, String casts) {
        // Delegates to a custom mapper statement and returns its affected-row count rather than a
        // boolean.
        return baseMapper.updateCasts(id, casts);
    }

    /**
     * 更新导演字段
     *
     * @param id        影视ID
     * @param directors 导演数据
     * @return 更新行数
     */
    public int updateDirectors(Long id, String directors) {
        // Same pattern as updateCasts, for the directors column.
        return baseMapper.updateDirectors(id, directors);
    }

    /**
     * 更新刮削信息
     */
    public boolean updateScrapeInfo(Long id, String scrapeType, String resourceLibrary,
                                     String maintainer, String posterUrl) {
        // Unlike update, every field here is written unconditionally, so a null argument stores
        // null in that column.
        LambdaUpdateWrapper<DriveMovieDO> wrapper = new LambdaUpdateWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getId, id)
            .set(DriveMovieDO::getScrapeType, scrapeType)
            .set(DriveMovieDO::getResourceLibrary, resourceLibrary)
            .set(DriveMovieDO::getMaintainer, maintainer)
            .set(DriveMovieDO::getPosterUrl, posterUrl)
            .set(DriveMovieDO::getUpdateTime, LocalDateTime.now());

        // true when the id matched a row.
        return update(wrapper);
    }

    /**
     * 移动到影视库文件夹
     *
     * @param movieId      影视ID
     * @param newFolderId  新影视库文件夹ID
     * @param userId       用户ID
     * @return 是否成功
     */
    public boolean moveToFolder(Long movieId, Long newFolderId, Long userId) {
        // The userId condition limits the move to the owner's row; a wrong owner or unknown id
        // updates nothing and returns false. Status is not checked.
        LambdaUpdateWrapper<DriveMovieDO> wrapper = new LambdaUpdateWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getId, movieId)
            .eq(DriveMovieDO::getUserId, userId)
            .set(DriveMovieDO::getFolderId, newFolderId)
            .set(DriveMovieDO::getUpdateTime, LocalDateTime.now());

        return update(wrapper);
    }

    /**
     * 逻辑删除（标记为deleted状态）
     *
     * @param id     影视ID
     * @param userId 用户ID
     * @return 是否成功
     */
    public boolean logicalDelete(Long id, Long userId) {
        // The row stays in the table; the "active" filters above stop listing it, while findById
        // still returns it.
        LambdaUpdateWrapper<DriveMovieDO> wrapper = new LambdaUpdateWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getId, id)
            .eq(DriveMovieDO::getUserId, userId)
            .set(DriveMovieDO::getStatus, "deleted")
            .set(DriveMovieDO::getUpdateTime, LocalDateTime.now());

        return update(wrapper);
    }

    /**
     * 物理删除影视记录
     *
     * @param id     影视ID
     * @param userId 用户ID
     * @return 是否成功
     */
    public boolean delete(Long id, Long userId) {
        // Matches both id and owner, so a row owned by another user is not removed.
        LambdaQueryWrapper<DriveMovieDO> wrapper = new LambdaQueryWrapper<DriveMovieDO>()
            .eq(DriveMovieDO::getId, id)
            .eq(DriveMovieDO::getUserId, userId);

        // true when a row was removed, false when nothing matched.
        return remove(wrapper);
    }

    /**
     * 查找重复影视
     *
     * @param userId 用户ID
     * @return 重复影视列表
     */
    public List<Map<String, Object>> findDuplicateMovies(Long userId) {
        // The query and the map keys come from the mapper method, not from toMap.
        return baseMapper.findDuplicateMovies(userId);
    }

    // ===== DO 转换方法 =====

    private DriveMovieDO toDriveMovieDO(DriveMovie movie) {
        // Fields are copied one by one, so a new column has to be added here and in toDriveMovie;
        // createTime is not copied onto the DO.
        DriveMovieDO movieDO = new DriveMovieDO();
        movieDO.setId(movie.getId());
        movieDO.setDriveId(movie.getDriveId());
        movieDO.setFolderId(movie.getFolderId());
        movieDO.setUserId(movie.getUserId());
        movieDO.setTitle(movie.getTitle());
        movieDO.setSubtitle(movie.getSubtitle());
        movieDO.setOriginalName(movie.getOriginalName());
        movieDO.setMinioObjectName(movie.getMinioObjectName());
        movieDO.setMinioUrl(movie.getMinioUrl());
        movieDO.setMimeType(movie.getMimeType());
        movieDO.setFileSize(movie.getFileSize());
        movieDO.setExtension(movie.getExtension());
        movieDO.setDescription(movie.getDescription());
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
        movieDO.setOpenlistFilePath(movie.getOpenlistFilePath());
        movieDO.setStorageType(movie.getStorageType());
        movieDO.setUpdateTime(movie.getUpdateTime());
        return movieDO;
    }

    private DriveMovie toDriveMovie(DriveMovieDO movieDO) {
        // Copies the same fields as toDriveMovieDO and also createTime.
        DriveMovie movie = new DriveMovie();
        movie.setId(movieDO.getId());
        movie.setDriveId(movieDO.getDriveId());
        movie.setFolderId(movieDO.getFolderId());
        movie.setUserId(movieDO.getUserId());
        movie.setTitle(movieDO.getTitle());
        movie.setSubtitle(movieDO.getSubtitle());
        movie.setOriginalName(movieDO.getOriginalName());
        movie.setMinioObjectName(movieDO.getMinioObjectName());
        movie.setMinioUrl(movieDO.getMinioUrl());
        movie.setMimeType(movieDO.getMimeType());
        movie.setFileSize(movieDO.getFileSize());
        movie.setExtension(movieDO.getExtension());
        movie.setDescription(movieDO.getDescription());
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
        movie.setOpenlistFilePath(movieDO.getOpenlistFilePath());
        movie.setStorageType(movieDO.getStorageType());
        movie.setUpdateTime(movieDO.getUpdateTime());
        movie.setCreateTime(movieDO.getCreateTime());
        return movie;
    }

    private Map<String, Object> toMap(DriveMovieDO movieDO) {
        // LinkedHashMap keeps insertion order, so keys come out in the order written here. userId,
        // subtitle, resourceLibrary and the object-name field are left out of the map.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", movieDO.getId());
        map.put("driveId", movieDO.getDriveId());
        map.put("folderId", movieDO.getFolderId());
        map.put("title", movieDO.getTitle());
        map.put("originalName", movieDO.getOriginalName());
        map.put("mimeType", movieDO.getMimeType());
        map.put("fileSize", movieDO.getFileSize());
        map.put("extension", movieDO.getExtension());
        map.put("description", movieDO.getDescription());
        map.put("maintainer", movieDO.getMaintainer());
        map.put("status", movieDO.getStatus());
        map.put("category", movieDO.getCategory());
        map.put("scrapeType", movieDO.getScrapeType());
        map.put("scrapeStatus", movieDO.getScrapeStatus());
        map.put("scrapeError", movieDO.getScrapeError());
        map.put("rating", movieDO.getRating());
        map.put("tags", movieDO.getTags());
        map.put("casts", movieDO.getCasts());
        map.put("directors", movieDO.getDirectors());
        map.put("posterUrl", movieDO.getPosterUrl());
        map.put("backdropUrl", movieDO.getBackdropUrl());
        map.put("minioUrl", movieDO.getMinioUrl());
        map.put("openlistFilePath", movieDO.getOpenlistFilePath());
        map.put("storageType", movieDO.getStorageType());
        // LocalDateTime.toString gives ISO-8601 text; a null time stays null instead of throwing.
        map.put("createTime", movieDO.getCreateTime() != null ? movieDO.getCreateTime().toString() : null);
        map.put("updateTime", movieDO.getUpdateTime() != null ? movieDO.getUpdateTime().toString() : null);
        return map;
    }
}
