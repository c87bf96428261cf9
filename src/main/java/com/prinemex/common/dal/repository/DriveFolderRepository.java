/*
 * Persists drive folders through MyBatis-Plus. Insert and single lookup convert between the
 * DriveFolder entity and the DriveFolderDO row, while listing turns rows into ordered string-keyed
 * maps. Listing and counting filter by drive id and user id, and some also by parent id, so
 * results hold only rows that match those ids. Updates go through update wrappers that set only
 * the named columns plus a fresh update time. Deleting checks the stored child folder and file
 * counts, which are set on insert and by updateStats, so those counts must be current for a delete
 * to go through.
 */
package com.prinemex.common.dal.repository;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.prinemex.common.dal.dataobject.DriveFolderDO;
import com.prinemex.common.dal.mapper.DriveFolderMapper;
import com.prinemex.common.entity.DriveFolder;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 文件夹仓储 - 基于 MyBatis-Plus
 */
@Repository
public class DriveFolderRepository extends ServiceImpl<DriveFolderMapper, DriveFolderDO> {

    /**
     * Returns the id held by the new data object after save; the passed entity is never touched,
     * so its own id field stays as it was.
     */
    public Long insert(DriveFolder folder) {
        DriveFolderDO folderDO = toDriveFolderDO(folder);
        save(folderDO);
        return folderDO.getId();
    }

    public DriveFolder findById(Long id) {
        DriveFolderDO folderDO = getById(id);
        // A missing row yields null rather than an exception, so callers must check for null.
        return folderDO != null ? toDriveFolder(folderDO) : null;
    }

