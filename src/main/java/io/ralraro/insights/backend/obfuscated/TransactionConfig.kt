/*
 * Enables annotation-driven transactions and supplies a JPA transaction manager built on the
 * application's EntityManagerFactory. Methods marked @Transactional run inside transactions that
 * this manager begins and commits or rolls back.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.persistence.EntityManagerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.orm.jpa.JpaTransactionManager
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.annotation.EnableTransactionManagement

@Configuration
@Qualifier("ralraro.PersistenceConfig")
@EnableTransactionManagement
class TransactionConfig {
    @Bean
    fun transactionManager(entityManagerFactory: EntityManagerFactory): PlatformTransactionManager {
        return JpaTransactionManager(entityManagerFactory)
    }
}
