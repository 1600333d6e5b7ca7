/*
 * Maps the central_repo_build table to a JPA entity that records one published build of a
 * repository branch, with its report data held as a single string and an optional publisher.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.LocalDateTime

/**
 * The id stays 0 until the database identity column assigns it, and buildTs defaults to the moment
 * the object is constructed.
 */
@Entity
@Table(name = "central_repo_build")
class CentralRepoBuild (

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "org_id")
    var orgId: String = "",

    @Column(name = "repo_id")
    var repoId: String = "",

    @Column(name = "repo_name")
    var repoName: String = "",

    @Column(name = "repo_url")
    var repoUrl: String = "",

    @Column(name = "branch_name")
    var branchName: String = "",

    @Column(name = "report_data")
    var reportData: String = "",

    @Column(name = "published_by", nullable = true)
    var publishedBy: String? = null,

    @Column(name = "build_ts")
    var buildTs: LocalDateTime = LocalDateTime.now()
)
