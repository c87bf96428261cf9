/*
 * Exercises the movie repository against the real database through a Spring Boot context. It
 * covers updates, moves and deletes, browsing, keyword search with sorting and paging, random
 * picks and duplicate titles. Rows are written under a random user id, and most queries filter by
 * it, so rows from other runs leave the expected numbers unchanged.
 */
package com.prinemex.common.dal.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinemex.common.dal.dataobject.DriveMovieDO;
import com.prinemex.common.entity.DriveMovie;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class DriveMovieRepositoryTest {

    /**
     * JUnit creates a fresh instance per test method by default, so each test gets its own user id
     * below one billion.
     */
    private final long userId = ThreadLocalRandom.current().nextLong(1_000_000_000L);

    @Autowired
    private DriveMovieRepository driveMovieRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Every movie gets an OpenList path built from its title and the storage type openlist; the
     * returned value is the new row id.
     */
    private Long newMovie(Long driveId, Long folderId, String title, Integer rating) {
        DriveMovie movie = new DriveMovie();
        movie.setDriveId(driveId);
        movie.setFolderId(folderId);
        movie.setUserId(userId);
        movie.setTitle(title);
        movie.setRating(rating);
        movie.setOpenlistFilePath("/uc/" + title + ".mkv");
        movie.setStorageType("openlist");
        return driveMovieRepository.insert(movie);
    }

    @SuppressWarnings("unchecked")
    private List<Object> titles(Map<String, Object> page) {
        // Paged results are maps whose list entry holds one map per row; this keeps only the
        // titles, in result order.
        return ((List<Map<String, Object>>) page.get("list")).stream().map(m -> m.get("title")).toList();
    }

    @Test
    void movieRecordsUpdateMoveAndDelete() {
        Long id = newMovie(1L, 2L, "Record", 60);
        DriveMovie movie = driveMovieRepository.findById(id);
        // Status was never set, yet it reads back as active, so insertion leaves new movies
        // active.
        assertEquals(List.of("Record", "/uc/Record.mkv", "openlist", "active"), List.of(movie.getTitle(),
                movie.getOpenlistFilePath(), movie.getStorageType(), movie.getStatus()));
        assertEquals(1L, driveMovieRepository.findByIdAsDO(id).getDriveId());

        // The null title leaves Record in place, as the check below shows.
        assertTrue(driveMovieRepository.update(id, null, "desc", 80, "a,b", null, null, null, null));
        assertTrue(driveMovieRepository.updateScrapeInfo(id, "tmdb", "library", "me", null));
        assertEquals(1, driveMovieRepository.updateCasts(id, "Cast"));
        assertEquals(1, driveMovieRepository.updateDirectors(id, "Director"));
        DriveMovieDO stored = driveMovieRepository.findByIdAsDO(id);
        assertEquals(List.of("Record", "desc", 80, "a,b", "tmdb", "library", "me", "Cast", "Director"),
                List.of(stored.getTitle(), stored.getDescription(), stored.getRating(), stored.getTags(),
                        stored.getScrapeType(), stored.getResourceLibrary(), stored.getMaintainer(),
                        stored.getCasts(), stored.getDirectors()));

        // Moves are tied to the owner: another user id changes nothing and returns false.
        assertFalse(driveMovieRepository.moveToFolder(id, 9L, userId + 1));
        assertTrue(driveMovieRepository.moveToFolder(id, 9L, userId));
        assertEquals(9L, driveMovieRepository.findById(id).getFolderId());

        // Logical delete only flips status to deleted. The row still loads by id but drops out of
        // counts and folder listings.
        assertTrue(driveMovieRepository.logicalDelete(id, userId));
        assertEquals(0, driveMovieRepository.countByUser(userId));
        assertEquals(0, driveMovieRepository.countByDrive(1L, userId));
        assertTrue(driveMovieRepository.queryByFolder(userId, 9L, 10).isEmpty());
        assertEquals("deleted", driveMovieRepository.findById(id).getStatus());

        assertFalse(driveMovieRepository.delete(id, userId + 1));
        assertTrue(driveMovieRepository.delete(id, userId));
        assertNull(driveMovieRepository.findById(id));
    }

    @Test
    void browsingByDriveFolderUserAndRating() {
        newMovie(1L, 10L, "low", 50);
        newMovie(1L, 10L, "high", 90);
        newMovie(1L, 20L, "mid", 70);
        newMovie(2L, 30L, "elsewhere", 10);

        assertEquals(1, driveMovieRepository.queryByDriveAndFolder(1L, 10L, userId, 2, 1).size());
        assertEquals(2, driveMovieRepository.countByDriveAndFolder(1L, 10L, userId));
        assertEquals(3, driveMovieRepository.countByDrive(1L, userId));
        // Folder ids are distinct across all drives and ascending; page 2 with a page size of 1
        // picks the second, 20.
        assertEquals(List.of(10L, 20L, 30L), driveMovieRepository.queryFolderIdsByUser(userId, 1, 10));
        assertEquals(List.of(20L), driveMovieRepository.queryFolderIdsByUser(userId, 2, 1));
        assertEquals(3, driveMovieRepository.countFoldersByUser(userId));
        assertEquals(2, driveMovieRepository.queryByFolder(userId, 10L, 10).size());
        assertEquals(3, driveMovieRepository.queryByUser(userId, 1, 3).size());
        assertEquals(4, driveMovieRepository.countByUser(userId));
        // Only drive 1 counts, highest rating first, so the drive 2 rating of 10 is absent.
        assertEquals(List.of(90, 70, 50), driveMovieRepository.queryByRating(1L, userId, 1, 10).stream()
                .map(m -> m.get("rating")).toList());
    }

    @Test
    void searchSortsPagesAndExcludes() {
        // Ids rise in insertion order: Alpha, Beta, Gamma, Alphabet. After the update below,
        // Alphabet has the latest create time and the earliest update time.
        newMovie(1L, 0L, "Alpha", 30);
        Long beta = newMovie(1L, 0L, "Beta", 80);
        newMovie(1L, 0L, "Gamma", 50);
        newMovie(1L, 0L, "Alphabet", 10);
        // 创建时间随 id 递增，更新时间随 id 递减
        jdbcTemplate.update("UPDATE wp_drive_movie SET create_time = TIMESTAMP '2026-01-01 00:00:00' + INTERVAL id SECOND, "
                + "update_time = TIMESTAMP '2026-01-01 00:00:00' - INTERVAL id SECOND WHERE user_id = ?", userId);

        // The keyword matches Alpha and Alphabet; with no sort given, the later-inserted Alphabet
        // comes first.
        assertEquals(List.of("Alphabet", "Alpha"), titles(driveMovieRepository.queryAllMoviesByUser(userId, "Alpha", null, null, 1, 10)));
        assertEquals(List.of("Alphabet", "Alpha", "Gamma", "Beta"), titles(driveMovieRepository.queryAllMoviesByUser(userId, null, "rating", "ASC", 1, 10)));
        // A null direction with rating sorts descending: 80, 50, 30, 10.
        assertEquals(List.of("Beta", "Gamma", "Alpha", "Alphabet"), titles(driveMovieRepository.queryAllMoviesByUser(userId, null, "rating", null, 1, 10)));
        assertEquals(List.of("Alpha", "Alphabet", "Beta", "Gamma"), titles(driveMovieRepository.queryAllMoviesByUser(userId, null, "title", "asc", 1, 10)));
        assertEquals(List.of("Gamma", "Beta", "Alphabet", "Alpha"), titles(driveMovieRepository.queryAllMoviesByUser(userId, null, "title", "desc", 1, 10)));
        // Update times fall as ids rise, so ascending update time starts with Alphabet and ends
        // with Alpha.
        assertEquals(List.of("Alphabet", "Gamma", "Beta", "Alpha"), titles(driveMovieRepository.queryAllMoviesByUser(userId, null, "updateTime", "asc", 1, 10)));
        assertEquals(List.of("Alpha", "Beta", "Gamma", "Alphabet"), titles(driveMovieRepository.queryAllMoviesByUser(userId, null, "updateTime", "desc", 1, 10)));
        assertEquals(List.of("Alphabet", "Gamma", "Beta", "Alpha"), titles(driveMovieRepository.queryAllMoviesByUser(userId, null, "createTime", "asc", 1, 10)));

        Map<String, Object> page = driveMovieRepository.queryAllMoviesByUser(userId, null, "title", "asc", 2, 3);
        // Four rows at three per page give 2 pages, and page 2 holds only the fourth title, Gamma.
        // The counters come back as Long.
        assertEquals(List.of(4L, 2L, 2L, 3L), List.of(page.get("total"), page.get("pages"), page.get("pageNo"), page.get("pageSize")));
        assertEquals(List.of("Gamma"), titles(page));

        // Excluding Beta leaves three titles containing a. By rating descending (50, 30, 10), the
        // first page of two is Gamma, Alpha.
        page = driveMovieRepository.queryAllMoviesExcludeIds(userId, List.of(beta), "a", "rating", "desc", 1, 2);
        assertEquals(3L, page.get("total"));
        assertEquals(List.of("Gamma", "Alpha"), titles(page));
    }

    @Test
    void randomPickReachesEveryRow() {
        assertTrue(driveMovieRepository.queryRandomMovies(userId, 3).isEmpty());
        Set<Long> all = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            all.add(newMovie(1L, 0L, "Random" + i, null));
        }
        assertEquals(all, new HashSet<>(driveMovieRepository.queryRandomMovies(userId, 10).stream()
                .map(DriveMovieDO::getId).toList()));
        Set<Long> seen = new HashSet<>();
        // Suppose each draw of three leaves out one of the four rows with chance 1/4. A given row
        // is then missed by all 60 draws with chance (1/4)^60.
        for (int i = 0; i < 60; i++) {
            List<DriveMovieDO> picked = driveMovieRepository.queryRandomMovies(userId, 3);
            assertEquals(3, picked.size());
            picked.forEach(m -> seen.add(m.getId()));
        }
        assertEquals(all, seen);
    }

    @Test
    void findDuplicateMoviesListsSharedActiveTitles() {
        Long first = newMovie(1L, 1L, "Twin", null);
        Long second = newMovie(2L, 5L, "Twin", null);
        // A third, deleted Twin must not count, and Gone keeps only one active copy once its first
        // copy is deleted.
        driveMovieRepository.logicalDelete(newMovie(1L, 1L, "Twin", null), userId);
        driveMovieRepository.logicalDelete(newMovie(1L, 1L, "Gone", null), userId);
        newMovie(1L, 1L, "Gone", null);
        newMovie(1L, 1L, "Single", null);

        List<Map<String, Object>> duplicates = driveMovieRepository.findDuplicateMovies(userId);
        // Only the two active Twins return, ordered by id, with camelCase keys and Long ids.
        assertEquals(List.of(first, second), duplicates.stream().map(m -> m.get("id")).toList());
        assertEquals(List.of("Twin", 2L, 5L), List.of(duplicates.get(1).get("title"),
                duplicates.get(1).get("driveId"), duplicates.get(1).get("folderId")));
    }
}
