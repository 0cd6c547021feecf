/*
 * Spring Boot entry point that also turns on the @Scheduled jobs of ActivityTasks and registers
 * the tk.mybatis mappers. It builds the one Redisson client from spring.redis.host and
 * spring.redis.port.
 */
package com.syrizo.activity.sal;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;
import tk.mybatis.spring.annotation.MapperScan;

/**
 * 启动类：扫描 activity 与 sal 两个模块及 mapper
 */
@SpringBootApplication(scanBasePackages = "com.syrizo.activity")
@MapperScan("com.syrizo.activity.dal.mapper")
@EnableScheduling
public class ActivityApplication {

    public static void main(String[] args) {
        SpringApplication.run(ActivityApplication.class, args);
    }

    /**
     * RedisDLock 使用的 redisson 客户端
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${spring.redis.host}") String host, @Value("${spring.redis.port}") int port) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + host + ":" + port);
        return Redisson.create(config);
    }
}
