/*
 * Calls Api.sair, returning its JSON as success or any thrown exception as failure.
 */
package com.dalvelio.gps

import org.json.JSONObject

suspend fun sairDaContaResult(token: String): Result<JSONObject> =
    runCatching { Api.sair(token) }
