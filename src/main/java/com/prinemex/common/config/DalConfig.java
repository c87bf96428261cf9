/*
 * Sets up MyBatis-Plus paging for MariaDB and, once the JdbcTemplate is injected, runs the
 * create-table statement each mapper exposes as CREATE_TABLE_SQL. Paged mapper queries go through
 * the interceptor bean, while table creation goes straight through JDBC during bean
 * initialisation.
 */
package com.prinemex.common.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.prinemex.common.dal.mapper.DailyRecommendMapper;
import com.prinemex.common.dal.mapper.DriveFolderMapper;
import com.prinemex.common.dal.mapper.DriveMapper;
import com.prinemex.common.dal.mapper.DriveMovieMapper;
import com.prinemex.common.dal.mapper.IconMapper;
import com.prinemex.common.dal.mapper.LoginLogMapper;
import com.prinemex.common.dal.mapper.TmdbCacheMapper;
import com.prinemex.common.dal.mapper.TmdbScraperLogMapper;
import com.prinemex.common.dal.mapper.TokenMapper;
import com.prinemex.common.dal.mapper.UserMapper;
import com.prinemex.common.dal.mapper.UserOpenlistMapper;

import java.util.List;

import jakarta.annotation.PostConstruct;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据访问层配置：注册分页插件，启动时执行各 Mapper 的建表 SQL
 */
@Configuration
@RequiredArgsConstructor
public class DalConfig {

    private final JdbcTemplate jdbcTemplate;

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The pagination interceptor writes the paging clause in MariaDB syntax, whatever database
        // is connected.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }

    /**
     * Runs once after construction. Statements execute one at a time in list order. An exception
     * from any of them stops the remaining tables from being created and makes bean creation, and
     * so context startup, fail.
     */
    @PostConstruct
    public void createTables() {
        List.of(UserMapper.CREATE_TABLE_SQL, TokenMapper.CREATE_TABLE_SQL, LoginLogMapper.CREATE_TABLE_SQL,
                DriveMapper.CREATE_TABLE_SQL, DriveFolderMapper.CREATE_TABLE_SQL, DriveMovieMapper.CREATE_TABLE_SQL,
                IconMapper.CREATE_TABLE_SQL, DailyRecommendMapper.CREATE_TABLE_SQL, TmdbCacheMapper.CREATE_TABLE_SQL,
                TmdbScraperLogMapper.CREATE_TABLE_SQL, UserOpenlistMapper.CREATE_TABLE_SQL)
                .forEach(jdbcTemplate::execute);
    }
}
