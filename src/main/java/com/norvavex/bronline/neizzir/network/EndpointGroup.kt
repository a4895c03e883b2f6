package com.norvavex.bronline.neizzir.network

/**
 * Named mirror chains; each group lists its [endpoints] in order.
 */
enum class EndpointGroup(val endpoints: List<Endpoint>) {

    /** Web API mirrors. */
    KOLSON(
        listOf(
            Endpoint("cdn", "https://primary.example"),
            Endpoint("cdnru", "https://secondary.example"),
        ),
    ),

    /** Patch Index mirror chain. */
    PATCH_INDEX(
        listOf(
            Endpoint("blackcdn", "https://patches-one.example"),
            Endpoint("br-dl", "https://patches-two.example"),
        ),
    ),

    /** Presence HTTP mirrors. */
    PRESENCE_HTTP(
        listOf(
            Endpoint("presence-ru", "http://203.0.113.10:5012"),
            Endpoint("presence-eu", "http://203.0.113.11:5012"),
        ),
    ),
}
