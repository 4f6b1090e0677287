// Stand-in for the maker's test library, which no registry serves: asserts on a scenario's Result.
package io.ralraro.test

import io.ralraro.core.Result

class ResultAssert(private val result: Result) {
    fun isSuccess() {
        if (!result.isSuccess()) throw AssertionError(result.reportString())
    }

    companion object {
        fun assertThat(result: Result) = ResultAssert(result)
    }
}
