/*
 * Maps one specification file that a service either provides or consumes, recording where the file
 * lives (repository, branch, path), its type and its protocol. The mode is stored through
 * SpecModeConverter and decides the isTested and isStubbed flags. Each specification belongs to
 * one Service, which is loaded lazily, and it loads its operations eagerly, cascading all
 * persistence actions to them.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.enums.SpecMode
import io.ralraro.insights.backend.obfuscated.SpecModeConverter
import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Convert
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
 * mode and service have no defaults, so every construction must supply them. operations is the
 * inverse side, mapped by the specification field of ServiceSpecificationOperation, which holds
 * the join.
 */
@Entity
@Table(name = "service_specification")
class ServiceSpecification(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,
    @Column(name = "spec_id")
    var specId: String = "",
    @Column(name = "spec_repo_url")
    var specRepoUrl: String? = null,
    @Column(name = "spec_branch")
    var specBranch: String? = null,
    /** path of the specification file */
    @Column(name = "spec_path")
    var specPath: String = "",
    @Column(name = "spec_type")
    var specType: String = "",
    @Column(name = "protocol")
    var protocol: String = "",
    /** driven by ralraro provide & consume */
    @Column(name = "mode")
    @Convert(converter = SpecModeConverter::class)
    var mode: SpecMode, // provide / consume
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_id")
    var service: Service,
    @OneToMany(
        cascade = [CascadeType.ALL],
        fetch = FetchType.EAGER,
        mappedBy = "specification"
    )
    var operations: Set<ServiceSpecificationOperation> = emptySet()
) {
    /**
     * A single mode value backs both flags, so a specification is never both tested and stubbed.
     */
    val isTested: Boolean get() = this.mode == SpecMode.PROVIDE
    val isStubbed: Boolean get() = this.mode == SpecMode.CONSUME
}
