// Stand-in for the maker's security library, which no registry serves: only what this project calls.
package io.confluent.security.roledefinitions;

/** An operation a principal asks to perform, such as View. */
public record Operation(String name) {}
