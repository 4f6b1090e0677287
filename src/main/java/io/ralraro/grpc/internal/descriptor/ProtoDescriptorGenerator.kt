/*
 * Compiles one .proto with protoc from the protoc-jar library into a binary FileDescriptorSet file
 * at the given path, which ProtoFileParser then reads; if protoc fails, this throws with protoc's
 * own output.
 */
package io.ralraro.grpc.internal.descriptor

import com.github.os72.protocjar.Protoc
import io.ralraro.grpc.internal.utils.GrpcUtils
import java.io.ByteArrayOutputStream
import java.io.File

object ProtoDescriptorGenerator {
    /**
     * Writes the descriptor set of the proto and all its imports, running protoc at the version that
     * PROTOC_VERSION names.
     */
    fun generateDescriptorSet(protoPath: String, descriptorPath: String) {
        val proto = File(protoPath).absoluteFile
        // The proto's own folder is searched first, then each path given to
        // GrpcUtils.addImportPath, so an import resolves from either place; with --include_imports
        // the set also holds every imported file.
        val args = listOf(
            "-v${System.getProperty("PROTOC_VERSION", "3.11.4")}",
            "--include_imports",
            "--descriptor_set_out=$descriptorPath",
            "-I${proto.parent}",
        ) + GrpcUtils.importPaths().map { "-I$it" } + proto.path
        // One buffer takes both the output and the error stream, so the exception message shows
        // protoc's diagnostics.
        val output = ByteArrayOutputStream()
        if (Protoc.runProtoc(args.toTypedArray(), output, output) != 0) {
            throw IllegalStateException("protoc failed for $protoPath: $output")
        }
    }
}
