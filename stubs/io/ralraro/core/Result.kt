// Stand-in for the maker's core library, which no registry serves: the outcome of one scenario.
package io.ralraro.core

sealed class Result(private val report: String) {
    fun isSuccess(): Boolean = this is Success

    fun reportString(): String = report

    class Success : Result("")

    class Failure(report: String) : Result(report)
}
