/*
 * Tests FlinkManagerSecurityHandler by giving it a HandlerConfigurer whose four stages are lambdas
 * supplied per test through HandlerConfigurerBuilder: basic authenticator, composite login
 * authenticator, composite login service and the non-Jetty authenticator setup. The construction
 * tests check what the handler passes into those stages: the realm from config, a metrics
 * container only when JMX is enabled, and the objects that earlier stages returned. The request
 * tests swap in MockLoginAuthenticator to decide whether handleRequest reports success. The last
 * test runs the default chain end to end on an in-memory Jetty server, checking Basic credentials
 * against a users properties file.
 */
package io.confluent.cmf.security;

import io.confluent.cmf.security.authentication.mixin.AuthenticatorConfigurer;
import io.confluent.cmf.security.authentication.mixin.BasicAuthenticatorFactory;
import io.confluent.cmf.security.authentication.mixin.HandlerConfigurer;
import io.confluent.cmf.security.authentication.mixin.LoginAuthenticatorFactory;
import io.confluent.cmf.security.authentication.mixin.LoginServiceFactory;
import io.confluent.common.security.jetty.initializer.AuthenticationHandler;
import io.confluent.common.security.metrics.MetricsContainer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.security.AuthenticationState;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserIdentity;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.Session;
import org.eclipse.jetty.util.Callback;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;

public class FlinkManagerSecurityHandlerTest {
  @Test
  public void testRealmIsCorrectlyPassedToAuthenticator() {
    final String testRealm = "test-realm";

    // The counter proves the configurer stage ran exactly once; the assertEquals inside the lambda
    // alone would pass silently if the stage were never called.
    AtomicInteger counter = new AtomicInteger();
    HandlerConfigurer configurer =
        new HandlerConfigurerBuilder()
            .setAuthenticatorConfigurer(
                (loginAuthenticator, realm, loginService) -> {
                  counter.incrementAndGet();
                  Assert.assertEquals(testRealm, realm);
                })
            .build();

    // Building the handler is enough to trigger the configurer stage; no request is sent in this
    // test.
    new FlinkManagerSecurityHandler(
        Collections.singletonMap("authentication.realm", testRealm), configurer);

    assert counter.get() == 1;
  }

  @Test
  public void testMetricsContainerIsInitializedCorrectly() {
    AtomicInteger counter = new AtomicInteger();
    // The factory returns null because only the metrics argument it receives is under test.
    HandlerConfigurer configurer =
        new HandlerConfigurerBuilder()
            .setLoginService(
                (handlerConfig, metrics, log) -> {
                  counter.incrementAndGet();
                  Assert.assertNotNull(metrics);
                  return null;
                })
            .build();

    Map<String, String> config = new HashMap<>();
    config.put("authentication.realm", "realm");
    // With rest.auth.jmx.enabled set to "true", the handler is expected to pass a non-null
    // MetricsContainer to the login service factory.
    config.put("rest.auth.jmx.enabled", "true");

    new FlinkManagerSecurityHandler(config, configurer);

    assert counter.get() == 1;
  }

  @Test
  public void testMetricsContainerIsOffByDefault() {
    AtomicInteger counter = new AtomicInteger();
    HandlerConfigurer configurer =
        new HandlerConfigurerBuilder()
            .setLoginService(
                (handlerConfig, metrics, log) -> {
                  counter.incrementAndGet();
                  Assert.assertNull(metrics);
                  return null;
                })
            .build();

    // The JMX key is absent here, so the test expects the login service factory to receive a null
    // metrics container by default.
    new FlinkManagerSecurityHandler(
        Collections.singletonMap("authentication.realm", "realm"), configurer);

    assert counter.get() == 1;
  }

  @Test
  public void testHandleRequestSucceedsIfAuthenticated() throws ServerAuthException {
    // MockLoginAuthenticator(false) always returns UserAuthenticationSucceeded, so this checks
    // that handleRequest passes the authenticator's result through. The null request and response
    // are accepted because the mock never reads them.
    HandlerConfigurer configurer =
        new HandlerConfigurerBuilder()
            .setLoginAuthenticator((config, wrappedAuthenticator) -> new MockLoginAuthenticator(false))
            .build();

    FlinkManagerSecurityHandler handler =
        new FlinkManagerSecurityHandler(
            Collections.singletonMap("authentication.realm", "realm"), configurer);

    Assert.assertTrue(
        handler.handleRequest(null, null, Callback.NOOP) instanceof LoginAuthenticator.UserAuthenticationSucceeded);
  }

