/*
 * Starts the Spring Boot approval-flow service, scanning components in every package under cn.ps1.
 */
package cn.ps1.soar;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 流程审批服务
 */
@SpringBootApplication(scanBasePackages = "cn.ps1")
public class SoarApplication {

    public static void main(String[] args) {
        SpringApplication.run(SoarApplication.class, args);
    }
}
