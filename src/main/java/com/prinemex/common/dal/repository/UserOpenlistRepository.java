/*
 * Stores each user's OpenList connection settings, encrypting URL, username and password through
 * EncryptUtil on write and decrypting them on read. Reads either build a fully decrypted entity
 * through toEntity, or a masked map through maskUrl and maskString. saveOrUpdateConfig looks up
 * the existing row by userId to choose insert or update, and carries the stored token over. The
 * remaining update methods change token, storage or heartbeat columns in place by userId, and
 * unbind deletes by userId.
 */
package com.prinemex.common.dal.repository;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.prinemex.common.dal.dataobject.UserOpenlistDO;
import com.prinemex.common.dal.mapper.UserOpenlistMapper;
import com.prinemex.common.entity.UserOpenlist;
import com.prinemex.common.util.EncryptUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 用户 OpenList 配置仓储（MyBatis-Plus 版）
 */
@Repository
public class UserOpenlistRepository extends ServiceImpl<UserOpenlistMapper, UserOpenlistDO> {

    /**
     * 根据 userId 查询用户 OpenList 配置（包含解密后的敏感字段）
     */
    public UserOpenlist findByUserId(Long userId) {
        // Rows are matched on userId, not on the primary key. The one-argument getOne throws when
        // more than one row matches, so this relies on a single configuration per user. A miss
        // returns null.
        LambdaQueryWrapper<UserOpenlistDO> wrapper = new LambdaQueryWrapper<UserOpenlistDO>()
                .eq(UserOpenlistDO::getUserId, userId);
        UserOpenlistDO doObj = getOne(wrapper);
        if (doObj != null) {
            return toEntity(doObj);
        }
        return null;
    }

    /**
     * 查询所有活跃用户的 OpenList 配置
     */
    public List<UserOpenlist> findAllActive() {
        // Status must equal the literal "active". Each row goes through toEntity, so every
        // returned entity carries decrypted credentials. No matches give an empty list, not null.
        LambdaQueryWrapper<UserOpenlistDO> wrapper = new LambdaQueryWrapper<UserOpenlistDO>()
                .eq(UserOpenlistDO::getStatus, "active");
        List<UserOpenlistDO> list = list(wrapper);
        ArrayList<UserOpenlist> result = new ArrayList<>();
        for (UserOpenlistDO doObj : list) {
            result.add(toEntity(doObj));
        }
        return result;
    }

    /**
     * 查询用户 OpenList 配置（脱敏）
     */
    public Map<String, Object> findInfoByUserId(Long userId) {
        LambdaQueryWrapper<UserOpenlistDO> wrapper = new LambdaQueryWrapper<UserOpenlistDO>()
                .eq(UserOpenlistDO::getUserId, userId);
        UserOpenlistDO doObj = getOne(wrapper);
        if (doObj == null) {
            return null;
        }

        // URL and username are decrypted only to be masked. The password is not read and gets no
        // key in the map.
        String decryptedUrl = EncryptUtil.decrypt(doObj.getOpenlistUrl());
        String decryptedUsername = EncryptUtil.decrypt(doObj.getOpenlistUsername());

        // Keys keep insertion order. For tokenValid with expiry T in milliseconds, the result is
        // true only while now < T - 3,600,000. A token expiring in 30 minutes already reads false,
        // as does a row with a null token or expiry.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("id", doObj.getId());
        map.put("openlistUrl", maskUrl(decryptedUrl));
        map.put("openlistUsername", maskString(decryptedUsername));
        map.put("storageId", doObj.getStorageId());
        map.put("mountPath", doObj.getMountPath());
        map.put("status", doObj.getStatus());
        // Token 在过期前一小时即视为失效
        map.put("tokenValid", doObj.getToken() != null
                && doObj.getTokenExpireTime() != null
                && System.currentTimeMillis() < doObj.getTokenExpireTime() - 3600000);
        // Times become ISO-8601 text via LocalDateTime.toString, and a null time stays null under
        // its key.
        map.put("createTime", doObj.getCreateTime() != null ? doObj.getCreateTime().toString() : null);
        map.put("updateTime", doObj.getUpdateTime() != null ? doObj.getUpdateTime().toString() : null);
        return map;
    }

