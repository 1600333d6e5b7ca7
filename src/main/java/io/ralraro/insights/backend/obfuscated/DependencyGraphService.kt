/*
 * Builds, for one repository, a list of service nodes showing which operations each service
 * provides and which covered operations it consumes, grouped by spec type and then by protocol.
 * buildServiceGraph loads stored services through the repository store and asks the resolver for
 * the versions in effect at a given time and branch. It then splits each service's specifications
 * into OpenAPI, AsyncAPI, GraphQL and protobuf groups. Per protocol, provided operations carry the
 * service's own id, while consumed operations carry the id of a provider found among the same
 * resolved services. Operation lists are de-duplicated and sorted, and the nodes are sorted by
 * service id.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.SPEC_TYPE_ASYNCAPI
import io.ralraro.insights.backend.internal.models.domain.SPEC_TYPE_GRAPHQL
import io.ralraro.insights.backend.internal.models.domain.SPEC_TYPE_OPENAPI
import io.ralraro.insights.backend.internal.models.domain.SPEC_TYPE_PROTOBUF
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.AsyncApiOperations
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.AsyncApiServiceGraphOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.GraphQLOperations
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.GraphQLServiceGraphOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.GrpcGraphOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.GrpcOperations
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.OpenApiOperations
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.OpenApiServiceGraphOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceGraphOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceNode
import io.ralraro.insights.backend.internal.models.enums.SpecMode

import java.time.LocalDateTime

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Qualifier("ralraro.DependencyGraphService")
@Service
class DependencyGraphService(
    private val serviceRepository: RepoDataStore,
    private val dependencyResolver: DependencyResolver
) {
    /**
     * Runs in a read-only Spring transaction, so the repository read and the resolver work below
     * share one transaction.
     */
    @Transactional(readOnly = true)
    fun buildServiceGraph(
        repoName: String,
        compareSince: LocalDateTime,
        compareBranch: String?
    ): List<ServiceNode> {
        // The time and branch are passed twice: here to load candidate versions, and again to
        // servicesAsOf to narrow the resolved result to that moment; a null branch is passed
        // through unchanged.
        val previousVersions = serviceRepository.findServices(
            repoName,
            compareSince,
            compareBranch
        )
        // This resolved list has two roles: it supplies the nodes, and it is the only pool
        // searched when a consumed operation needs its provider's id.
        val services = dependencyResolver.resolve(repoName, previousVersions)
            .servicesAsOf(compareSince, compareBranch)

        // Each service becomes one node, and the finished list is ordered with
        // ServiceIdComparator.
        return services.map { service ->
            val serviceId = ServiceKeyFactory.serviceIdFor(
                service.repoId,
                service.ralraroConfigPath
            )

            // Spec types are matched exactly and case-sensitively; a specification with any other
            // type appears in none of the four maps.
            val openApiSpecs = service.specifications.filter { it.specType == SPEC_TYPE_OPENAPI }
            val asyncApiSpecs = service.specifications.filter { it.specType == SPEC_TYPE_ASYNCAPI }
            val graphQlSpecs = service.specifications.filter { it.specType == SPEC_TYPE_GRAPHQL }
            val grpcSpecs = service.specifications.filter { it.specType == SPEC_TYPE_PROTOBUF }

            // Each protocol key gets the full OpenAPI list, so the protocol given to each
            // operation is the key, not the spec's own protocol.
            val openApiGraphs = protocolsOf(openApiSpecs).associate { protocol ->
                protocol to OpenApiOperations(
                    collectProvidedOperations<OpenApiServiceGraphOperation>(openApiSpecs, serviceId, protocol),
                    collectConsumedOperations<OpenApiServiceGraphOperation>(openApiSpecs, services, protocol)
                )
            }

            val asyncApiGraphs = protocolsOf(asyncApiSpecs).associate { protocol ->
                val scoped = asyncApiSpecs.filter { it.protocol.equals(protocol, ignoreCase = true) }
                protocol to AsyncApiOperations(
                    collectProvidedOperations<AsyncApiServiceGraphOperation>(scoped, serviceId, protocol),
                    collectConsumedOperations<AsyncApiServiceGraphOperation>(scoped, services, protocol)
                )
            }

            val graphQlGraphs = protocolsOf(graphQlSpecs).associate { protocol ->
                protocol to GraphQLOperations(
                    collectProvidedOperations<GraphQLServiceGraphOperation>(graphQlSpecs, serviceId, protocol),
                    collectConsumedOperations<GraphQLServiceGraphOperation>(graphQlSpecs, services, protocol)
                )
            }

            val grpcGraphs = protocolsOf(grpcSpecs).associate { protocol ->
                protocol to GrpcOperations(
                    collectProvidedOperations<GrpcGraphOperation>(grpcSpecs, serviceId, protocol),
                    collectConsumedOperations<GrpcGraphOperation>(grpcSpecs, services, protocol)
                )
            }

            // Arguments are positional, so their order must follow the ServiceNode constructor.
            ServiceNode(
                service.repoName,
                serviceId,
                service.repoId,
                service.ralraroConfigPath,
                openApiGraphs,
                asyncApiGraphs,
                graphQlGraphs,
                grpcGraphs
            )
        }.sortedWith(ServiceIdComparator())
    }

    /**
     * Lowercasing before distinct merges protocols that differ only in case, for example "HTTP"
     * and "http" give one "http" key; keys keep first-seen order.
     */
    private fun protocolsOf(specifications: List<ServiceSpecification>): List<String> =
        specifications.map { it.protocol.lowercase() }.distinct()

    /**
     * Only PROVIDE specs count, and every operation is tagged with this service's own id as
     * provider. The safe cast drops any conversion that is not of the requested subtype, and
     * distinct removes repeats by equality.
     */
    private inline fun <reified TServiceGraphOperation : ServiceGraphOperation> collectProvidedOperations(
        specifications: List<ServiceSpecification>,
        serviceId: String,
        protocol: String
    ): List<TServiceGraphOperation> {
        val operations = specifications
            .filter { it.mode == SpecMode.PROVIDE }
            .flatMap { specification ->
                specification.operations.mapNotNull { operation ->
                    operation.toServiceGraphOperation(
                        specification.specId,
                        serviceId,
                        protocol
                    ) as? TServiceGraphOperation
                }
            }
            .distinct()

        return operations.sortOperations()
    }

    private inline fun <reified TServiceGraphOperation : ServiceGraphOperation> collectConsumedOperations(
        specifications: List<ServiceSpecification>,
        services: List<io.ralraro.insights.backend.internal.models.domain.Service>,
        protocol: String
    ): List<TServiceGraphOperation> {
        // Only CONSUME specs and only covered operations count; each operation's provider id is
        // looked up separately, so operations from one spec can point at different providers.
        val operations = specifications
            .filter { it.mode == SpecMode.CONSUME }
            .flatMap { specification ->
                specification.operations
                    .filter { it.isCovered }
                    .mapNotNull { operation ->
                        operation.toServiceGraphOperation(
                            specification.specId,
                            resolveProviderServiceId(specification, operation, services),
                            protocol
                        ) as? TServiceGraphOperation
                    }
            }
            .distinct()

        return operations.sortOperations()
    }

    // GraphQL operations are ordered by descending key, all others ascending.
    private inline fun <reified TServiceGraphOperation : ServiceGraphOperation> List<TServiceGraphOperation>.sortOperations(): List<TServiceGraphOperation> =
        when (TServiceGraphOperation::class) {
            // The match is on the exact type argument, so a subtype of
            // GraphQLServiceGraphOperation used as the type argument would take the ascending
            // branch.
            GraphQLServiceGraphOperation::class -> sortedWith(ReverseOperationKeyComparator())
            else -> sortedWith(OperationKeyComparator())
        }

    // Picks the most recently built service that provides the given operation.
    private fun resolveProviderServiceId(
        specification: ServiceSpecification,
        operation: ServiceSpecificationOperation,
        services: List<io.ralraro.insights.backend.internal.models.domain.Service>
    ): String {
        // A candidate needs a PROVIDE spec with the same specId and at least one operation whose
        // providesFor accepts the consumed operation. When buildTs values tie, maxByOrNull keeps
        // the first in list order. When nothing matches, the id is built from empty repo id and
        // config path.
        val providerService = services
            .filter { service ->
                service.specifications.any { providerSpecification ->
                    providerSpecification.mode == SpecMode.PROVIDE &&
                            providerSpecification.specId == specification.specId &&
                            providerSpecification.operations.any { providerOperation -> providerOperation.providesFor(operation) }
                }
            }
            .distinct()
            .maxByOrNull { it.buildTs }
            ?: return ServiceKeyFactory.serviceIdFor("", "")

        // The provider id is formed the same way as the node ids above, so consumed operations can
        // be linked to nodes by id.
        return ServiceKeyFactory.serviceIdFor(
            providerService.repoId,
            providerService.ralraroConfigPath
        )
    }
}
