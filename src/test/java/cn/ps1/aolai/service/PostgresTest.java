package cn.ps1.aolai.service;

import org.springframework.test.context.ActiveProfiles;

/**
 * The jobs of JobsTest on PostgreSQL: upsert, the schema prefix, casts in the select list
 */
@ActiveProfiles("postgres")
class PostgresTest extends JobsTest {
}