    /**
     * 保存或更新用户 OpenList 配置
     */
    public Long saveOrUpdateConfig(UserOpenlist entity) {
        String encryptedUrl = EncryptUtil.encrypt(entity.getOpenlistUrl());
        String encryptedUsername = EncryptUtil.encrypt(entity.getOpenlistUsername());
        String encryptedPassword = EncryptUtil.encrypt(entity.getOpenlistPassword());

        UserOpenlistDO doObj = toDO(entity);
        doObj.setOpenlistUrl(encryptedUrl);
        doObj.setOpenlistUsername(encryptedUsername);
        doObj.setOpenlistPassword(encryptedPassword);

        // Insert or update is decided by userId, not by the entity's id. On update, the stored id,
        // token and expiry replace whatever the caller set, so re-saving settings keeps the
        // current login token.
        UserOpenlist existing = findByUserId(entity.getUserId());
        if (existing != null) {
            doObj.setId(existing.getId());
            doObj.setToken(existing.getToken());
            doObj.setTokenExpireTime(existing.getTokenExpireTime());
            updateById(doObj);
            return doObj.getId();
        } else {
            // A new row keeps the entity's token fields as given. The returned id is whatever save
            // leaves on doObj.
            save(doObj);
            return doObj.getId();
        }
    }

    /**
     * 更新 Token 信息
     */
    public void updateToken(Long userId, String token, Long expireTime) {
        // Targets rows by userId, and nothing is inserted when none exists. A null token or expiry
        // is written as null, which findInfoByUserId then reports as tokenValid false.
        LambdaUpdateWrapper<UserOpenlistDO> wrapper = new LambdaUpdateWrapper<UserOpenlistDO>()
                .eq(UserOpenlistDO::getUserId, userId)
                .set(UserOpenlistDO::getToken, token)
                .set(UserOpenlistDO::getTokenExpireTime, expireTime)
                .set(UserOpenlistDO::getUpdateTime, LocalDateTime.now());
        update(wrapper);
    }

    /**
     * 更新存储配置
     */
    public void updateStorageConfig(Long userId, String storageId, String mountPath) {
        LambdaUpdateWrapper<UserOpenlistDO> wrapper = new LambdaUpdateWrapper<UserOpenlistDO>()
                .eq(UserOpenlistDO::getUserId, userId)
                .set(UserOpenlistDO::getStorageId, storageId)
                .set(UserOpenlistDO::getMountPath, mountPath)
                .set(UserOpenlistDO::getUpdateTime, LocalDateTime.now());
        update(wrapper);
    }

    /**
     * 更新心跳状态
     */
    public void updateHeartbeat(Long userId, String heartbeatStatus, String heartbeatError) {
        // Because set writes the value even when it is null, a null heartbeatError clears any
        // earlier error message.
        LambdaUpdateWrapper<UserOpenlistDO> wrapper = new LambdaUpdateWrapper<UserOpenlistDO>()
                .eq(UserOpenlistDO::getUserId, userId)
                .set(UserOpenlistDO::getLastHeartbeatTime, LocalDateTime.now())
                .set(UserOpenlistDO::getHeartbeatStatus, heartbeatStatus)
                .set(UserOpenlistDO::getHeartbeatError, heartbeatError)
                .set(UserOpenlistDO::getUpdateTime, LocalDateTime.now());
        update(wrapper);
    }

    /**
     * 解除绑定（删除记录）
     */
    public boolean unbind(Long userId) {
        // Returns remove's boolean, which is false when no row had this userId.
        LambdaQueryWrapper<UserOpenlistDO> wrapper = new LambdaQueryWrapper<UserOpenlistDO>()
                .eq(UserOpenlistDO::getUserId, userId);
        return remove(wrapper);
    }

