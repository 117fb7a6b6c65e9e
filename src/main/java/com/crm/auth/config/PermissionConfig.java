/*
 * Registers the data-scope beans. It scans classes under com.crm that carry @DataScope and maps
 * each entity's MyBatis-Plus table name to its annotation inside a DataScopeTables. That lookup is
 * then injected into the DataScopeInterceptor bean, lazily: MyBatis-Plus creates the interceptor
 * before it has parsed the mappers, so the map is built on the first lookup, once the tables are known.
 */
package com.crm.auth.config;

import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.crm.auth.security.DataScopeInterceptor;
import com.crm.auth.security.DataScopeTables;
import com.crm.base.annotation.DataScope;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.type.filter.AnnotationTypeFilter;

@Configuration
public class PermissionConfig {

    @Bean
    public DataScopeInterceptor dataScopeInterceptor(@Lazy DataScopeTables tables) {
        return new DataScopeInterceptor(tables);
    }

    @Bean
    public DataScopeTables dataScopeTables() {
        // 扫描所有带 @DataScope 注解的实体类，建立 tableName -> 注解 映射
        ClassPathScanningCandidateComponentProvider scanner =
                new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(DataScope.class));

        Map<String, DataScope> byTableName = new LinkedHashMap<>();
        // findCandidateComponents reads class metadata without loading the classes. Class.forName
        // then loads each match so its annotation and table info can be read.
        for (BeanDefinition bd : scanner.findCandidateComponents("com.crm")) {
            try {
                Class<?> clazz = Class.forName(bd.getBeanClassName());
                DataScope anno = clazz.getAnnotation(DataScope.class);
                if (anno == null) continue;
                // TableInfoHelper returns null for classes MyBatis-Plus has no table info for, so
                // those annotated classes are left out of the map.
                TableInfo tableInfo = TableInfoHelper.getTableInfo(clazz);
                if (tableInfo != null) {
                    // LinkedHashMap keeps scan order, and a later class with the same table name
                    // replaces the earlier annotation.
                    byTableName.put(tableInfo.getTableName(), anno);
                }
            } catch (ClassNotFoundException ignored) {
            }
        }
        return new DataScopeTables(byTableName);
    }
}
