/*
 * Mutable tree describing a central repository: a list of specifications, each with its type and
 * its operations given as path, method and response code. The with setters return the same
 * instance, so entries can be built in one chain. AsyncApiSupport fills entries with the channel
 * as path and the action as method, and ReportSetBuilder counts entries and operations per spec
 * type.
 */
package io.ralraro.reporter.generated.dto.central_repo

class CentralRepoReport {
    var specifications: List<CentralRepoSpecEntry>? = null

    fun withSpecifications(specifications: List<CentralRepoSpecEntry>) = apply { this.specifications = specifications }
}

class CentralRepoSpecEntry {
    var specification: String? = null
    var specType: String? = null
    var operations: List<OpenAPISpecificationOperation>? = null

    fun withSpecification(specification: String) = apply { this.specification = specification }

    fun withSpecType(specType: String) = apply { this.specType = specType }

    fun withOperations(operations: List<OpenAPISpecificationOperation>) = apply { this.operations = operations }
}

class OpenAPISpecificationOperation {
    var path: String? = null
    var method: String? = null
    var responseCode: Int? = null

    fun withPath(path: String) = apply { this.path = path }

    fun withMethod(method: String) = apply { this.method = method }

    fun withResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }
}