    /**
     * DO → Entity（解密敏感字段）
     */
    private UserOpenlist toEntity(UserOpenlistDO doObj) {
        // Only the three credential fields are decrypted. Token and expiry are copied exactly as
        // stored.
        UserOpenlist entity = new UserOpenlist();
        entity.setId(doObj.getId());
        entity.setUserId(doObj.getUserId());
        entity.setOpenlistUrl(EncryptUtil.decrypt(doObj.getOpenlistUrl()));
        entity.setOpenlistUsername(EncryptUtil.decrypt(doObj.getOpenlistUsername()));
        entity.setOpenlistPassword(EncryptUtil.decrypt(doObj.getOpenlistPassword()));
        entity.setStorageId(doObj.getStorageId());
        entity.setMountPath(doObj.getMountPath());
        entity.setToken(doObj.getToken());
        entity.setTokenExpireTime(doObj.getTokenExpireTime());
        entity.setStatus(doObj.getStatus());
        entity.setLastHeartbeatTime(doObj.getLastHeartbeatTime());
        entity.setHeartbeatStatus(doObj.getHeartbeatStatus());
        entity.setHeartbeatError(doObj.getHeartbeatError());
        entity.setCreateTime(doObj.getCreateTime());
        entity.setUpdateTime(doObj.getUpdateTime());
        return entity;
    }

    /**
     * Entity → DO
     */
    private UserOpenlistDO toDO(UserOpenlist entity) {
        // A plain copy with no encryption. saveOrUpdateConfig overwrites the three credential
        // fields afterwards.
        UserOpenlistDO doObj = new UserOpenlistDO();
        doObj.setId(entity.getId());
        doObj.setUserId(entity.getUserId());
        doObj.setOpenlistUrl(entity.getOpenlistUrl());
        doObj.setOpenlistUsername(entity.getOpenlistUsername());
        doObj.setOpenlistPassword(entity.getOpenlistPassword());
        doObj.setStorageId(entity.getStorageId());
        doObj.setMountPath(entity.getMountPath());
        doObj.setToken(entity.getToken());
        doObj.setTokenExpireTime(entity.getTokenExpireTime());
        doObj.setStatus(entity.getStatus());
        doObj.setLastHeartbeatTime(entity.getLastHeartbeatTime());
        doObj.setHeartbeatStatus(entity.getHeartbeatStatus());
        doObj.setHeartbeatError(entity.getHeartbeatError());
        doObj.setCreateTime(entity.getCreateTime());
        doObj.setUpdateTime(entity.getUpdateTime());
        return doObj;
    }

    private String maskUrl(String url) {
        if (url == null || url.isBlank()) return "";
        try {
            int start = url.indexOf("://");
            if (start < 0) return url;
            String protocol = url.substring(0, start + 3);
            String rest = url.substring(start + 3);
            int colonIdx = rest.indexOf(':');
            int slashIdx = rest.indexOf('/');
            int endIdx = colonIdx > 0 ? colonIdx : (slashIdx > 0 ? slashIdx : rest.length());
            String host = rest.substring(0, endIdx);
            String suffix = rest.substring(endIdx);
            if (host.length() > 3) {
                return protocol + host.substring(0, 2) + "***" + suffix;
            }
            return protocol + "***" + suffix;
        } catch (Exception e) {
            return "***";
        }
    }

    /**
     * Keeps two characters at each end, or one for strings up to four long. "alice" becomes
     * "al***ce" and "bob" becomes "b***b". A single "x" becomes "x***x" because its first and last
     * character are the same.
     */
    private String maskString(String str) {
        if (str == null || str.isBlank()) return "";
        if (str.length() <= 4) return str.substring(0, 1) + "***" + str.substring(str.length() - 1);
        return str.substring(0, 2) + "***" + str.substring(str.length() - 2);
    }
}
