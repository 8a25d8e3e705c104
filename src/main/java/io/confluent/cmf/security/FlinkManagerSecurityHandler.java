package io.confluent.cmf.security;

import io.confluent.cmf.security.authentication.mixin.HandlerConfigurer;
import io.confluent.common.security.jetty.initializer.AuthenticationHandler;
import io.confluent.common.security.metrics.MetricsContainer;

import java.util.Map;

import org.eclipse.jetty.security.AuthenticationState;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates the requests of the Flink manager's REST server with an authenticator chain built
 * from the server's settings.
 */
public class FlinkManagerSecurityHandler {
  private static final Logger log = LoggerFactory.getLogger(FlinkManagerSecurityHandler.class);

  private final LoginAuthenticator authenticator;

  /** The default chain: HTTP Basic against the users file that the settings name. */
  public FlinkManagerSecurityHandler(Map<String, String> config) {
    // An anonymous HandlerConfigurer that overrides nothing, so every step falls back to
    // AuthenticationHandler's default.
    this(config, new HandlerConfigurer() {});
  }

  public FlinkManagerSecurityHandler(Map<String, String> config, HandlerConfigurer configurer) {
    AuthenticationHandler.SecurityHandlerConfig handlerConfig =
        new AuthenticationHandler.SecurityHandlerConfig(config);
    // Only the exact value "true" turns metrics on. A missing key, "TRUE" or "yes" leaves metrics
    // null.
    MetricsContainer metrics =
        "true".equals(config.get("rest.auth.jmx.enabled")) ? new MetricsContainer() : null;
    authenticator =
        configurer.createCompositeAuthenticator(handlerConfig, configurer.getBasicAuthenticator());
    LoginService loginService = configurer.getCompositeLoginService(handlerConfig, metrics, log);
    // This step must run last because it takes both the composite authenticator and the login
    // service. The realm is null when "authentication.realm" is unset.
    configurer.configureAuthenticatorForNonJettyUsage(
        authenticator, config.get("authentication.realm"), loginService);
  }

  /** Validates the request; a challenge or failure has already been answered on the response. */
  public AuthenticationState handleRequest(Request request, Response response, Callback callback)
      throws ServerAuthException {
    return authenticator.validateRequest(request, response, callback);
  }
}
