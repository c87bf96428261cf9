/*
 * Stores navigation icons per user, converting between IconDO rows and Icon entities and returning
 * list results as ordered string-keyed maps. Writes and lookups that take a userId add it to the
 * WHERE clause alongside the id, so a row is only read, changed or removed by its owner, while
 * updateLogoUrl and findAllLogoUrls match without regard to owner. Partial updates skip null
 * arguments, and insert fills in defaults for link type and timestamps. Every method builds its
 * own MyBatis-Plus wrapper and shares no state.
 */
package com.prinemex.common.dal.repository;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.prinemex.common.dal.dataobject.IconDO;
import com.prinemex.common.dal.mapper.IconMapper;
import com.prinemex.common.entity.Icon;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 导航图标表 Repository。
 */
@Repository
public class IconRepository extends ServiceImpl<IconMapper, IconDO> {

    // ==================== 增 ====================

    public Long insert(Icon icon) {
        // The id returned is the key MyBatis-Plus writes into iconDO during save.
        IconDO iconDO = toIconDO(icon);
        save(iconDO);
        return iconDO.getId();
    }

    // ==================== 查 ====================

    public Icon findById(Long id) {
        IconDO iconDO = getById(id);
        return iconDO != null ? toIcon(iconDO) : null;
    }

    public List<Map<String, Object>> queryByUserId(Long userId) {
        // Lists all of the user's icons without paging: lower sortOrder first, and icons with
        // equal sortOrder newest first.
        LambdaQueryWrapper<IconDO> wrapper = new LambdaQueryWrapper<IconDO>()
                .eq(IconDO::getUserId, userId)
                .orderByAsc(IconDO::getSortOrder)
                .orderByDesc(IconDO::getCreateTime);
        List<IconDO> result = list(wrapper);
        List<Map<String, Object>> list = new ArrayList<>();
        for (IconDO i : result) {
            list.add(toMap(i));
        }
        return list;
    }

    public Icon findByIdAndUserId(Long id, Long userId) {
        // Returns null both when the id does not exist and when it belongs to another user, so
        // callers cannot tell the two apart.
        LambdaQueryWrapper<IconDO> wrapper = new LambdaQueryWrapper<IconDO>()
                .eq(IconDO::getId, id)
                .eq(IconDO::getUserId, userId);
        IconDO iconDO = getOne(wrapper);
        return iconDO != null ? toIcon(iconDO) : null;
    }

    // ==================== 改 ====================

    public boolean update(Long id, Long userId, String name, String url, String internalUrl,
                          String linkType, String description, Integer sortOrder) {
        // Each set is applied only when its argument is non-null, so null means leave unchanged;
        // updateTime is always set, so a call with every field null still matches the row and
        // returns true when id and userId fit.
        LambdaUpdateWrapper<IconDO> wrapper = new LambdaUpdateWrapper<IconDO>()
                .eq(IconDO::getId, id)
                .eq(IconDO::getUserId, userId)
                .set(name != null,        IconDO::getName,        name)
                .set(url != null,         IconDO::getUrl,         url)
                .set(internalUrl != null, IconDO::getInternalUrl, internalUrl)
                .set(linkType != null,    IconDO::getLinkType,    linkType)
                .set(description != null, IconDO::getDescription, description)
                .set(sortOrder != null,   IconDO::getSortOrder,   sortOrder)
                .set(IconDO::getUpdateTime, LocalDateTime.now());
        return update(wrapper);
    }

    public boolean updateLogoUrl(Long id, String logoUrl) {
        // Matches on id only, with no user condition; a null logoUrl clears the column.
        LambdaUpdateWrapper<IconDO> wrapper = new LambdaUpdateWrapper<IconDO>()
                .eq(IconDO::getId, id)
                .set(IconDO::getLogoUrl, logoUrl)
                .set(IconDO::getUpdateTime, LocalDateTime.now());
        return update(wrapper);
    }

    // ==================== 删 ====================

    public boolean delete(Long id, Long userId) {
        LambdaQueryWrapper<IconDO> wrapper = new LambdaQueryWrapper<IconDO>()
                .eq(IconDO::getId, id)
                .eq(IconDO::getUserId, userId);
        return remove(wrapper);
    }

    // ==================== 扩展 ====================

    public List<String> findAllLogoUrls() {
        // Selects just the logoUrl column across every user's icons; the SQL already drops NULL
        // and empty strings.
        LambdaQueryWrapper<IconDO> wrapper = new LambdaQueryWrapper<IconDO>()
                .select(IconDO::getLogoUrl)
                .isNotNull(IconDO::getLogoUrl)
                .ne(IconDO::getLogoUrl, "");
        List<IconDO> list = list(wrapper);
        // The stream repeats the null and empty check and removes duplicates, so two icons sharing
        // one URL yield it once; toList returns an unmodifiable list.
        return list.stream()
                .map(IconDO::getLogoUrl)
                .filter(u -> u != null && !u.isEmpty())
                .distinct()
                .toList();
    }

    // ==================== 内部转换 ====================

    private IconDO toIconDO(Icon icon) {
        IconDO iconDO = new IconDO();
        iconDO.setId(icon.getId());
        iconDO.setUserId(icon.getUserId());
        iconDO.setName(icon.getName());
        iconDO.setUrl(icon.getUrl());
        iconDO.setInternalUrl(icon.getInternalUrl());
        // A missing link type defaults to "external" before insert.
        iconDO.setLinkType(icon.getLinkType() != null ? icon.getLinkType() : "external");
        iconDO.setDescription(icon.getDescription());
        iconDO.setSortOrder(icon.getSortOrder());
        iconDO.setStatus(icon.getStatus());
        iconDO.setLogoUrl(icon.getLogoUrl());
        // One now value is shared so that missing createTime and updateTime get the same instant.
        LocalDateTime now = LocalDateTime.now();
        iconDO.setCreateTime(icon.getCreateTime() != null ? icon.getCreateTime() : now);
        iconDO.setUpdateTime(icon.getUpdateTime() != null ? icon.getUpdateTime() : now);
        return iconDO;
    }

    private Icon toIcon(IconDO iconDO) {
        Icon icon = new Icon();
        icon.setId(iconDO.getId());
        icon.setUserId(iconDO.getUserId());
        icon.setName(iconDO.getName());
        icon.setUrl(iconDO.getUrl());
        icon.setInternalUrl(iconDO.getInternalUrl());
        icon.setLinkType(iconDO.getLinkType());
        icon.setDescription(iconDO.getDescription());
        icon.setSortOrder(iconDO.getSortOrder());
        icon.setStatus(iconDO.getStatus());
        icon.setLogoUrl(iconDO.getLogoUrl());
        icon.setCreateTime(iconDO.getCreateTime());
        icon.setUpdateTime(iconDO.getUpdateTime());
        return icon;
    }

    /**
     * Timestamps are rendered with LocalDateTime.toString; userId is left out of the map.
     */
    private Map<String, Object> toMap(IconDO i) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", i.getId());
        m.put("name", i.getName());
        m.put("url", i.getUrl());
        m.put("internalUrl", i.getInternalUrl());
        m.put("linkType", i.getLinkType());
        m.put("description", i.getDescription());
        m.put("sortOrder", i.getSortOrder());
        m.put("status", i.getStatus());
        m.put("logoUrl", i.getLogoUrl());
        m.put("createTime", i.getCreateTime() != null ? i.getCreateTime().toString() : null);
        m.put("updateTime", i.getUpdateTime() != null ? i.getUpdateTime().toString() : null);
        return m;
    }
}
