/*
 * Wraps MyBatis-Plus access to user rows and converts between the User entity and the UserDO row.
 * Lookups hide rows flagged as deleted. Most single-field updates delegate to custom UserMapper
 * methods and return their row counts. queryUsers builds a filtered, newest-first page and turns
 * each row into a map with sensitive fields left out.
 */
package com.prinemex.common.dal.repository;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.prinemex.common.dal.dataobject.UserDO;
import com.prinemex.common.dal.mapper.UserMapper;
import com.prinemex.common.entity.User;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 用户数据仓储（MyBatis-Plus 版）
 */
@Repository
public class UserRepository extends ServiceImpl<UserMapper, UserDO> {

    public User findByUsername(String username) {
        // Only rows whose isDeleted is exactly 0 match. getOne with false returns the first match
        // instead of throwing when several rows share the username.
        LambdaQueryWrapper<UserDO> wrapper = new LambdaQueryWrapper<UserDO>()
                .eq(UserDO::getUsername, username)
                .eq(UserDO::getIsDeleted, 0);
        UserDO userDO = getOne(wrapper, false);
        return userDO != null ? toUser(userDO) : null;
    }

    public User findById(Long userId) {
        // Unlike the query lookups, this rejects only isDeleted equal to 1, so a row whose flag is
        // null is still returned.
        UserDO userDO = getById(userId);
        if (userDO != null && userDO.getIsDeleted() != null && userDO.getIsDeleted() == 1) {
            return null;
        }
        return userDO != null ? toUser(userDO) : null;
    }

    /**
     * Follows the same deleted-flag rule and first-match behaviour as findByUsername.
     */
    public User findByEmail(String email) {
        LambdaQueryWrapper<UserDO> wrapper = new LambdaQueryWrapper<UserDO>()
                .eq(UserDO::getEmail, email)
                .eq(UserDO::getIsDeleted, 0);
        UserDO userDO = getOne(wrapper, false);
        return userDO != null ? toUser(userDO) : null;
    }

    public int insert(User user) {
        // Reports 1 without checking save's boolean result. createTime and updateTime default to
        // now inside toUserDO.
        UserDO userDO = toUserDO(user);
        save(userDO);
        return 1;
    }

    public int updateLastLoginInfo(Long userId, String loginIp, LocalDateTime loginTime) {
        // This method and the single-field updates below pass straight to UserMapper methods and
        // return the mapper's affected-row count. A 0 means no row with that id changed.
        return baseMapper.updateLastLoginInfo(userId, loginIp, loginTime);
    }

    public int updatePassword(Long userId, String newPassword) {
        return baseMapper.updatePassword(userId, newPassword);
    }

    public int updateStatus(Long userId, int status) {
        return baseMapper.updateStatus(userId, status);
    }

    public int updateLockUntil(Long userId, LocalDateTime lockUntil) {
        return baseMapper.updateLockUntil(userId, lockUntil);
    }

    public int clearLockUntil(Long userId) {
        return baseMapper.clearLockUntil(userId);
    }

    public int incrementFailCount(Long userId) {
        return baseMapper.incrementFailCount(userId);
    }

    public int resetFailCount(Long userId) {
        return baseMapper.resetFailCount(userId);
    }

    public int updateTmdbApiKey(Long userId, String tmdbApiKey) {
        return baseMapper.updateTmdbApiKey(userId, tmdbApiKey);
    }

    /**
     * 分页查询用户列表
     */
    public Map<String, Object> queryUsers(String username, Integer status, Integer userType, int pageNo, int pageSize) {
        // MyBatis-Plus pages count from 1, so pageNo 1 is the first page of pageSize rows.
        Page<UserDO> mpPage = new Page<>(pageNo, pageSize);

        // A condition with a leading boolean is added only when that boolean is true. Example:
        // username "ad" with status and userType null gives isDeleted = 0 AND username LIKE
        // '%ad%', newest createTime first. A blank username adds no filter.
        LambdaQueryWrapper<UserDO> wrapper = new LambdaQueryWrapper<UserDO>()
                .eq(UserDO::getIsDeleted, 0)
                .like(username != null && !username.isBlank(), UserDO::getUsername, username)
                .eq(status != null, UserDO::getStatus, status)
                .eq(userType != null, UserDO::getUserType, userType)
                .orderByDesc(UserDO::getCreateTime);

        Page<UserDO> result = page(mpPage, wrapper);

        List<Map<String, Object>> list = new ArrayList<>();
        for (UserDO u : result.getRecords()) {
            list.add(toUserMap(u));
        }

        LinkedHashMap<String, Object> resultMap = new LinkedHashMap<>();
        // total is the match count across all pages, while list holds only this page's rows, as
        // maps from toUserMap.
        resultMap.put("total", result.getTotal());
        resultMap.put("list", list);
        return resultMap;
    }

