/*
 * An integration test saves tokens with future and past expiry, then checks validity, active
 * counts, newest-first listing without the token text, owner-scoped and bulk revocation, cleanup
 * of old revoked tokens, and deletion. JdbcTemplate spreads creation times by id and checks row
 * counts directly.
 */
package com.prinemex.common.dal.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class TokenRepositoryTest {

    @Autowired
    private TokenRepository tokenRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void tokenLifecycle() {
        long userId = ThreadLocalRandom.current().nextLong(1_000_000_000L);
        // Token strings carry the random user id, so they are unique to this run.
        String run = "tok" + userId + "-";
        LocalDateTime now = LocalDateTime.now();
        long first = tokenRepository.save(userId, run + 1, "device", "127.0.0.1", now.plusDays(7));
        long second = tokenRepository.save(userId, run + 2, "device", "127.0.0.1", now.plusDays(7));
        long third = tokenRepository.save(userId, run + 3, "device", "127.0.0.1", now.plusDays(7));
        tokenRepository.save(userId, run + "expired", "device", "127.0.0.1", now.minusDays(1));
        // Sets create_time to NOW minus (10 - id + first) seconds: first is 10 seconds old, second
        // 9 and third 8, so later ids are newer.
        jdbcTemplate.update("UPDATE wp_user_token SET create_time = NOW() - INTERVAL (10 - id + ?) SECOND "
                + "WHERE user_id = ?", first, userId);

        assertTrue(tokenRepository.isValid(run + 1));
        // Expired and unknown tokens are both invalid, and the expired one is not counted as
        // active, which leaves 3.
        assertFalse(tokenRepository.isValid(run + "expired"));
        assertFalse(tokenRepository.isValid(run + "unknown"));
        assertEquals(3, tokenRepository.countActiveTokens(userId));
        List<Map<String, Object>> newest = tokenRepository.findByUserId(userId, 2);
        // A limit of 2 returns third then second, newest first, and the rows omit the token value.
        assertEquals(List.of(third, second), newest.stream().map(m -> m.get("id")).toList());
        assertFalse(newest.get(0).containsKey("token"));

        // A wrong owner revokes nothing. After first is revoked, revokeAll reports 3: second,
        // third and the expired token.
        assertEquals(0, tokenRepository.revokeById(first, userId + 1));
        assertEquals(1, tokenRepository.revokeById(first, userId));
        assertFalse(tokenRepository.isValid(run + 1));
        assertEquals(3, tokenRepository.revokeAllByUserId(userId));
        assertEquals(0, tokenRepository.countActiveTokens(userId));

        // Two tokens expired 40 days ago and one 10 days ago, with the first and second revoked.
        // Cleanup removes only the one revoked and expired 40 days ago, keeping the recent one,
        // the unrevoked one and first.
        long revokedLongAgo = tokenRepository.save(userId, run + "old", "device", null, now.minusDays(40));
        long revokedRecently = tokenRepository.save(userId, run + "recent", "device", null, now.minusDays(10));
        long activeLongAgo = tokenRepository.save(userId, run + "active", "device", null, now.minusDays(40));
        tokenRepository.revokeById(revokedLongAgo, userId);
        tokenRepository.revokeById(revokedRecently, userId);
        tokenRepository.cleanExpiredRevokedTokens();
        List<Long> left = jdbcTemplate.queryForList("SELECT id FROM wp_user_token WHERE user_id = ?", Long.class, userId);
        assertFalse(left.contains(revokedLongAgo));
        assertTrue(left.containsAll(List.of(revokedRecently, activeLongAgo, first)));

        // deleteByUserId returns the number of rows it removed, which equals what remained.
        assertEquals(left.size(), tokenRepository.deleteByUserId(userId));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM wp_user_token WHERE user_id = ?",
                Integer.class, userId));
    }
}
