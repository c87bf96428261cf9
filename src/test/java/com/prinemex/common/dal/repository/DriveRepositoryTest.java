/*
 * Integration tests run in the full Spring context against a real database and check drive and
 * drive-folder persistence through the repositories. JdbcTemplate is used to shift timestamps that
 * the repositories give no way to set. Each test instance draws a random user id, and every lookup
 * and assertion is scoped to that id, so rows from earlier runs rarely collide. Helpers build
 * entities with fixed storage fields and return the generated ids, which later steps feed into
 * finds, updates and deletes in the order the assertions depend on.
 */
package com.prinemex.common.dal.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinemex.common.dal.dataobject.DriveDO;
import com.prinemex.common.entity.Drive;
import com.prinemex.common.entity.DriveFolder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class DriveRepositoryTest {

    /**
     * Random id below one billion. JUnit creates a new instance per test method by default, so
     * each test gets its own owner, and userId + 1 serves as a different owner for ownership
     * checks.
     */
    private final long userId = ThreadLocalRandom.current().nextLong(1_000_000_000L);

    @Autowired
    private DriveRepository driveRepository;

    @Autowired
    private DriveFolderRepository driveFolderRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Inserts a drive owned by this test's user with storage id "3" and mount path "/uc", which
     * the first test reads back, and returns the id from insert. A null logoUrl creates a drive
     * without a logo.
     */
    private Long newDrive(String name, String logoUrl) {
        Drive drive = new Drive();
        drive.setUserId(userId);
        drive.setName(name);
        drive.setLogoUrl(logoUrl);
        drive.setOpenlistStorageId("3");
        drive.setOpenlistMountPath("/uc");
        return driveRepository.insert(drive);
    }

    /**
     * Owner is passed separately from the drive so a test can put another user's folder in the
     * same drive. A parentId of 0 marks a root-level folder here, and sortOrder decides listing
     * order.
     */
    private Long newFolder(Long driveId, Long owner, Long parentId, String name, int sortOrder, int depth) {
        DriveFolder folder = new DriveFolder();
        folder.setDriveId(driveId);
        folder.setUserId(owner);
        folder.setParentId(parentId);
        folder.setName(name);
        folder.setSortOrder(sortOrder);
        folder.setDepth(depth);
        return driveFolderRepository.insert(folder);
    }

    /**
     * Reduces data objects to their ids so membership checks can use the Long ids that insert
     * returned.
     */
    private List<Long> ids(List<DriveDO> drives) {
        return drives.stream().map(DriveDO::getId).toList();
    }

    @Test
    void driveRecordsListingAndOwnerDelete() {
        Long first = newDrive("first", null);
        Long second = newDrive("second", null);
        // Backdates the first drive by a day so creation order is unambiguous even if both inserts
        // land in the same clock tick; the listing below is expected newest first.
        jdbcTemplate.update("UPDATE wp_drive SET create_time = create_time - INTERVAL 1 DAY WHERE id = ?", first);

        Drive drive = driveRepository.findById(first);
        // newDrive never sets a status, so "active" is what the insert path leaves by default.
        assertEquals(List.of("first", "3", "/uc", "active"), List.of(drive.getName(),
                drive.getOpenlistStorageId(), drive.getOpenlistMountPath(), drive.getStatus()));
        // Page 1 with size 1 must hold only the newer drive, second. The row maps use camelCase
        // keys such as openlistMountPath.
        List<Map<String, Object>> page = driveRepository.queryByUserId(userId, 1, 1);
        assertEquals(1, page.size());
        assertEquals(second, page.get(0).get("id"));
        assertEquals("/uc", page.get(0).get("openlistMountPath"));
        assertEquals(2, driveRepository.countByUserId(userId));

        // Each update returns true when it changes the row, and the reread below checks that all
        // three took effect together.
        assertTrue(driveRepository.update(first, "renamed", "desc", null));
        assertTrue(driveRepository.updateStats(first, 2, 3, 100L));
        assertTrue(driveRepository.updateStatus(first, "disabled"));
        drive = driveRepository.findById(first);
        assertEquals(List.of("renamed", "desc", 2, 3, 100L, "disabled"), List.of(drive.getName(),
                drive.getDescription(), drive.getFolderCount(), drive.getFileCount(), drive.getTotalSize(),
                drive.getStatus()));

        // Deleting with another owner's id returns false and leaves the row, so delete filters on
        // both id and user.
        assertFalse(driveRepository.delete(first, userId + 1));
        assertNotNull(driveRepository.findById(first));
        assertTrue(driveRepository.delete(first, userId));
        assertNull(driveRepository.findById(first));
    }

    @Test
    void logoLifecycle() {
        Long withLogo = newDrive("logo", "logo.png");
        Long withoutLogo = newDrive("plain", null);
        // updateLogoAccessTime returns false for the drive without a logo URL.
        assertFalse(driveRepository.updateLogoAccessTime(withoutLogo));

        // Marking the logo as recycling moves the drive from the normal list to the recycling
        // list; the two finders are checked as disjoint.
        driveRepository.updateLogoStatusToRecycling(withLogo);
        assertTrue(ids(driveRepository.findDrivesWithLogoRecycling()).contains(withLogo));
        assertFalse(ids(driveRepository.findDrivesWithLogoNormal()).contains(withLogo));
        assertEquals("recycling", driveRepository.findById(withLogo).getLogoStatus());

        // Recording an access turns a recycling logo back to normal and sets the access time.
        assertTrue(driveRepository.updateLogoAccessTime(withLogo));
        assertTrue(ids(driveRepository.findDrivesWithLogoNormal()).contains(withLogo));
        assertFalse(ids(driveRepository.findDrivesWithLogoRecycling()).contains(withLogo));
        Drive read = driveRepository.findById(withLogo);
        assertEquals("normal", read.getLogoStatus());
        assertNotNull(read.getLogoLastAccessTime());
        // The entity from findById and the data object from getById must agree on the access time.
        assertEquals(driveRepository.getById(withLogo).getLogoLastAccessTime(), read.getLogoLastAccessTime());

        // deleteLogo clears both the URL and the access time, and afterwards the drive appears in
        // neither logo list.
        assertTrue(driveRepository.deleteLogo(withLogo));
        DriveDO drive = driveRepository.getById(withLogo);
        assertNull(drive.getLogoUrl());
        assertNull(drive.getLogoLastAccessTime());
        assertFalse(ids(driveRepository.findDrivesWithLogoNormal()).contains(withLogo));
        assertFalse(ids(driveRepository.findDrivesWithLogoRecycling()).contains(withLogo));
    }

    @Test
    void folderTreeAndDeleteRules() {
        Long driveId = newDrive("tree", null);
        // late is inserted before early but has a higher sortOrder, so the root listing comes out
        // early, late rather than in insert order.
        Long late = newFolder(driveId, userId, 0L, "late", 2, 0);
        Long early = newFolder(driveId, userId, 0L, "early", 1, 0);
        Long child = newFolder(driveId, userId, late, "child", 0, 1);
        // Folder in the same drive owned by userId + 1; it must be left out of every count and
        // listing for userId.
        Long foreign = newFolder(driveId, userId + 1, 0L, "foreign", 0, 0);

        assertEquals("late", driveFolderRepository.findById(late).getName());
        assertEquals(List.of("early", "late"), driveFolderRepository.queryByDriveAndParent(driveId, 0L, userId)
                .stream().map(m -> m.get("name")).toList());
        // Two root folders for this user: foreign is also at root but is excluded by owner.
        // countByDrive gives 3 because child counts and foreign does not.
        assertEquals(2, driveFolderRepository.countByDriveAndParent(driveId, 0L, userId));
        assertEquals(3, driveFolderRepository.countByDrive(driveId, userId));
        // Ordering by sortOrder alone would put child (0) first. The expected early, late, child
        // instead places the upper level before its children.
        assertEquals(List.of("early", "late", "child"), driveFolderRepository.queryAllByDrive(driveId, userId)
                .stream().map(m -> m.get("name")).toList());

        assertTrue(driveFolderRepository.update(early, "renamed", "desc", 0L));
        assertEquals("renamed", driveFolderRepository.findById(early).getName());
        // Stores 1 subfolder and 2 files for late. The file count 2 exists only in these stored
        // stats, and delete refuses with an IllegalStateException whose message reports both
        // counts.
        assertTrue(driveFolderRepository.updateStats(late, 1, 2, 10L));
        IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> driveFolderRepository.delete(late, userId));
        assertTrue(error.getMessage().contains("子文件夹：1，文件：2"), error.getMessage());
        // Deleting another owner's folder returns false rather than throwing; the leaf child has
        // no counts and is deleted.
        assertFalse(driveFolderRepository.delete(foreign, userId));
        assertTrue(driveFolderRepository.delete(child, userId));
        assertNull(driveFolderRepository.findById(child));
    }
}
