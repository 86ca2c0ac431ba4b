/*
 * Posts an IM chat summary request asynchronously, using a JSON body built from the base request
 * for the dialog id plus the processor uid and fixed fields. Callers get the shared instance from
 * create, which overwrites both ids, and then call requestSummary. The body is built when the
 * request is sent, so the ids from the most recent create are the ones used. On failure the
 * callback gets false and null. A response is printed, and the callback is not called.
 */
package ctrip.android.tour.im.sender

import ctrip.android.httpv2.CTHTTPRequest
import ctrip.android.tour.business.config.RequestUrlsEnum
import ctrip.android.tour.business.sender.BaseSend
import ctrip.android.tour.business.sender.TourHttpCallBack
import ctrip.android.tour.business.sender.TourHttpFailure
import ctrip.android.tour.business.sender.TourSenderModuleCode
import ctrip.android.tour.business.sender.TourServerSenderManager
import org.json.JSONObject

class GetIMChatSummarySend : BaseSend() {
    /**
     * Holds the handle from the most recent post. Each call replaces it.
     */
    private var request: CTHTTPRequest<Any?>? = null
    private var processorUid: String? = null
    private var dialogId: String? = null

    fun requestSummary(callback: BaseSend.CallBackObject?) {
        val requestJson = buildRequestJson()
        request = TourServerSenderManager.asyncPostWithTimeout(
            TourSenderModuleCode.TOUR_NATIVE_IM,
            RequestUrlsEnum.IndexGetIMChatSummary,
            requestJson,
            object : TourHttpCallBack() {
                override fun onFailure(tourHttpFailure: TourHttpFailure) {
                    callback?.CallbackFunction(false, null)
                }

                override fun onResponse(response: String) {
                    print(response)
                }
            },
        )
    }

    private fun buildRequestJson(): String {
        val jsonObject: JSONObject = buildBaseJSONRequest(dialogId)
        // If a put throws, the error is printed and the partly filled object is still returned.
        try {
            jsonObject.put("ProcessorUid", processorUid)
            jsonObject.put("needPermission", false)
            jsonObject.put("AppSource", "VtmApp")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

    companion object {
        /**
         * Created on the first call to create and then reused, so every caller shares the same
         * ids.
         */
        private var instance: GetIMChatSummarySend? = null

        // Reuses one shared instance and updates its ids on every call
        @JvmStatic
        fun create(uid: String, dialogid: String): GetIMChatSummarySend {
            if (instance == null) {
                instance = GetIMChatSummarySend()
            }
            instance?.processorUid = uid
            instance?.dialogId = dialogid
            return instance as GetIMChatSummarySend
        }
    }
}
