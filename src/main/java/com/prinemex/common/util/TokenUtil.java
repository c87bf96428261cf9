/*
 * Issues and checks login tokens. generateToken joins the user ID, a random UUID, an expiry 168
 * hours ahead and a derived secret with "|", passes the text to EncryptUtil and adds the "tk_"
 * prefix. validateToken checks the prefix and the revoked map first, then the in-memory cache, and
 * only on a cache miss decrypts the token and checks its fields, secret and expiry before caching
 * the result. The static tokenCache and revokedTokens maps are shared by every caller, and
 * revokeToken and cleanExpiredTokens prune them.
 */
package com.prinemex.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Token 工具类
 * 无状态Token + 缓存加速，支持7天免登录
 */
public class TokenUtil {

    // Token有效期（7天 = 168小时）
    public static final long TOKEN_EXPIRE_HOURS = 7 * 24;

    // Token字段分隔符
    private static final String SEPARATOR = "|";

    // 时间格式化
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Token前缀
    private static final String TOKEN_PREFIX = "tk_";

    // 缓存：token -> TokenInfo（包含解密信息，避免重复解密）
    private static final ConcurrentHashMap<String, TokenInfo> tokenCache = new ConcurrentHashMap<>();

    // 已撤销的Token：token -> 过期时间（过期后清理）
    private static final ConcurrentHashMap<String, LocalDateTime> revokedTokens = new ConcurrentHashMap<>();

    // 最大缓存数量
    private static final int MAX_CACHE_SIZE = 10000;

    /**
     * 根据用户ID生成Token
     * @param userId 用户ID（不能为null）
     * @return 加密后的Token字符串（带前缀）
     */
    public static String generateToken(Long userId) {
        // 1. 生成随机UUID
        String uuid = UUID.randomUUID().toString().replace("-", "");

        // 2. 计算7天后的过期时间
        LocalDateTime expireTime = LocalDateTime.now().plusHours(TOKEN_EXPIRE_HOURS);
        // The expiry is written at second precision, so the decrypted value loses the nanoseconds
        // that the cached TokenInfo keeps.
        String expireTimeStr = expireTime.format(TIME_FORMATTER);

        // 3. 拼接原始Token：用户ID|UUID|过期时间|secret
        String rawToken = userId + SEPARATOR + uuid + SEPARATOR + expireTimeStr + SEPARATOR + getSecret();

        // 4. 使用简单加密函数加密
        String encryptedToken = EncryptUtil.encrypt(rawToken);

        // 5. 添加前缀
        String finalToken = TOKEN_PREFIX + encryptedToken;

        // 6. 缓存Token信息
        cacheToken(finalToken, new TokenInfo(userId, expireTime));

        System.out.println("[TokenUtil] 为用户 [" + userId + "] 生成新令牌，有效期至：" + expireTimeStr);

        return finalToken;
    }

    /**
     * 根据Token获取用户ID
     * @param token 加密的Token字符串（带前缀）
     * @return 用户ID，验证失败返回null
     */
    public static Long getUserId(String token) {
        TokenInfo info = validateToken(token);
        return info != null ? info.userId : null;
    }