  @Test
  public void testHandleRequestFailsIfUnauthenticated() throws ServerAuthException {
    // With denyAccess true the mock returns null, which fails the instanceof
    // UserAuthenticationSucceeded check.
    HandlerConfigurer configurer =
        new HandlerConfigurerBuilder()
            .setLoginAuthenticator((config, wrappedAuthenticator) -> new MockLoginAuthenticator(true))
            .build();

    FlinkManagerSecurityHandler handler =
        new FlinkManagerSecurityHandler(
            Collections.singletonMap("authentication.realm", "realm"), configurer);

    Assert.assertFalse(
        handler.handleRequest(null, null, Callback.NOOP) instanceof LoginAuthenticator.UserAuthenticationSucceeded);
  }

  @Test
  public void testHandlerDelegatesToConfigurer() {
    // Checks the wiring between stages: the basic authenticator reaches
    // createCompositeAuthenticator as wrappedAuthenticator, and the authenticator and login
    // service it returns reach configureAuthenticatorForNonJettyUsage. No counter is kept, so the
    // inner assertions only take effect if the handler calls these stages.
    HandlerConfigurer configurer =
            new HandlerConfigurerBuilder()
                    .setBasicAuthenticator(MockedBasicAuthenticator::new)
                    .setLoginAuthenticator(((config, wrappedAuthenticator) -> {
                      Assert.assertTrue(wrappedAuthenticator instanceof MockedBasicAuthenticator);
                      return new MockLoginAuthenticator(true);
                    }))
                    .setLoginService((authenticationHandlerConfig, authenticationMetrics, log) ->
                              new MockedLoginService())
                                      .setAuthenticatorConfigurer (
                    (authenticator, realm, loginService) -> {
                       Assert.assertTrue(authenticator instanceof MockLoginAuthenticator);
                      Assert.assertTrue(loginService instanceof MockedLoginService);
                    })
                    .build();
    new FlinkManagerSecurityHandler(
                    Collections.singletonMap("authentication.realm", "realm"), configurer);

  }

  @Test
  public void testDefaultChainAuthenticatesWithBasicAgainstUsersFile() throws Exception {
    Map<String, String> config = new HashMap<>();
    config.put("authentication.realm", "test-realm");
    // The path is relative to the working directory, so the test expects to run from the module
    // root where src/test/resources exists.
    config.put("authentication.users.file", "src/test/resources/users.properties");
    // The one-argument constructor is used, so the handler's own default configurer builds the
    // chain instead of a test builder.
    FlinkManagerSecurityHandler handler = new FlinkManagerSecurityHandler(config);

    Server server = new Server();
    LocalConnector connector = new LocalConnector(server);
    server.addConnector(connector);
    // On success the handler writes the principal name as the body. It returns true on both paths
    // and writes nothing on failure, so the 401 and its challenge header must come from
    // handleRequest itself.
    server.setHandler(
        new Handler.Abstract() {
          @Override
          public boolean handle(Request request, Response response, Callback callback)
              throws Exception {
            AuthenticationState state = handler.handleRequest(request, response, callback);
            if (state instanceof LoginAuthenticator.UserAuthenticationSucceeded succeeded) {
              Content.Sink.write(
                  response, true, succeeded.getUserIdentity().getUserPrincipal().getName(), callback);
            }
            return true;
          }
        });
    // The server must be started before the LocalConnector can answer requests; the finally block
    // stops it even when an assertion fails.
    server.start();
    try {
      HttpTester.Response accepted = get(connector, "alice:alice-password");
      Assert.assertEquals(200, accepted.getStatus());
      Assert.assertEquals("alice", accepted.getContent());

      // Same user with a wrong password: the test expects a 401 whose WWW-Authenticate challenge
      // names the realm taken from authentication.realm.
      HttpTester.Response refused = get(connector, "alice:bob-password");
      Assert.assertEquals(401, refused.getStatus());
      Assert.assertEquals(
          "Basic realm=\"test-realm\"", refused.get(HttpHeader.WWW_AUTHENTICATE));
    } finally {
      server.stop();
    }
  }

  /**
   * Builds a raw HTTP/1.1 GET carrying Basic credentials, which are the Base64 of "user:password"
   * in UTF-8. Connection: close makes the server end the exchange so getResponse returns one
   * complete response to parse.
   */
  private static HttpTester.Response get(LocalConnector connector, String credentials)
      throws Exception {
    String authorization =
        Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    return HttpTester.parseResponse(
        connector.getResponse(
            "GET / HTTP/1.1\r\nHost: localhost\r\nAuthorization: Basic "
                + authorization
                + "\r\nConnection: close\r\n\r\n"));
  }

