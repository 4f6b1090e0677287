/*
 * Walks a directory tree for OpenAPI and AsyncAPI specification files and reports each one by its
 * path relative to the searched root. findSpecFiles sorts files into the two kinds by extension
 * and content. scanCentralRepo then turns each OpenAPI file into an entry listing its path, method
 * and response-code operations, and hands the AsyncAPI files to asyncApiEntries. Both lists are
 * joined, OpenAPI first, into a CentralRepoReport.
 */
package io.ralraro.reporter.internal

import io.ralraro.reporter.generated.dto.central_repo.CentralRepoReport
import io.ralraro.reporter.generated.dto.central_repo.CentralRepoSpecEntry
import io.ralraro.reporter.generated.dto.central_repo.OpenAPISpecificationOperation
import io.ralraro.reporter.internal.support.asyncApiEntries
import io.ralraro.reporter.internal.support.hasAsyncApiExtension
import io.ralraro.reporter.internal.support.isAsyncApiContent
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.parser.core.models.ParseOptions
import io.swagger.v3.parser.core.models.SwaggerParseResult
import org.yaml.snakeyaml.Yaml
import java.io.File

class SpecFileScanner {
    private fun isOpenApiFile(path: String): Boolean {
        return try {
            // The content must load as a mapping with a top-level openapi key, so a document with
            // only a swagger key is not counted. An empty file, or a list or scalar at the top,
            // fails the cast; any error is printed and the file is treated as not OpenAPI.
            File(path).reader().use { reader ->
                val data = Yaml().load<Any>(reader) as Map<*, *>
                data.containsKey("openapi")
            }
        } catch (t: Throwable) {
            println("Could not parse $path: ${t.message}")
            false
        }
    }

    fun scanCentralRepo(path: String = ""): CentralRepoReport? {
        // An empty path resolves to the current working directory, so the default scans from
        // there.
        val searchPath = File(path).canonicalPath
        println("Searching for specification files at: $searchPath")

        val foundFiles = findSpecFiles(searchPath)

        val openApi = openApiEntries(foundFiles[SpecType.OPENAPI].orEmpty(), searchPath)
        val asyncApi = asyncApiEntries(foundFiles[SpecType.ASYNCAPI].orEmpty(), searchPath)

        return CentralRepoReport()
            .withSpecifications(openApi + asyncApi)
    }

    private fun openApiEntries(
        files: List<File>,
        basePath: String
    ): List<CentralRepoSpecEntry> {
        val base = File(basePath).absoluteFile
        val parser = OpenAPIV3Parser()

        // Every OpenAPI file gets an entry, and one whose parse yields no model gets an empty
        // operation list. The canonical path is given as the location so that relative references
        // resolve from the file's own directory.
        return files.map { file ->
            val result = parser.readContents(
                file.readText(),
                null,
                createParseOptions(),
                file.canonicalPath
            )

            val operations = extractOperations(result)

            CentralRepoSpecEntry()
                .withSpecification(file.relativeTo(base).path)
                .withSpecType("OPENAPI")
                .withOperations(operations)
        }
    }

    private fun extractOperations(result: SwaggerParseResult?): List<OpenAPISpecificationOperation> {
        val openAPI = result?.openAPI ?: return emptyList()

        val operations = mutableListOf<OpenAPISpecificationOperation>()

        // One operation per path, method and numeric response code. Non-numeric keys such as
        // "default" or "2XX" are dropped, so GET /pets with 200, 404 and default gives two
        // operations. A spec with no paths, or an operation with no responses, adds none.
        openAPI.paths.orEmpty().forEach { (path, pathItem) ->
            pathItem.readOperationsMap().forEach { (method, operation) ->
                operation.responses.orEmpty().keys.forEach { responseCode ->
                    responseCode.toIntOrNull()?.let { code ->
                        operations.add(
                            OpenAPISpecificationOperation()
                                .withPath(path)
                                .withMethod(method.name)
                                .withResponseCode(code)
                        )
                    }
                }
            }
        }

        return operations
    }

    /**
     * A fresh options object for each file, asking the parser to resolve references, including
     * those in request bodies and responses.
     */
    private fun createParseOptions(): ParseOptions {
        return ParseOptions().apply {
            setResolve(true)
            setResolveRequestBody(true)
            setResolveResponses(true)
        }
    }

    fun hasSpecExtension(path: String): Boolean {
        // Matching is case-sensitive on the end of the trimmed path: "pets.yaml" matches, but
        // "PETS.YAML" and "pets.yaml.bak" do not.
        return specExtensions.any { ext ->
            path.trim().endsWith(".${ext}")
        }
    }

    private fun findSpecFiles(
        path: String
    ): Map<SpecType, List<File>> {
        val openApiFiles = mutableListOf<File>()
        val asyncApiFiles = mutableListOf<File>()
        // listFiles gives null when the path is not a readable directory, and that is treated as
        // no files. The listing is not sorted, so the order of entries follows the filesystem.
        val files = File(path).listFiles() ?: emptyArray()
        files.forEach { file ->
            if (file.isDirectory) {
                val subDirectoryFiles = findSpecFiles(file.canonicalPath)
                openApiFiles.addAll(subDirectoryFiles[SpecType.OPENAPI].orEmpty())
                asyncApiFiles.addAll(subDirectoryFiles[SpecType.ASYNCAPI].orEmpty())
            } else {
                // The two kinds are checked independently, so a file that passes both checks lands
                // in both lists.
                if (hasSpecExtension(file.canonicalPath) && isOpenApiFile(file.canonicalPath)) {
                    openApiFiles.add(file)
                }
                if (hasAsyncApiExtension(file.canonicalPath) && isAsyncApiContent(file.canonicalPath)) {
                    asyncApiFiles.add(file)
                }
            }
        }
        return mapOf(
            SpecType.OPENAPI to openApiFiles,
            SpecType.ASYNCAPI to asyncApiFiles
        )
    }
}