    /**
     * 验证Token，返回TokenInfo（包含userId和过期时间）
     * @param token Token字符串
     * @return 验证成功返回TokenInfo，失败返回null
     */
    public static TokenInfo validateToken(String token) {
        if (token == null || token.isBlank()) {
            System.out.println("[TokenUtil] 令牌为空");
            return null;
        }

        // 检查前缀
        if (!token.startsWith(TOKEN_PREFIX)) {
            System.out.println("[TokenUtil] 令牌格式错误（缺少前缀）");
            return null;
        }

        // The revocation check runs before the cache lookup, so a revoked token is rejected even
        // if a cached entry for it still exists.
        if (revokedTokens.containsKey(token)) {
            System.out.println("[TokenUtil] 令牌已撤销");
            return null;
        }

        // 优先从缓存获取
        TokenInfo cachedInfo = tokenCache.get(token);
        if (cachedInfo != null) {
            if (LocalDateTime.now().isBefore(cachedInfo.expireTime)) {
                return cachedInfo;
            } else {
                // 缓存中的token已过期，移除缓存
                tokenCache.remove(token);
                System.out.println("[TokenUtil] 缓存中的令牌已过期");
                return null;
            }
        }

        // 缓存中没有，进行解密验证
        try {
            // 1. 移除前缀
            String encryptedPart = token.substring(TOKEN_PREFIX.length());

            // 2. 解密Token
            String rawToken = EncryptUtil.decrypt(encryptedPart);

            // 3. 按分隔符分割Token
            String[] parts = rawToken.split("\\" + SEPARATOR, -1);

            // Splitting with limit -1 keeps trailing empty fields, so a token whose secret field
            // is empty still yields four parts and fails at the secret comparison instead of here.
            if (parts.length < 4) {
                System.err.println("[TokenUtil] 令牌解析失败（字段数不足）");
                return null;
            }

            // 校验令牌中的密钥
            if (!MessageDigest.isEqual(parts[3].getBytes(StandardCharsets.UTF_8),
                    getSecret().getBytes(StandardCharsets.UTF_8))) {
                System.err.println("[TokenUtil] 令牌校验失败（密钥不匹配）");
                return null;
            }

            // 4. 提取用户ID
            long userId = Long.parseLong(parts[0]);

            // 5. 提取过期时间并检查
            String expireTimeStr = parts[2];
            // A parse error here, or a bad user ID above, is caught below and returns null.
            LocalDateTime expireTime = LocalDateTime.parse(expireTimeStr, TIME_FORMATTER);
            LocalDateTime now = LocalDateTime.now();

            if (now.isAfter(expireTime)) {
                System.out.println("[TokenUtil] 令牌已过期（过期时间：" + expireTimeStr + "）");
                return null;
            }

            // 6. 验证成功，构造TokenInfo并缓存
            TokenInfo info = new TokenInfo(userId, expireTime);
            // A successful decrypt adds the token to the cache, so later lookups skip decryption
            // until the token expires.
            cacheToken(token, info);

            return info;

        } catch (Exception e) {
            System.err.println("[TokenUtil] 令牌验证失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * 手动撤销Token（从缓存中移除，并在过期前拒绝验证）
     * @param token Token字符串
     */
    public static void revokeToken(String token) {
        if (token != null) {
            // validateToken may cache the token; the remove call below then clears that entry
            // again.
            TokenInfo info = validateToken(token);
            if (info != null) {
                // A token is recorded only if it still validates, and it stays recorded until its
                // own expiry. After that it fails the expiry check anyway.
                revokedTokens.put(token, info.expireTime);
            }
            tokenCache.remove(token);
            System.out.println("[TokenUtil] 令牌已撤销");
        }
    }

    /**
     * 清理过期的Token缓存
     */
    public static void cleanExpiredTokens() {
        LocalDateTime now = LocalDateTime.now();
        Iterator<Map.Entry<String, TokenInfo>> iterator = tokenCache.entrySet().iterator();
        int cleanedCount = 0;
        // Revoked entries past their expiry are dropped here, because those tokens would be
        // rejected as expired in any case.
        revokedTokens.values().removeIf(now::isAfter);
        while (iterator.hasNext()) {
            Map.Entry<String, TokenInfo> entry = iterator.next();
            if (now.isAfter(entry.getValue().expireTime)) {
                // Removing through the iterator of a ConcurrentHashMap is allowed and throws no
                // ConcurrentModificationException.
                iterator.remove();
                cleanedCount++;
            }
        }
        if (cleanedCount > 0) {
            System.out.println("[TokenUtil] 清理了 " + cleanedCount + " 个过期令牌缓存");
        }
    }

    /**
     * 缓存Token信息
     */
    private static void cacheToken(String token, TokenInfo info) {
        // When the cache is full, expired entries are cleaned first. If 10000 unexpired entries
        // remain, the token is not cached and is decrypted again on each validation.
        if (tokenCache.size() >= MAX_CACHE_SIZE) {
            cleanExpiredTokens();
        }
        if (tokenCache.size() < MAX_CACHE_SIZE) {
            tokenCache.put(token, info);
        }
    }

    /**
     * 获取加密密钥（简化版）
     */
    private static String getSecret() {
        String baseSecret = "TOKEN_SECRET_PLACEHOLDER";
        String systemProp = System.getProperty("os.name", "") + System.getProperty("user.name", "");
        // Returns the first 16 of the 32 hex characters of the MD5 digest.
        return md5(baseSecret + systemProp).substring(0, 16);
    }

    /**
     * 简单MD5（JDK内置）
     */
    private static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff gives a value from 0 to 255, so each byte becomes exactly two
                // hex digits (for example, byte -1 becomes "ff").
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("MD5计算失败", e);
        }
    }

    /**
     * Token信息缓存类
     */
    public static class TokenInfo {
        public final Long userId;
        public final LocalDateTime expireTime;

        public TokenInfo(Long userId, LocalDateTime expireTime) {
            this.userId = userId;
            this.expireTime = expireTime;
        }

        /**
         * 判断Token是否即将过期（剩余时间少于1天）
         */
        public boolean isExpiringSoon() {
            // Also returns true once the token has already expired. For example, with 20 hours
            // left, now plus one day is after expireTime, so the result is true.
            return LocalDateTime.now().plusDays(1).isAfter(expireTime);
        }

        /**
         * 获取剩余有效时间（秒）
         */
        public long getRemainingSeconds() {
            // Negative once expired. For example, with 90 minutes left, the result is 5400.
            return Duration.between(LocalDateTime.now(), expireTime).getSeconds();
        }
    }
}
