// Stand-in for the maker's common security library, which no registry serves: only what this project calls.
package io.confluent.common.security.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;

/** Counts the logins that succeeded and that failed, published over JMX in the domain "authentication". */
public class MetricsContainer {
  private final Counter loginsSucceeded;
  private final Counter loginsFailed;

  public MetricsContainer() {
    MetricRegistry registry = new MetricRegistry();
    loginsSucceeded = registry.counter("login-succeeded");
    loginsFailed = registry.counter("login-failed");
    JmxReporter.forRegistry(registry).inDomain("authentication").build().start();
  }

  public void recordLogin(boolean succeeded) {
    (succeeded ? loginsSucceeded : loginsFailed).inc();
  }
}
