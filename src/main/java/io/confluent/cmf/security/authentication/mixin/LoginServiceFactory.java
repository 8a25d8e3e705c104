package io.confluent.cmf.security.authentication.mixin;

import io.confluent.common.security.jetty.initializer.AuthenticationHandler;
import io.confluent.common.security.metrics.MetricsContainer;

import org.eclipse.jetty.security.LoginService;
import org.slf4j.Logger;

/** Third step of the chain: the login service that checks credentials; metrics may be null. */
public interface LoginServiceFactory {
  /**
   * Gets the same SecurityHandlerConfig as the composite factory. Its result reaches the
   * authenticator only through the configure step.
   */
  LoginService getCompositeLoginService(
      AuthenticationHandler.SecurityHandlerConfig authenticationHandlerConfig,
      MetricsContainer authenticationMetrics,
      Logger log);
}
