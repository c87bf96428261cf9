/*
 * Boots the library inside a small Spring Boot app and walks one path through it. It creates a
 * user, issues a token and reads it back, then creates a drive, a folder in it and a movie in that
 * folder, and prints what the paged queries return.
 */
package com.prinemex.common;

import com.prinemex.common.dal.repository.DriveFolderRepository;
import com.prinemex.common.dal.repository.DriveMovieRepository;
import com.prinemex.common.dal.repository.DriveRepository;
import com.prinemex.common.dal.repository.UserRepository;
import com.prinemex.common.entity.Drive;
import com.prinemex.common.entity.DriveFolder;
import com.prinemex.common.entity.DriveMovie;
import com.prinemex.common.entity.User;
import com.prinemex.common.util.TokenUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 示例：调用方的 Spring Boot 应用，扫描 com.prinemex.common，连接 application.yml 中的 MariaDB
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // try-with-resources closes the context, and with it the database connections, when the
        // demo ends.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            UserRepository users = context.getBean(UserRepository.class);
            User user = new User();
            // The timestamp suffix gives each run a fresh username.
            user.setUsername("example_" + System.currentTimeMillis());
            user.setPassword("secret");
            users.insert(user);
            // Re-reading by name supplies the database id that every later step uses.
            user = users.findByUsername(user.getUsername());
            System.out.println("用户: " + user.getId() + " " + user.getUsername());

            String token = TokenUtil.generateToken(user.getId());
            System.out.println("令牌校验得到用户: " + TokenUtil.getUserId(token));

            Drive drive = new Drive();
            drive.setUserId(user.getId());
            drive.setName("我的网盘");
            // The drive insert returns the new id, which links the folder and the movie to this
            // drive.
            Long driveId = context.getBean(DriveRepository.class).insert(drive);
            DriveFolder folder = new DriveFolder();
            folder.setDriveId(driveId);
            folder.setUserId(user.getId());
            folder.setName("电影");
            DriveFolderRepository folders = context.getBean(DriveFolderRepository.class);
            Long folderId = folders.insert(folder);
            DriveMovie movie = new DriveMovie();
            movie.setDriveId(driveId);
            movie.setFolderId(folderId);
            movie.setUserId(user.getId());
            movie.setTitle("示例电影");
            DriveMovieRepository movies = context.getBean(DriveMovieRepository.class);
            movies.insert(movie);

            System.out.println("网盘: " + context.getBean(DriveRepository.class).queryByUserId(user.getId(), 1, 10));
            // Asks for root-level folders, parent 0 per the folder entity; the folder above sets
            // no parent.
            System.out.println("文件夹: " + folders.queryByDriveAndParent(driveId, 0L, user.getId()));
            System.out.println("电影: " + movies.queryByDriveAndFolder(driveId, folderId, user.getId(), 1, 10));
        }
    }
}
