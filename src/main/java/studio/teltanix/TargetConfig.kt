/*
 * Holds compile-time string constants: the distribution channel name and keys for analytics and
 * messaging services.
 */
package studio.teltanix

object TargetConfig {

    const val FLURRY_API_KEY: String = "YOUR_FLURRY_API_KEY"

    /**
     * 发行渠道
     */
    const val DISTRIBUTION_CHANNEL: String = "newop"
    /**
     * talkingdata
     */
    const val TALKING_DATA_APP_KEY: String = "YOUR_TALKING_DATA_APP_KEY"

    const val GCM_SENDER_ID: String = ""
}
