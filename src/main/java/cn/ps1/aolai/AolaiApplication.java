/*
 * Boots the Spring application and scans cn.ps1.aolai.dao for MyBatis mappers. Under the postgres
 * profile it also adds a DataSource built from the standard datasource properties.
 */
package cn.ps1.aolai;

import javax.sql.DataSource;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;

/**
 * Starts the service
 *
 */
@SpringBootApplication
@MapperScan("cn.ps1.aolai.dao")
public class AolaiApplication {

	public static void main(String[] args) {
		SpringApplication.run(AolaiApplication.class, args);
	}

	/**
	 * The PostgreSQL DataSource, under the name that GmetaService.isPostgres() looks for
	 */
	@Bean
	@Profile("postgres")
	public DataSource dsPostgres(DataSourceProperties props) {
		// Builds the pool from the bound spring.datasource properties, so the settings of the
		// active profile decide which database is used.
		return props.initializeDataSourceBuilder().build();
	}
}
