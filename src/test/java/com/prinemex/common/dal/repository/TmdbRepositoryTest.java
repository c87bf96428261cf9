/*
 * Integration tests for the TMDB cache and the scraper run log. Cache rows are upserted from plain
 * maps keyed by movie id, then checked for overwrite, lookup by TMDB id, paging, age-based expiry
 * and per-user statistics. The log test empties its table, inserts three runs an hour apart, and
 * checks counting, newest-first paging and lookup by id. JdbcTemplate ages cache rows and empties
 * the log table.
 */
package com.prinemex.common.dal.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinemex.common.dal.dataobject.TmdbCacheDO;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class TmdbRepositoryTest {

    private final long userId = ThreadLocalRandom.current().nextLong(1_000_000_000L);

    @Autowired
    private TmdbCacheRepository tmdbCacheRepository;

    @Autowired
    private TmdbScraperLogRepository tmdbScraperLogRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Builds the map that saveOrUpdate takes. The TMDB id comes from the random user id, which is
     * below one billion and fits an int, and it is shared by every row in a run.
     */
    private Map<String, Object> cache(long movieId, long owner, String title) {
        Map<String, Object> data = new HashMap<>();
        data.put("movieId", movieId);
        data.put("userId", owner);
        data.put("tmdbId", (int) (userId % 1_000_000_000L));
        data.put("title", title);
        data.put("originalTitle", "Original " + title);
        data.put("tmdbRating", 77);
        data.put("releaseDate", "2020-01-01");
        return data;
    }

    @Test
    @SuppressWarnings("unchecked")
    void cacheUpsertQueriesExpiryAndStatistics() {
        long first = userId;
        long second = userId + 1;
        // The second save for the same movie replaces the title and original title instead of
        // adding a row.
        tmdbCacheRepository.saveOrUpdate(cache(first, userId, "Old"));
        tmdbCacheRepository.saveOrUpdate(cache(first, userId, "New"));
        tmdbCacheRepository.saveOrUpdate(cache(second, userId, "Second"));
        // A row owned by userId + 1 shares the TMDB id, so findByTmdbId sees 3 rows while
        // queryByUserId for userId sees 2.
        tmdbCacheRepository.saveOrUpdate(cache(userId + 2, userId + 1, "Foreign"));

        TmdbCacheDO cached = tmdbCacheRepository.findByMovieId(first);
        // Status is not in the map and defaults to active.
        assertEquals(List.of("New", "Original New", 77, "active"), List.of(cached.getTitle(),
                cached.getOriginalTitle(), cached.getTmdbRating(), cached.getStatus()));
        // toMap returns the stored release date as the same text that was saved.
        assertEquals("2020-01-01", tmdbCacheRepository.toMap(cached).get("releaseDate"));
        assertEquals(3, tmdbCacheRepository.findByTmdbId(cached.getTmdbId()).size());

        // Aging first by 10 days makes it the older row. Page 1 of size 1 then shows Second, so
        // the listing is newest cache first.
        jdbcTemplate.update("UPDATE wp_tmdb_cache SET cache_time = NOW() - INTERVAL 10 DAY WHERE movie_id = ?", first);
        Map<String, Object> page = tmdbCacheRepository.queryByUserId(userId, 1, 1);
        List<Map<String, Object>> list = (List<Map<String, Object>>) page.get("list");
        assertEquals(2L, page.get("total"));
        assertEquals(List.of("Second"), list.stream().map(m -> m.get("title")).toList());
        // Page rows carry a subset of the keys toMap produces, including the camelCase names
        // checked next.
        assertTrue(tmdbCacheRepository.toMap(cached).keySet().containsAll(list.get(0).keySet()));
        assertTrue(list.get(0).keySet().containsAll(List.of("movieId", "originalTitle", "tmdbRating", "cacheTime")));
        assertEquals("New", ((List<Map<String, Object>>) tmdbCacheRepository.queryByUserId(userId, 2, 1)
                .get("list")).get(0).get("title"));

        // With a threshold of five days ago, first (10 days old) qualifies and second does not.
        List<Long> expired = tmdbCacheRepository.findExpiredCaches(LocalDateTime.now().minusDays(5));
        long secondId = tmdbCacheRepository.findByMovieId(second).getId();
        assertTrue(expired.contains(cached.getId()));
        assertFalse(expired.contains(secondId));
        // markAsExpired reports 1 changed row, and a row already marked expired no longer shows up
        // in findExpiredCaches.
        assertEquals(1, tmdbCacheRepository.markAsExpired(List.of(cached.getId())));
        assertFalse(tmdbCacheRepository.findExpiredCaches(LocalDateTime.now().minusDays(5)).contains(cached.getId()));
        // Statistics for userId cover first and second only: one still active, one expired.
        assertEquals(Map.of("total", 2L, "active", 1L, "expired", 1L), tmdbCacheRepository.getStatistics(userId));

        assertEquals(1, tmdbCacheRepository.deleteByMovieId(second));
        assertNull(tmdbCacheRepository.findByMovieId(second));
    }

    @Test
    void scraperLogInsertCountAndRecent() {
        // Empties the whole log table so the counts and newest ordering cover only the rows
        // inserted here.
        jdbcTemplate.update("DELETE FROM wp_tmdb_scraper_log");
        LocalDateTime start = LocalDateTime.of(2026, 3, 1, 8, 0);
        for (int i = 0; i < 3; i++) {
            Map<String, Object> log = new HashMap<>();
            // Run i processes 10 + i items and starts i hours after the base time; the last run, i
            // = 2, is the manual one.
            log.put("triggerType", i == 2 ? "manual" : "auto");
            log.put("status", "success");
            log.put("totalProcessed", 10 + i);
            log.put("totalSuccess", 9);
            log.put("totalSkipped", 1);
            log.put("totalFailed", 0);
            log.put("userCount", 2);
            log.put("detailJson", "{}");
            log.put("errorMessage", null);
            log.put("durationMs", 1500L);
            log.put("startTime", start.plusHours(i));
            log.put("endTime", start.plusHours(i).plusMinutes(1));
            assertEquals(1, tmdbScraperLogRepository.insert(log));
        }

        assertEquals(3L, tmdbScraperLogRepository.countAll());
        // Ordered by newest start: page 1 of size 2 gives runs 12 and 11, and page 2 gives 10.
        List<Map<String, Object>> newest = tmdbScraperLogRepository.queryRecent(1, 2);
        assertEquals(List.of(12, 11), newest.stream().map(m -> m.get("totalProcessed")).toList());
        assertEquals(List.of(10), tmdbScraperLogRepository.queryRecent(2, 2).stream()
                .map(m -> m.get("totalProcessed")).toList());
        // With one argument, queryRecent still returns the newest run first, and times come back
        // as Timestamp.
        Map<String, Object> latest = tmdbScraperLogRepository.queryRecent(1).get(0);
        assertEquals("manual", latest.get("triggerType"));
        assertEquals(Timestamp.valueOf(start.plusHours(2)), latest.get("startTime"));

        // Looking up the id taken from the listing returns the full row, with duration as Long and
        // user count as Integer.
        Map<String, Object> found = tmdbScraperLogRepository.findById((Long) latest.get("id"));
        assertEquals(List.of("success", 1500L, 2), List.of(found.get("status"), found.get("durationMs"), found.get("userCount")));
        assertEquals(Timestamp.valueOf(start.plusHours(2).plusMinutes(1)), found.get("endTime"));
    }
}
