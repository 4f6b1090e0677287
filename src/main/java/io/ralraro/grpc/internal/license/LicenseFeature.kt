/*
 * Gates features on a license: checkLicense throws IllegalStateException, naming the feature,
 * unless the resolver returns a license for RalraroPublicKey.value.
 */
package io.ralraro.grpc.internal.license

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.RalraroPublicKey

enum class LicenseFeature { TEST }

fun LicenseResolver.checkLicense(feature: LicenseFeature) {
    license(RalraroPublicKey.value, null)
        ?: throw IllegalStateException("A valid Ralraro license with the ${feature.name} feature is required")
}
