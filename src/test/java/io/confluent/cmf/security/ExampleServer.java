/*
 * Reads the settings file into a string map, because FlinkManagerSecurityHandler takes Map<String,
 * String>. It then parses the grants into an in-memory authorizer and serves on loopback. Each
 * request is authenticated first. Only then are the path and query read, the resources authorized,
 * and a line "principal [results]" written back.
 */
package io.confluent.cmf.security;

import io.confluent.cmf.security.authorizer.AuthorizerHelper;
import io.confluent.cmf.security.authorizer.FlinkManagerAuthorizer;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.security.AuthenticationState;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

/**
 * Plays the REST server's part: authenticates each request with FlinkManagerSecurityHandler and
 * answers {@code GET /{resourceType}/{operation}?name=a[&name=b...][&environment=e]} with the
 * principal and FlinkManagerAuthorizer's results.
 *
 * <p>Arguments: port, a settings file (Java properties), then grants
 * {@code principal=Operation,Operation}.
 */
public class ExampleServer {
  public static void main(String[] args) throws Exception {
    Properties properties = new Properties();
    // args[0] is the port and args[1] the settings file; grants start at args[2].
    try (Reader reader = Files.newBufferedReader(Path.of(args[1]))) {
      properties.load(reader);
    }
    Map<String, String> settings = new HashMap<>();
    properties.stringPropertyNames().forEach(key -> settings.put(key, properties.getProperty(key)));

    Map<String, Set<String>> grants = new HashMap<>();
    for (int i = 2; i < args.length; i++) {
      // The limit of 2 splits only at the first "=", so "alice=View,Edit" maps alice to {View,
      // Edit}. A repeated principal replaces the earlier grant. A repeated operation such as
      // "View,View" makes Set.of throw IllegalArgumentException.
      String[] grant = args[i].split("=", 2);
      grants.put(grant[0], Set.of(grant[1].split(",")));
    }

    FlinkManagerSecurityHandler securityHandler = new FlinkManagerSecurityHandler(settings);
    FlinkManagerAuthorizer authorizer =
        new FlinkManagerAuthorizer(
            "example",
            new AuthorizerHelper() {
              @Override
              public AuthorizeResult authorize(Principal principal, Action action) {
                // Decides on the operation name alone, ignoring resource type, name and scope, and
                // compares case-sensitively. A principal with no grant gets an empty set and so
                // DENIED.
                return grants
                        .getOrDefault(principal.getName(), Set.of())
                        .contains(action.operation().name())
                    ? AuthorizeResult.ALLOWED
                    : AuthorizeResult.DENIED;
              }

              @Override
              public List<AuthorizeResult> authorize(Principal principal, List<Action> actions) {
                return actions.stream().map(action -> authorize(principal, action)).toList();
              }
            });

    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    // Binds to loopback only, so only clients on this machine can connect.
    connector.setHost("127.0.0.1");
    connector.setPort(Integer.parseInt(args[0]));
    server.addConnector(connector);
    server.setHandler(
        new Handler.Abstract() {
          @Override
          public boolean handle(Request request, Response response, Callback callback)
              throws Exception {
            AuthenticationState state = securityHandler.handleRequest(request, response, callback);
            if (!(state instanceof LoginAuthenticator.UserAuthenticationSucceeded succeeded)) {
              return true; // the authenticator has answered, with 401 and the realm
            }
            Principal principal = succeeded.getUserIdentity().getUserPrincipal();
            // "/application/View" splits into ["", "application", "View"]: path[1] is the resource
            // type and path[2] the operation. Trailing empty strings are dropped, so
            // "/application/View/" also passes. "/application" gives length 2 and a 404.
            String[] path = Request.getPathInContext(request).split("/");
            if (path.length != 3) {
              Response.writeError(request, response, callback, 404);
              return true;
            }
            Fields query = Request.extractQueryParameters(request);
            List<String> names = query.getValues("name");
            // Null when the parameter is absent, which leaves flink-environment out of the scope.
            String environment = query.getValue("environment");
            // A single name goes through the one-action overload and is wrapped in List.of, so
            // both branches print the same list format.
            List<AuthorizeResult> results =
                names.size() == 1
                    ? List.of(
                        authorizer.checkAuthorization(
                            path[1], names.get(0), path[2], principal, environment))
                    : authorizer.checkAuthorization(path[1], names, path[2], principal, environment);
            // Writes, for example, "alice [ALLOWED, DENIED]". The true flag marks this as the last
            // content, which completes the response and the callback.
            Content.Sink.write(response, true, principal.getName() + " " + results + "\n", callback);
            return true;
          }
        });
    server.start();
    System.out.println("Listening on " + server.getURI());
    // Blocks the main thread until the server stops.
    server.join();
  }
}
