package com.zalvovan.auth

import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The auth server's channel links, on its gateway: a channel account, proven by its credential in
 * params, set for a player (POST .../players/{playerID}/channels/{channelCode}), and the players
 * of several accounts of a channel (.../profiles). The callback gets the answer's JSON, {} when
 * there is none; an HTTP error status becomes 65538 with that status as the detail code.
 */
object ChannelNetwork {
    private const val TAG = "ChannelNetwork"
    /**
     * Player "p1" with channel 3 gives "/mobileauth/v2/players/p1/channels/3".
     */
    private const val CHANNELS_PATH = "/mobileauth/v2/players/%s/channels/%s"

    /**
     * Links the account to playerID, or, when targetPlayerID is another player that holds it, hands
     * this device to that player.
     */
    fun setChannel(gatewayUrlAuth: String, gameCode: String, playerID: String?, deviceKey: String?, gameToken: String?,
                   channelCode: Int, targetPlayerID: String?, deviceId: String?, params: Map<String, String?>,
                   callback: (Result, JSONObject) -> Unit) {
        // Null params are sent as "", not dropped. The fixed keys are put afterwards, so they
        // replace params of the same name.
        val body = JSONObject(params.mapValues { it.value.orEmpty() })
            .put("gameCode", gameCode).put("deviceKey", deviceKey.orEmpty()).put("gameToken", gameToken.orEmpty())
            .put("targetPlayerId", targetPlayerID.orEmpty()).put("deviceId", deviceId.orEmpty())
        post(gatewayUrlAuth + CHANNELS_PATH.format(playerID.orEmpty(), channelCode), body, callback)
    }

    /** The players that hold these accounts of the channel: resultData.players[{playerId, <idKey>}]. */
    fun profiles(gatewayUrlAuth: String, playerID: String?, code: String, gameCode: String, channelIDList: List<String>,
                 gameToken: String?, callback: (Result, JSONObject) -> Unit) {
        val body = JSONObject().put("gameCode", gameCode).put("gameToken", gameToken.orEmpty())
            .put("channelIds", JSONArray(channelIDList))
        // The same path as setChannel plus "/profiles"; here the channel code is already a string.
        post(gatewayUrlAuth + CHANNELS_PATH.format(playerID.orEmpty(), code) + "/profiles", body, callback)
    }

    private fun post(url: String, body: JSONObject, callback: (Result, JSONObject) -> Unit) {
        Log.d(TAG, "POST $url")
        val task = HttpAsyncTask(url, "POST")
        task.addHeader("Accept", "application/json")
        task.execute(body) { result, response ->
            val json = try {
                // A null, empty or non-JSON answer becomes {}, so the callback always gets an
                // object.
                JSONObject(response.orEmpty())
            } catch (_: JSONException) {
                JSONObject()
            }
            val status = result.httpStatusCode
            // A failure with status 0 (no HTTP answer) passes through unchanged. A failure with
            // status 404 becomes Result(65538, 404, message) with httpStatusCode 404.
            callback(if (result.isSuccess || status == 0) result else Result(65538, status, result.message).setHttpStatusCode(status), json)
        }
    }
}
