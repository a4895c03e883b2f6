package com.norvavex.bronline.neizzir.network

/**
 * One request destination inside an [EndpointGroup].
 *
 * [id] is a short label ("cdn", "cdnru", "presence-ru", ...) identifying the endpoint.
 */
data class Endpoint(
    val id: String,
    val baseUrl: String,
)
