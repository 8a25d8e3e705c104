/*
 * Tests that FlinkManagerAuthorizer turns a resource type, one or more resource names, an
 * operation, a principal and an optional environment id into Action objects, and returns what the
 * AuthorizerHelper answers. The stub helper from createAssertingAuthorizer compares each Action it
 * receives with an expected list and replies with canned results. Each test therefore checks both
 * the actions built and that the results come back unchanged and in order. Expected scopes carry
 * the cmf cluster with CMF_ID, plus a flink-environment cluster when an environment id is given.
 */
package io.confluent.cmf.security.authorizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.roledefinitions.Operation;
import io.confluent.security.roledefinitions.ResourceType;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

public class FlinkManagerAuthorizerTest {

  private static final String RESOURCE_TYPE = "test-type";
  private static final String RESOURCE_NAME = "test-name";
  private static final String RESOURCE_NAME_2 = "test-name-2";
  private static final String OPERATION = "test-operation";
  private static final String CMF_ID = "test-id";
  private static final String PRINCIPAL_NAME = "test-principal";
  private static final Principal TEST_PRINCIPAL = new MockPrincipal();

  private static class MockPrincipal implements Principal {

    @Override
    public String getName() {
      return PRINCIPAL_NAME;
    }
  }

  /**
   * Builds the expected Action. The scope starts with the cmf cluster set to CMF_ID, and the
   * extension may add more clusters; Function.identity() leaves the cmf-only scope.
   */
  private static Action createAction(
      Function<Scope.Builder, Scope.Builder> builderExtension, String resourceName) {
    Scope.Builder builder = new Scope.Builder();
    builder = builder.withCluster("cmf", CMF_ID);
    builder = builderExtension.apply(builder);
    return new Action(
        builder.build(), new ResourceType(RESOURCE_TYPE), resourceName, new Operation(OPERATION));
  }

  private static Action createAction(Function<Scope.Builder, Scope.Builder> builderExtension) {
    return createAction(builderExtension, RESOURCE_NAME);
  }

  /**
   * The stub accepts either single-action calls in expected order or one batch call with all
   * actions. It fails the test on any unexpected principal, action or extra call.
   */
  private static FlinkManagerAuthorizer createAssertingAuthorizer(
      Action[] expectedActions, AuthorizeResult[] expectedResults) {
    return new FlinkManagerAuthorizer(
        CMF_ID,
        new AuthorizerHelper() {
          // Counts answered single-action calls; it selects both the next expected action and the
          // result returned, so expectedResults must be at least as long as expectedActions.
          private int currentIndex = 0;

          @Override
          public AuthorizeResult authorize(Principal sessionPrincipal, Action action) {
            assertTrue(currentIndex < expectedActions.length);
            assertEquals(sessionPrincipal.getName(), PRINCIPAL_NAME);
            assertEquals(expectedActions[currentIndex], action);
            return expectedResults[currentIndex++];
          }

          @Override
          public List<AuthorizeResult> authorize(Principal sessionPrincipal, List<Action> actions) {
            // The batch overload requires that no single-action call came first and that the list
            // matches expectedActions in size and order. It returns all canned results at once.
            assertEquals(currentIndex, 0);
            assertEquals(actions.size(), expectedActions.length);
            for (int i = 0; i < expectedActions.length; ++i) {
              assertEquals(expectedActions[i], actions.get(i));
            }
            return Arrays.asList(expectedResults);
          }
        });
  }

  @Test
  public void testAuthorizationAllowedForResource() {
    // Running once with ALLOWED and once with DENIED shows the authorizer forwards the helper's
    // answer rather than a fixed value.
    for (AuthorizeResult result : ImmutableSet.of(AuthorizeResult.ALLOWED, AuthorizeResult.DENIED)) {
      String environmentId = "test-environment";
      // With an environment id, the expected scope is cmf/test-id plus
      // flink-environment/test-environment, for resource test-name.
      Action expectedAction = createAction((builder) ->
              builder.withCluster("flink-environment", environmentId));
      FlinkManagerAuthorizer authorizer =
          createAssertingAuthorizer(new Action[] {expectedAction}, new AuthorizeResult[] {result});
      assertEquals(
          authorizer.checkAuthorization(
              RESOURCE_TYPE,
              RESOURCE_NAME,
              OPERATION,
              TEST_PRINCIPAL,
              environmentId),
          result);
    }
  }

  @Test
  public void testAuthorizationForResourceWithoutEnvironmentScope() {
    for (AuthorizeResult result : ImmutableSet.of(AuthorizeResult.ALLOWED, AuthorizeResult.DENIED)) {
      Action expectedAction = createAction(Function.identity());
      FlinkManagerAuthorizer authorizer =
          createAssertingAuthorizer(new Action[] {expectedAction}, new AuthorizeResult[] {result});
      assertEquals(
          authorizer.checkAuthorization(RESOURCE_TYPE, RESOURCE_NAME, OPERATION, TEST_PRINCIPAL),
          result);
    }
  }

  @Test
  public void testAuthorizationForMultipleResources() {
    // The mixed ALLOWED/DENIED case means swapping positions or collapsing to one shared result
    // would break the list equality.
    for (AuthorizeResult[] results :
        ImmutableSet.of(
            new AuthorizeResult[] {AuthorizeResult.ALLOWED, AuthorizeResult.ALLOWED},
            new AuthorizeResult[] {AuthorizeResult.ALLOWED, AuthorizeResult.DENIED},
            new AuthorizeResult[] {AuthorizeResult.DENIED, AuthorizeResult.DENIED})) {
      String environmentId = "test-environment";
      Action expectedAction0 =
          createAction(
              (builder) ->
                  builder.withCluster(
                      "flink-environment", environmentId));
      // The second action differs from the first only in its resource name, so the order in which
      // names are passed must be kept.
      Action expectedAction1 =
          createAction(
              (builder) ->
                  builder.withCluster(
                      "flink-environment", environmentId),
              RESOURCE_NAME_2);
      FlinkManagerAuthorizer authorizer =
          createAssertingAuthorizer(new Action[] {expectedAction0, expectedAction1}, results);
      assertEquals(
          authorizer.checkAuthorization(
              RESOURCE_TYPE,
              Arrays.asList(RESOURCE_NAME, RESOURCE_NAME_2),
              OPERATION,
              TEST_PRINCIPAL,
              environmentId),
          Arrays.asList(results));
    }
    // Same three result combinations without an environment id, where both expected actions have a
    // cmf-only scope.
    for (AuthorizeResult[] results :
        ImmutableSet.of(
            new AuthorizeResult[] {AuthorizeResult.ALLOWED, AuthorizeResult.ALLOWED},
            new AuthorizeResult[] {AuthorizeResult.ALLOWED, AuthorizeResult.DENIED},
            new AuthorizeResult[] {AuthorizeResult.DENIED, AuthorizeResult.DENIED})) {
      Action expectedAction0 = createAction(Function.identity());
      Action expectedAction1 = createAction(Function.identity(), RESOURCE_NAME_2);
      FlinkManagerAuthorizer authorizer =
          createAssertingAuthorizer(new Action[] {expectedAction0, expectedAction1}, results);
      assertEquals(
          authorizer.checkAuthorization(
              RESOURCE_TYPE, Arrays.asList(RESOURCE_NAME, RESOURCE_NAME_2), OPERATION, TEST_PRINCIPAL),
          Arrays.asList(results));
    }
  }
}
