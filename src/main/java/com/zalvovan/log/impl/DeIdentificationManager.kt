/*
 * Replaces personal fields in JSON log objects with salted SHA-256 digests. The key list starts
 * from SDK-type defaults at init and is rebuilt whenever the remote platform setting string
 * changes. Each getDeIdentificationLog call rechecks that setting first, so a change takes effect
 * on that same log. Hashing is done on a copy, so the caller's object is never modified. For
 * non-game logs, the keys inside the nested I_LogDes object are checked in place of the I_LogDes
 * key itself.
 */
package com.zalvovan.log.impl

import android.util.Log

import com.zalvovan.Configuration
import com.zalvovan.base.PlatformDetails
import com.zalvovan.util.Utils

import org.json.JSONObject

object DeIdentificationManager {
    private const val TAG = "DeIdentificationManager"
    private const val KEY_LOG_DES = "I_LogDes"

    /**
     * Appended after each value before hashing, so "abc" is hashed as "abc" followed by this salt.
     */
    private const val SHA256_SALT = "J05LzzS158OPcv4I4PU7hRRR4JS49eh0"

    /**
     * Default keys, used only when the SDK type is NChina; other SDK types start with an empty
     * list.
     */
    private val NCHINA_LOG_DE_IDENTIFICATION_LIST = arrayOf(
        "I_UDID",
        "I_PlatformADID",
        "I_NMHMID",
        "I_NMOAID",
        "I_PID",
        "IP",
        "I_NMMobileIP",
        "I_City",
        "I_CountryCD",
        "I_JoinedCountryCode",
        "I_LanguageCD",
        "I_NMAppSetID",
        "I_Region",
        "I_NMCharacterID",
        "I_ConnectIP",
        "PlatformADID",
        "ActionChannelUserId",
        "payOrderNo",
        "marketOrderNo"
    )

    /**
     * Holds the last remote string seen. Because it starts empty, an absent or empty setting on
     * the first check triggers no rebuild and the defaults stay.
     */
    private var preLogDeIdentificationListStrFromGMC2: String = ""

    /**
     * After init this list is replaced as a whole rather than edited.
     */
    private lateinit var logDeIdentificationList: ArrayList<String>

    init {
        makeLogDeIdentificationList()
    }

    private fun makeLogDeIdentificationList() {
        logDeIdentificationList = ArrayList()

        val sdkType: Configuration.SDKType = Configuration.getSDKType()
        if (sdkType == Configuration.SDKType.NChina) {
            logDeIdentificationList.addAll(NCHINA_LOG_DE_IDENTIFICATION_LIST)
        }
        Log.d(TAG, "makeLogDeIdentificationList : $logDeIdentificationList")

    }

    /**
     * I_LogDes 이랑 로그 내부에도 동일한 키 값이 있으면 둘다 처리함
     */
    /**
     * 로그의 deIdentification 처리
     * @param jsonObj
     * @param isGameLog
     * @return deIdentification Log
     */
    fun getDeIdentificationLog(jsonObj: JSONObject, isGameLog: Boolean = false): JSONObject {
        val tag = "[getDeIdentificationLog${if (isGameLog) "-Game" else ""}]"
        checkDeIdentificationKeyListFromGMC2()
        if (logDeIdentificationList.isEmpty()) {
            //logDeIdentificationList 가 비어 있으면 originLog 로 리턴함
            Log.d(TAG, "$tag logDeIdentificationList is empty. originLog is returned : $jsonObj")
            return jsonObj
        }
        Log.d(TAG, "$tag originLog keys : ${jsonObj.names()}")

        // The round trip through toString makes a deep copy, nested I_LogDes included.
        val cloneJsonObj = JSONObject(jsonObj.toString())    //clone jsonObj
        // For game logs I_LogDes counts as an ordinary top-level key; since its value is an
        // object, not a string, it is never hashed.
        cloneJsonObj.keys().forEach { topKey ->
            if (isGameLog != true && topKey == KEY_LOG_DES) {
                val logDesObj = cloneJsonObj.optJSONObject(KEY_LOG_DES)
                logDesObj?.keys()?.forEach { logDesKey ->
                    putDeIdentificationValue(logDesKey, logDesObj)
                }
            } else {
                putDeIdentificationValue(topKey, cloneJsonObj)
            }
        }
        Log.d(TAG, "$tag deIdentificationLog : $cloneJsonObj")
        return cloneJsonObj
    }

    private fun putDeIdentificationValue(targetKey: String, targetJsonObj: JSONObject) {
        try {
            // Keys are matched exactly and case-sensitively. Non-string or empty values are left
            // as they are, so a numeric I_PID of 123 stays 123. Any exception is printed and that
            // key is skipped.
            if (logDeIdentificationList.contains<String>(targetKey)) {
                val value = targetJsonObj[targetKey]
                Log.d(TAG, "targetKey: $targetKey")
                if (value is String && value.length > 0) {
                    val sha256 = Utils.getSHA256Digit("$value$SHA256_SALT")
                    targetJsonObj.put(targetKey, sha256)
                    Log.d(TAG, "## deIdentification: $targetKey")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    private fun checkDeIdentificationKeyListFromGMC2() {
        // The setting is a comma list such as " I_UDID,IP ", which becomes [I_UDID, IP]. Only the
        // ends of the whole string are trimmed, so a space after a comma stays part of the next
        // key.
        var deIdentificationListStrFromGMC = PlatformDetails.get("logDeIdentificationListAOS") ?: ""

        //received new deIdentificationListStr
        if (preLogDeIdentificationListStrFromGMC2 != deIdentificationListStrFromGMC) {
            preLogDeIdentificationListStrFromGMC2 = deIdentificationListStrFromGMC
            // These two calls run before the new list is built and swapped in.
            CommonLogManager.getInstance().responseUpdateEventOnMainThread()
            CommonLogManager.getInstance().updateLogContext()

            // A changed but empty remote string leaves the list empty, which also drops the
            // SDK-type defaults.
            // The new list is filled before it replaces the old one, so a log being read on another
            // thread never sees it half made.
            val newList = ArrayList<String>()
            if (deIdentificationListStrFromGMC.isNotEmpty()) {
                val trimmedKeyList = deIdentificationListStrFromGMC.trim()
                val keyList = trimmedKeyList.split(",")
                newList.addAll(keyList)
                Log.d(TAG, "updateLogDeIdentificationList : $newList")
            }
            logDeIdentificationList = newList
        }
    }
}
