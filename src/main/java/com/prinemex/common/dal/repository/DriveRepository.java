/*
 * Maps drive rows between the DriveDO table object and the Drive entity, and exposes them through
 * MyBatis-Plus wrappers built per call. Reads return either a Drive entity (single lookup),
 * DriveDO lists (logo sweeps) or ordered string-keyed maps (per-user listing). Field updates use
 * LambdaUpdateWrapper so that only the named columns are written, and the logo status column moves
 * among "normal", "recycling" and "deleted" through the logo methods. The class keeps no state of
 * its own; each method is one query.
 */
package com.prinemex.common.dal.repository;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.prinemex.common.dal.dataobject.DriveDO;
import com.prinemex.common.dal.mapper.DriveMapper;
import com.prinemex.common.entity.Drive;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 网盘表 Repository（DO <-> Entity 在内部转换）。
 */
@Repository
public class DriveRepository extends ServiceImpl<DriveMapper, DriveDO> {

    // ==================== 增 ====================

    public Long insert(Drive drive) {
        // The id is read back from driveDO after save, because MyBatis-Plus writes the generated
        // key into the saved object; the save result itself is not checked here.
        DriveDO driveDO = toDriveDO(drive);
        save(driveDO);
        return driveDO.getId();
    }

    // ==================== 查 ====================

    public Drive findById(Long id) {
        // getById yields null for an unknown id, and that null is passed through instead of being
        // converted.
        DriveDO driveDO = getById(id);
        return driveDO != null ? toDrive(driveDO) : null;
    }

    public List<Map<String, Object>> queryByUserId(Long userId, int pageNo, int pageSize) {
        // MyBatis-Plus pages are 1-based: pageNo 2 with pageSize 10 returns rows 11 to 20 of this
        // user's drives, newest first.
        Page<DriveDO> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<DriveDO> wrapper = new LambdaQueryWrapper<DriveDO>()
                .eq(DriveDO::getUserId, userId)
                .orderByDesc(DriveDO::getCreateTime);
        // Only the records of the page are kept and its total is dropped, so callers needing a
        // total must call countByUserId separately.
        Page<DriveDO> result = page(page, wrapper);
        List<Map<String, Object>> list = new ArrayList<>();
        for (DriveDO d : result.getRecords()) {
            list.add(toMap(d));
        }
        return list;
    }

    public int countByUserId(Long userId) {
        // count returns a long; the cast to int assumes a single user's drive count fits in an
        // int.
        return (int) count(new LambdaQueryWrapper<DriveDO>()
                .eq(DriveDO::getUserId, userId));
    }

    // ==================== 改 ====================

    public boolean update(Long id, String name, String description, String logoUrl) {
        // Every column is set unconditionally, so passing null for name, description or logoUrl
        // writes NULL rather than leaving the old value.
        LambdaUpdateWrapper<DriveDO> wrapper = new LambdaUpdateWrapper<DriveDO>()
                .eq(DriveDO::getId, id)
                .set(DriveDO::getName, name)
                .set(DriveDO::getDescription, description)
                .set(DriveDO::getLogoUrl, logoUrl)
                .set(DriveDO::getUpdateTime, LocalDateTime.now());
        // MyBatis-Plus reports true when at least one row was changed, so an unknown id gives
        // false.
        return update(wrapper);
    }

    public boolean updateLogoAccessTime(Long id) {
        // The isNotNull condition makes this a no-op returning false for drives without a logo;
        // for those that have one it stamps the access time and resets the status to "normal",
        // which also pulls a "recycling" logo back. updateTime is not touched.
        LambdaUpdateWrapper<DriveDO> wrapper = new LambdaUpdateWrapper<DriveDO>()
                .eq(DriveDO::getId, id)
                .isNotNull(DriveDO::getLogoUrl)
                .set(DriveDO::getLogoLastAccessTime, LocalDateTime.now())
                .set(DriveDO::getLogoStatus, "normal");
        return update(wrapper);
    }

    public List<DriveDO> findDrivesWithLogoNormal() {
        // Returns raw DriveDO rows rather than entities; only rows that still hold a logo URL and
        // whose status is exactly "normal" match.
        LambdaQueryWrapper<DriveDO> wrapper = new LambdaQueryWrapper<DriveDO>()
                .isNotNull(DriveDO::getLogoUrl)
                .eq(DriveDO::getLogoStatus, "normal");
        return list(wrapper);
    }

    public List<DriveDO> findDrivesWithLogoRecycling() {
        LambdaQueryWrapper<DriveDO> wrapper = new LambdaQueryWrapper<DriveDO>()
                .isNotNull(DriveDO::getLogoUrl)
                .eq(DriveDO::getLogoStatus, "recycling");
        return list(wrapper);
    }

    public boolean updateLogoStatusToRecycling(Long id) {
        // Unlike updateLogoAccessTime there is no logo URL condition here, so any existing id is
        // marked "recycling".
        LambdaUpdateWrapper<DriveDO> wrapper = new LambdaUpdateWrapper<DriveDO>()
                .eq(DriveDO::getId, id)
                .set(DriveDO::getLogoStatus, "recycling");
        return update(wrapper);
    }

