/*
 * Shared string constants for provider kinds, specification types, protocols and async actions.
 * The spec-type values are the lowercase keys that CentralRepoSpecificationOperation compares
 * against its lowercased type column.
 */
package io.ralraro.insights.backend.internal.models.domain

const val DEMO_ORG_ID = "ec62a062-25de-48e0-99e1-d947ede93ad8"

const val PROVIDER_GIT = "git"
const val PROVIDER_FILESYSTEM = "filesystem"

const val SPEC_TYPE_OPENAPI = "openapi"
const val SPEC_TYPE_ASYNCAPI = "asyncapi"
/**
 * Differs from PROTOCOL_GRAPHQL, so spec types and protocols cannot be swapped.
 */
const val SPEC_TYPE_GRAPHQL = "graphqlsdl"
const val SPEC_TYPE_PROTOBUF = "protobuf"

const val PROTOCOL_HTTP = "http"
const val PROTOCOL_KAFKA = "kafka"
const val PROTOCOL_GRAPHQL = "graphql"
const val PROTOCOL_GRPC = "grpc"

const val ASYNC_ACTION_SEND = "send"
const val ASYNC_ACTION_RECEIVE = "receive"
