// Stand-in for the maker's licence library and licence server, which can't be had here. It always
// refuses: license() returns no license, every time, whatever the key, URL, setting, file or date.
package io.ralraro.license.core

import java.net.URL
import java.util.UUID

interface License

data class LicenseV2(val organisationId: String, val insightsServerURL: URL) : License

data class LicenseV3(val organisationId: String, val insightsServerURL: URL, val licenseId: UUID) : License

object RalraroPublicKey {
    const val value = "placeholder, not a key"
}

object LicenseResolver {
    @Suppress("UNUSED_PARAMETER")
    fun license(publicKey: String, licenseUrl: URL?): License? = null
}