    public boolean deleteLogo(Long id) {
        // Clears the URL and the access time together and marks the status "deleted", so the drive
        // no longer matches either logo query above.
        LambdaUpdateWrapper<DriveDO> wrapper = new LambdaUpdateWrapper<DriveDO>()
                .eq(DriveDO::getId, id)
                .set(DriveDO::getLogoUrl, null)
                .set(DriveDO::getLogoStatus, "deleted")
                .set(DriveDO::getLogoLastAccessTime, null);
        return update(wrapper);
    }

    public boolean updateStats(Long id, Integer folderCount, Integer fileCount, Long totalSize) {
        // The counts and size are stored as given, replacing the old values rather than adding to
        // them; null arguments write NULL.
        LambdaUpdateWrapper<DriveDO> wrapper = new LambdaUpdateWrapper<DriveDO>()
                .eq(DriveDO::getId, id)
                .set(DriveDO::getFolderCount, folderCount)
                .set(DriveDO::getFileCount, fileCount)
                .set(DriveDO::getTotalSize, totalSize)
                .set(DriveDO::getUpdateTime, LocalDateTime.now());
        return update(wrapper);
    }

    public boolean updateStatus(Long id, String status) {
        LambdaUpdateWrapper<DriveDO> wrapper = new LambdaUpdateWrapper<DriveDO>()
                .eq(DriveDO::getId, id)
                .set(DriveDO::getStatus, status)
                .set(DriveDO::getUpdateTime, LocalDateTime.now());
        return update(wrapper);
    }

    // ==================== 删 ====================

    public boolean delete(Long id, Long userId) {
        // Both id and userId must match, so a drive owned by another user is left alone and the
        // call returns false.
        LambdaQueryWrapper<DriveDO> wrapper = new LambdaQueryWrapper<DriveDO>()
                .eq(DriveDO::getId, id)
                .eq(DriveDO::getUserId, userId);
        return remove(wrapper);
    }

    // ==================== 内部转换 ====================

    private DriveDO toDriveDO(Drive drive) {
        // Copies every field except createTime, so the inserted row gets its creation time from
        // whatever the DO or the database supplies.
        DriveDO driveDO = new DriveDO();
        driveDO.setId(drive.getId());
        driveDO.setUserId(drive.getUserId());
        driveDO.setName(drive.getName());
        driveDO.setDescription(drive.getDescription());
        driveDO.setLogoUrl(drive.getLogoUrl());
        driveDO.setLogoLastAccessTime(drive.getLogoLastAccessTime());
        driveDO.setLogoStatus(drive.getLogoStatus());
        driveDO.setOpenlistStorageId(drive.getOpenlistStorageId());
        driveDO.setOpenlistMountPath(drive.getOpenlistMountPath());
        driveDO.setFolderCount(drive.getFolderCount());
        driveDO.setFileCount(drive.getFileCount());
        driveDO.setTotalSize(drive.getTotalSize());
        driveDO.setStatus(drive.getStatus());
        driveDO.setUpdateTime(drive.getUpdateTime());
        return driveDO;
    }

    private Drive toDrive(DriveDO driveDO) {
        Drive drive = new Drive();
        drive.setId(driveDO.getId());
        drive.setUserId(driveDO.getUserId());
        drive.setName(driveDO.getName());
        drive.setDescription(driveDO.getDescription());
        drive.setLogoUrl(driveDO.getLogoUrl());
        drive.setLogoLastAccessTime(driveDO.getLogoLastAccessTime());
        drive.setLogoStatus(driveDO.getLogoStatus());
        drive.setOpenlistStorageId(driveDO.getOpenlistStorageId());
        drive.setOpenlistMountPath(driveDO.getOpenlistMountPath());
        drive.setFolderCount(driveDO.getFolderCount());
        drive.setFileCount(driveDO.getFileCount());
        drive.setTotalSize(driveDO.getTotalSize());
        drive.setStatus(driveDO.getStatus());
        drive.setUpdateTime(driveDO.getUpdateTime());
        // createTime is carried into the entity here, though toDriveDO does not copy it back.
        drive.setCreateTime(driveDO.getCreateTime());
        return drive;
    }

    private Map<String, Object> toMap(DriveDO d) {
        // LinkedHashMap keeps the keys in insertion order for serialized output; userId is not
        // included in the map.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", d.getId());
        m.put("name", d.getName());
        m.put("description", d.getDescription());
        m.put("logoUrl", d.getLogoUrl());
        // Timestamps become LocalDateTime.toString ISO-8601 text, with null kept as null rather
        // than causing an exception.
        m.put("logoLastAccessTime", d.getLogoLastAccessTime() != null ? d.getLogoLastAccessTime().toString() : null);
        m.put("logoStatus", d.getLogoStatus());
        m.put("openlistStorageId", d.getOpenlistStorageId());
        m.put("openlistMountPath", d.getOpenlistMountPath());
        m.put("folderCount", d.getFolderCount());
        m.put("fileCount", d.getFileCount());
        m.put("totalSize", d.getTotalSize());
        m.put("status", d.getStatus());
        m.put("updateTime", d.getUpdateTime() != null ? d.getUpdateTime().toString() : null);
        m.put("createTime", d.getCreateTime() != null ? d.getCreateTime().toString() : null);
        return m;
    }
}