    /**
     * 更新用户信息
     */
    public int updateUser(Long userId, String email, String phone, String realName, Integer status, Integer userType) {
        // Every column is set unconditionally, so a null argument writes null. Callers must pass
        // current values for fields they do not mean to change.
        LambdaUpdateWrapper<UserDO> wrapper = new LambdaUpdateWrapper<UserDO>()
                .eq(UserDO::getId, userId)
                .set(UserDO::getEmail, email)
                .set(UserDO::getPhone, phone)
                .set(UserDO::getRealName, realName)
                .set(UserDO::getStatus, status)
                .set(UserDO::getUserType, userType)
                .set(UserDO::getUpdateTime, LocalDateTime.now());

        // update returns true when at least one row changed, reduced here to 1 or 0.
        return update(wrapper) ? 1 : 0;
    }

    /**
     * 软删除用户
     */
    public int softDelete(Long userId) {
        return baseMapper.softDelete(userId);
    }

    /**
     * 更新用户名
     */
    public int updateUsername(Long userId, String username) {
        return baseMapper.updateUsername(userId, username);
    }

    /**
     * 更新用户头像
     */
    public int updateAvatarUrl(Long userId, String avatarUrl) {
        return baseMapper.updateAvatarUrl(userId, avatarUrl);
    }

    /**
     * 将 User 实体转换为 UserDO
     */
    private UserDO toUserDO(User user) {
        UserDO userDO = new UserDO();
        userDO.setId(user.getId());
        userDO.setUsername(user.getUsername());
        userDO.setPassword(user.getPassword());
        userDO.setEmail(user.getEmail());
        userDO.setPhone(user.getPhone());
        userDO.setRealName(user.getRealName());
        userDO.setAvatarUrl(user.getAvatarUrl());
        userDO.setStatus(user.getStatus());
        userDO.setUserType(user.getUserType());
        userDO.setLastLoginIp(user.getLastLoginIp());
        userDO.setLastLoginTime(user.getLastLoginTime());
        userDO.setLockUntil(user.getLockUntil());
        userDO.setFailCount(user.getFailCount());
        userDO.setTmdbApiKey(user.getTmdbApiKey());
        // One timestamp feeds both defaults, so a new user without explicit times gets equal
        // createTime and updateTime.
        LocalDateTime now = LocalDateTime.now();
        userDO.setCreateTime(user.getCreateTime() != null ? user.getCreateTime() : now);
        userDO.setUpdateTime(user.getUpdateTime() != null ? user.getUpdateTime() : now);
        // isDeleted is copied as given and may be null. A null flag is skipped by the isDeleted =
        // 0 lookups but not by findById.
        userDO.setIsDeleted(user.getIsDeleted());
        userDO.setRemark(user.getRemark());
        return userDO;
    }

    /**
     * 将 UserDO 转换为 User 实体
     */
    private User toUser(UserDO userDO) {
        // Copies every field, including the stored password value and the API key, so callers of
        // the find methods receive them.
        User user = new User();
        user.setId(userDO.getId());
        user.setUsername(userDO.getUsername());
        user.setPassword(userDO.getPassword());
        user.setEmail(userDO.getEmail());
        user.setPhone(userDO.getPhone());
        user.setRealName(userDO.getRealName());
        user.setAvatarUrl(userDO.getAvatarUrl());
        user.setStatus(userDO.getStatus());
        user.setUserType(userDO.getUserType());
        user.setLastLoginIp(userDO.getLastLoginIp());
        user.setLastLoginTime(userDO.getLastLoginTime());
        user.setLockUntil(userDO.getLockUntil());
        user.setFailCount(userDO.getFailCount());
        user.setTmdbApiKey(userDO.getTmdbApiKey());
        user.setCreateTime(userDO.getCreateTime());
        user.setUpdateTime(userDO.getUpdateTime());
        user.setIsDeleted(userDO.getIsDeleted());
        user.setRemark(userDO.getRemark());
        return user;
    }

    /**
     * 将 UserDO 转换为 Map
     */
    private Map<String, Object> toUserMap(UserDO u) {
        // Leaves out the password, avatar, API key, lock and fail-count fields. Times become
        // ISO-8601 text or null.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("id", u.getId());
        map.put("username", u.getUsername());
        map.put("email", u.getEmail());
        map.put("phone", u.getPhone());
        map.put("realName", u.getRealName());
        map.put("status", u.getStatus());
        map.put("userType", u.getUserType());
        map.put("lastLoginIp", u.getLastLoginIp());
        map.put("lastLoginTime", u.getLastLoginTime() != null ? u.getLastLoginTime().toString() : null);
        map.put("createTime", u.getCreateTime() != null ? u.getCreateTime().toString() : null);
        return map;
    }
}
