// Stand-in for the maker's security library, which no registry serves: only what this project calls.
package io.confluent.security.roledefinitions;

/** The type of a resource an action is on, such as an application. */
public record ResourceType(String name) {}
