/*
 * HTTP failure with its status code, 0 when no endpoint answered.
 */
package com.norvavex.bronline.neizzir.shop

class ShopHttpException(
    val status: Int,
    message: String,
) : IllegalStateException(message)
