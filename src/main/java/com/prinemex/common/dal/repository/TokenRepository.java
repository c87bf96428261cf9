/*
 * Manages login tokens per user: issuing new rows, listing a user's live tokens, and validating,
 * revoking and purging through custom TokenMapper queries. New tokens are stored with status 1,
 * and the listing treats only status 1 with an expiry still in the future as live. toMap leaves
 * the token string out, so listings never echo the secret back.
 */
package com.prinemex.common.dal.repository;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.prinemex.common.dal.dataobject.TokenDO;
import com.prinemex.common.dal.mapper.TokenMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Token Repository — 基于 MyBatis-Plus
 */
@Repository
public class TokenRepository extends ServiceImpl<TokenMapper, TokenDO> {

    /**
     * The parameter list makes this an overload beside the inherited save(entity); the inner
     * save(tokenDO) call resolves to the inherited one, and the generated id is read back from the
     * entity afterwards.
     */
    public long save(Long userId, String token, String deviceInfo, String ipAddress, LocalDateTime expireTime) {
        TokenDO tokenDO = new TokenDO();
        tokenDO.setUserId(userId);
        tokenDO.setToken(token);
        tokenDO.setDeviceInfo(deviceInfo);
        tokenDO.setIpAddress(ipAddress);
        tokenDO.setExpireTime(expireTime);
        // Status 1 is the value findByUserId filters on, so a token must keep it to be listed.
        tokenDO.setStatus(1);
        save(tokenDO);
        return tokenDO.getId();
    }

    public int countActiveTokens(Long userId) {
        return baseMapper.countActiveTokens(userId);
    }

    public List<Map<String, Object>> findByUserId(Long userId, int maxCount) {
        // Only the first page is fetched, so maxCount caps how many tokens come back; with the
        // newest-first ordering the oldest live tokens beyond the cap are left out.
        Page<TokenDO> page = new Page<>(1, maxCount);
        LambdaQueryWrapper<TokenDO> wrapper = new LambdaQueryWrapper<TokenDO>()
                .eq(TokenDO::getUserId, userId)
                .eq(TokenDO::getStatus, 1)
                .gt(TokenDO::getExpireTime, LocalDateTime.now())
                .orderByDesc(TokenDO::getCreateTime);
        Page<TokenDO> result = page(page, wrapper);
        List<Map<String, Object>> list = new ArrayList<>();
        for (TokenDO tokenDO : result.getRecords()) {
            list.add(toMap(tokenDO));
        }
        return list;
    }

    public boolean isValid(String token) {
        return baseMapper.isValid(token);
    }

    public int revokeById(Long tokenId, Long userId) {
        return baseMapper.revokeById(tokenId, userId);
    }

    public int revokeAllByUserId(Long userId) {
        return baseMapper.revokeAllByUserId(userId);
    }

    public int cleanExpiredRevokedTokens() {
        return baseMapper.cleanExpiredRevokedTokens();
    }

    public int deleteByUserId(Long userId) {
        return baseMapper.deleteByUserId(userId);
    }

    private Map<String, Object> toMap(TokenDO tokenDO) {
        // The token value is deliberately not copied, and timestamps become ISO-8601 text or null.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", tokenDO.getId());
        map.put("userId", tokenDO.getUserId());
        map.put("deviceInfo", tokenDO.getDeviceInfo());
        map.put("ipAddress", tokenDO.getIpAddress());
        map.put("expireTime", tokenDO.getExpireTime() != null ? tokenDO.getExpireTime().toString() : null);
        map.put("status", tokenDO.getStatus());
        map.put("createTime", tokenDO.getCreateTime() != null ? tokenDO.getCreateTime().toString() : null);
        return map;
    }
}
