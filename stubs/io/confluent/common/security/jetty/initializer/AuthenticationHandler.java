// Stand-in for the maker's common security library, which no registry serves: only what this project calls.
// HTTP Basic against a users file is the one scheme it offers.
package io.confluent.common.security.jetty.initializer;

import io.confluent.common.security.metrics.MetricsContainer;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.UserIdentity;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Session;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.slf4j.Logger;

/** Builds the steps of a Jetty authenticator chain from the server's settings. */
public class AuthenticationHandler {

  /** The authentication settings of the server. */
  public static class SecurityHandlerConfig {
    private final String realm;
    private final String usersFile;

    public SecurityHandlerConfig(Map<String, String> config) {
      realm = config.get("authentication.realm");
      usersFile = config.get("authentication.users.file");
    }
  }

  public static BasicAuthenticator getBasicAuthenticator() {
    return new BasicAuthenticator();
  }

  public static LoginAuthenticator createCompositeAuthenticator(
      SecurityHandlerConfig config, BasicAuthenticator basicAuthenticator) {
    return basicAuthenticator;
  }

  /**
   * A started login service named after the realm over the users file, whose lines read
   * {@code user: password[,role...]}; each login is recorded in metrics unless they are null.
   */
  public static LoginService getCompositeLoginService(
      SecurityHandlerConfig config, MetricsContainer metrics, Logger log) {
    HashLoginService loginService =
        new HashLoginService(config.realm) {
          @Override
          public UserIdentity login(
              String username,
              Object credentials,
              Request request,
              Function<Boolean, Session> getOrCreateSession) {
            UserIdentity user = super.login(username, credentials, request, getOrCreateSession);
            if (metrics != null) {
              metrics.recordLogin(user != null);
            }
            if (user == null) {
              log.debug("Login failed for user {} in realm {}", username, config.realm);
            }
            return user;
          }
        };
    try {
      loginService.setConfig(ResourceFactory.root().newResource(Path.of(config.usersFile)));
      loginService.start();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read the users file " + config.usersFile, e);
    }
    return loginService;
  }

  /** Gives the authenticator the realm and login service that a Jetty SecurityHandler would. */
  public static void configureAuthenticatorForNonJettyUsage(
      LoginAuthenticator authenticator, String realm, LoginService loginService) {
    authenticator.setConfiguration(
        new Authenticator.Configuration() {
          @Override
          public String getAuthenticationType() {
            return authenticator.getAuthenticationType();
          }

          @Override
          public String getRealmName() {
            return realm;
          }

          @Override
          public String getParameter(String name) {
            return null;
          }

          @Override
          public Set<String> getParameterNames() {
            return Set.of();
          }

          @Override
          public LoginService getLoginService() {
            return loginService;
          }

          @Override
          public IdentityService getIdentityService() {
            return loginService.getIdentityService();
          }

          @Override
          public boolean isSessionRenewedOnAuthentication() {
            return false;
          }

          @Override
          public int getSessionMaxInactiveIntervalOnAuthentication() {
            return 0;
          }
        });
  }
}