    public List<Map<String, Object>> queryByDriveAndParent(Long driveId, Long parentId, Long userId) {
        // Ordering by sort order and then by id gives a stable order when several folders share a
        // sort order.
        LambdaQueryWrapper<DriveFolderDO> wrapper = new LambdaQueryWrapper<DriveFolderDO>()
                .eq(DriveFolderDO::getDriveId, driveId)
                .eq(DriveFolderDO::getParentId, parentId)
                .eq(DriveFolderDO::getUserId, userId)
                .orderByAsc(DriveFolderDO::getSortOrder)
                .orderByAsc(DriveFolderDO::getId);
        
        List<DriveFolderDO> folderDOs = list(wrapper);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DriveFolderDO folderDO : folderDOs) {
            result.add(toMap(folderDO));
        }
        return result;
    }

    public int countByDriveAndParent(Long driveId, Long parentId, Long userId) {
        // The library returns the count as a long, and the cast narrows it to int.
        return (int) count(new LambdaQueryWrapper<DriveFolderDO>()
                .eq(DriveFolderDO::getDriveId, driveId)
                .eq(DriveFolderDO::getParentId, parentId)
                .eq(DriveFolderDO::getUserId, userId));
    }

    public int countByDrive(Long driveId, Long userId) {
        return (int) count(new LambdaQueryWrapper<DriveFolderDO>()
                .eq(DriveFolderDO::getDriveId, driveId)
                .eq(DriveFolderDO::getUserId, userId));
    }

    public List<Map<String, Object>> queryAllByDrive(Long driveId, Long userId) {
        // Sorted by depth and then sort order; unlike queryByDriveAndParent there is no id
        // tiebreak, so rows with equal depth and sort order come in database order.
        LambdaQueryWrapper<DriveFolderDO> wrapper = new LambdaQueryWrapper<DriveFolderDO>()
                .eq(DriveFolderDO::getDriveId, driveId)
                .eq(DriveFolderDO::getUserId, userId)
                .orderByAsc(DriveFolderDO::getDepth)
                .orderByAsc(DriveFolderDO::getSortOrder);
        
        List<DriveFolderDO> folderDOs = list(wrapper);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DriveFolderDO folderDO : folderDOs) {
            result.add(toMap(folderDO));
        }
        return result;
    }

    /**
     * All three fields are set unconditionally, so a null argument writes null to its column
     * instead of leaving the stored value unchanged.
     */
    public boolean update(Long id, String name, String description, Long parentId) {
        LambdaUpdateWrapper<DriveFolderDO> wrapper = new LambdaUpdateWrapper<DriveFolderDO>()
                .eq(DriveFolderDO::getId, id)
                .set(DriveFolderDO::getName, name)
                .set(DriveFolderDO::getDescription, description)
                .set(DriveFolderDO::getParentId, parentId)
                .set(DriveFolderDO::getUpdateTime, LocalDateTime.now());
        return update(wrapper);
    }

    /**
     * Overwrites the stored stats with the given values rather than adding to them; delete decides
     * emptiness from the two counts written here.
     */
    public boolean updateStats(Long id, Integer childFolderCount, Integer fileCount, Long totalSize) {
        LambdaUpdateWrapper<DriveFolderDO> wrapper = new LambdaUpdateWrapper<DriveFolderDO>()
                .eq(DriveFolderDO::getId, id)
                .set(DriveFolderDO::getChildFolderCount, childFolderCount)
                .set(DriveFolderDO::getFileCount, fileCount)
                .set(DriveFolderDO::getTotalSize, totalSize)
                .set(DriveFolderDO::getUpdateTime, LocalDateTime.now());
        return update(wrapper);
    }

    public boolean delete(Long id, Long userId) {
        LambdaQueryWrapper<DriveFolderDO> wrapper = new LambdaQueryWrapper<DriveFolderDO>()
                .eq(DriveFolderDO::getId, id)
                .eq(DriveFolderDO::getUserId, userId);
        
        // Passing false makes getOne return the first match instead of throwing when more than one
        // row matches.
        DriveFolderDO folderDO = getOne(wrapper, false);
        if (folderDO == null) {
            return false;
        }
        
        // 检查文件夹是否为空
        if (folderDO.getChildFolderCount() > 0 || folderDO.getFileCount() > 0) {
            throw new IllegalStateException("文件夹不为空，无法删除（子文件夹：" + folderDO.getChildFolderCount() + "，文件：" + folderDO.getFileCount() + "）");
        }
        
        // Removal reuses the id and user filter, so the returned flag reports whether that row was
        // actually deleted.
        return remove(wrapper);
    }

    // --- 私有方法：对象转换 ---

    private DriveFolderDO toDriveFolderDO(DriveFolder folder) {
        // Create time is not copied into the data object, although toDriveFolder does copy it back
        // out.
        DriveFolderDO folderDO = new DriveFolderDO();
        folderDO.setId(folder.getId());
        folderDO.setDriveId(folder.getDriveId());
        folderDO.setUserId(folder.getUserId());
        folderDO.setParentId(folder.getParentId());
        folderDO.setName(folder.getName());
        folderDO.setDescription(folder.getDescription());
        folderDO.setSortOrder(folder.getSortOrder());
        folderDO.setDepth(folder.getDepth());
        folderDO.setChildFolderCount(folder.getChildFolderCount());
        folderDO.setFileCount(folder.getFileCount());
        folderDO.setTotalSize(folder.getTotalSize());
        folderDO.setUpdateTime(folder.getUpdateTime());
        return folderDO;
    }

    private DriveFolder toDriveFolder(DriveFolderDO folderDO) {
        DriveFolder folder = new DriveFolder();
        folder.setId(folderDO.getId());
        folder.setDriveId(folderDO.getDriveId());
        folder.setUserId(folderDO.getUserId());
        folder.setParentId(folderDO.getParentId());
        folder.setName(folderDO.getName());
        folder.setDescription(folderDO.getDescription());
        folder.setSortOrder(folderDO.getSortOrder());
        folder.setDepth(folderDO.getDepth());
        folder.setChildFolderCount(folderDO.getChildFolderCount());
        folder.setFileCount(folderDO.getFileCount());
        folder.setTotalSize(folderDO.getTotalSize());
        folder.setUpdateTime(folderDO.getUpdateTime());
        folder.setCreateTime(folderDO.getCreateTime());
        return folder;
    }

    private Map<String, Object> toMap(DriveFolderDO folderDO) {
        // LinkedHashMap keeps keys in insertion order, so serialized output lists fields in the
        // order written here; user id is left out of the map.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", folderDO.getId());
        map.put("driveId", folderDO.getDriveId());
        map.put("parentId", folderDO.getParentId());
        map.put("name", folderDO.getName());
        map.put("description", folderDO.getDescription());
        map.put("sortOrder", folderDO.getSortOrder());
        map.put("depth", folderDO.getDepth());
        map.put("childFolderCount", folderDO.getChildFolderCount());
        map.put("fileCount", folderDO.getFileCount());
        map.put("totalSize", folderDO.getTotalSize());
        // Both times become their toString form, or stay null when the row has no value, so a
        // missing time never throws here.
        map.put("updateTime", folderDO.getUpdateTime() != null ? folderDO.getUpdateTime().toString() : null);
        map.put("createTime", folderDO.getCreateTime() != null ? folderDO.getCreateTime().toString() : null);
        return map;
    }
}
