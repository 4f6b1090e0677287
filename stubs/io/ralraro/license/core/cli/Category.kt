// Stand-in for the maker's licence library, which no registry serves: groups a command in help output.
package io.ralraro.license.core.cli

annotation class Category(val value: String)
