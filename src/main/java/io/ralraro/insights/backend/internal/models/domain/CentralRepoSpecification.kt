/*
 * Maps a central_repo_specification row to a JPA entity. Each row belongs lazily to one
 * CentralRepo and owns a set of operations. Those operations load eagerly with it and are saved or
 * removed along with it through cascade ALL.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.Table

/**
 * centralRepo has no default, so every construction must supply the owning repository. id stays 0
 * until the IDENTITY column assigns one on insert.
 */
@Entity
@Table(name = "central_repo_specification")
class CentralRepoSpecification(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0L,

    @Column(name = "spec_id")
    var specId: String = "",

    @Column(name = "spec_path")
    var specPath: String = "",

    @Column(name = "type")
    var type: String = "",

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "central_repo_id")
    var centralRepo: CentralRepo,

    @OneToMany(mappedBy = "specification", cascade = [CascadeType.ALL], fetch = FetchType.EAGER)
    var operations: Set<CentralRepoSpecificationOperation> = emptySet()
)
