// Stand-in for the maker's common security library, which no registry serves: only what this project calls.
package io.confluent.common.security.metrics;

/** Authentication metrics of the REST server. */
public class MetricsContainer {}
