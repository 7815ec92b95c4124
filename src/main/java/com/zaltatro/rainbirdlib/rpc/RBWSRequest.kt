/*
 * Immutable pending request holding its id, request text, mutable response and callback.
 */
package com.zaltatro.rainbirdlib.rpc

data class RBWSRequest(
    val id: Long,
    val request: String,
    var response: String?,
    val clientCallBack: RBJSONRPCClient.ClientCallback
)