  /**
   * Each stage defaults to returning null or doing nothing, so a test overrides only the stage it
   * inspects.
   */
  private static class HandlerConfigurerBuilder {

    BasicAuthenticatorFactory authenticator = () -> null;
    LoginAuthenticatorFactory loginAuthenticator = (config, wrappedAuthenticator) -> null;
    LoginServiceFactory loginService = (authenticationHandlerConfig, authenticationMetrics, log) -> null;
    AuthenticatorConfigurer authenticatorConfigurer = (configuredAuthenticator, realm, configuredLoginService) -> {};

    HandlerConfigurerBuilder setBasicAuthenticator(BasicAuthenticatorFactory authenticatorFactory) {
      this.authenticator = authenticatorFactory;
      return this;
    }

    HandlerConfigurerBuilder setLoginAuthenticator(LoginAuthenticatorFactory loginAuthenticatorFactory) {
      this.loginAuthenticator = loginAuthenticatorFactory;
      return this;
    }

    HandlerConfigurerBuilder setLoginService(LoginServiceFactory loginServiceFactory) {
      this.loginService = loginServiceFactory;
      return this;
    }

    HandlerConfigurerBuilder setAuthenticatorConfigurer(AuthenticatorConfigurer configurer) {
      this.authenticatorConfigurer = configurer;
      return this;
    }

    /**
     * The anonymous configurer reads the builder's fields when each method is called and delegates
     * each stage to the matching factory.
     */
    HandlerConfigurer build() {
      return new HandlerConfigurer() {
        @Override
        public BasicAuthenticator getBasicAuthenticator() {
          return authenticator.getBasicAuthenticator();
        }

        @Override
        public LoginAuthenticator createCompositeAuthenticator(AuthenticationHandler.SecurityHandlerConfig config, BasicAuthenticator wrappedAuthenticator) {
          return loginAuthenticator.createCompositeAuthenticator(config, wrappedAuthenticator);
        }

        @Override
        public LoginService getCompositeLoginService(
                AuthenticationHandler.SecurityHandlerConfig authenticationHandlerConfig, MetricsContainer authenticationMetrics, Logger log) {
          return loginService.getCompositeLoginService(authenticationHandlerConfig, authenticationMetrics, log);
        }

        @Override
        public void configureAuthenticatorForNonJettyUsage(LoginAuthenticator authenticator, String realm, LoginService loginService) {
          authenticatorConfigurer.configureAuthenticatorForNonJettyUsage(authenticator, realm, loginService);
        }
      };
    }
  }

  /**
   * Login authenticator whose outcome is fixed by the constructor flag rather than by anything in
   * the request.
   */
  private static class MockLoginAuthenticator extends LoginAuthenticator {

    private final boolean denyAccess;

    MockLoginAuthenticator(boolean denyAccess) { this.denyAccess = denyAccess; }

    @Override
    public String getAuthenticationType() { return "";}

    @Override
    public AuthenticationState validateRequest(Request request, Response response, Callback callback) {
      if (denyAccess) {
        return null;
      } else {
        LoginService loginService = new MockedLoginService();
        // MockedLoginService.login returns null, so the success state carries a null identity.
        // That is enough for instanceof checks but not for calling getUserPrincipal.
        UserIdentity userIdentity = loginService.login("", null, request, null);
        return new UserAuthenticationSucceeded(getAuthenticationType(), userIdentity);
      }
    }
  }

  /**
   * Login service with no behaviour: login and getIdentityService return null, validate returns
   * false, and the setters and logout do nothing. It serves as a type the tests can recognise with
   * instanceof.
   */
  private static class MockedLoginService implements LoginService {

    @Override
    public String getName() { return "";}

    @Override
    public UserIdentity login(String username, Object credentials, Request request,
                              Function<Boolean, Session> getOrCreateSession) {
      return null;
    }

    @Override
    public boolean validate(UserIdentity user) { return false; }

    @Override
    public IdentityService getIdentityService() { return null; }

    @Override
    public void setIdentityService(IdentityService service) {}

    @Override
    public void logout(UserIdentity user) {}
  }

  /**
   * Empty subclass that exists only so testHandlerDelegatesToConfigurer can recognise it with
   * instanceof.
   */
  private static class MockedBasicAuthenticator extends BasicAuthenticator {}
}
