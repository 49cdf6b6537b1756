/*
 * Builds a query from nested predicates and checks both the generated query text and the map of
 * bind values it carries.
 */
package com.torrotro.xlrelease.repository.query;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.jcr.JcrQueryTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static java.util.Collections.emptyList;
import static org.junit.jupiter.api.Assertions.assertEquals;

public class JcrQueryBuilderTest {

    @BeforeAll
    public static void boot() {
        // Runs once before the tests so that Type.valueOf can resolve "test.WebhookTask" and its
        // subtypes.
        LocalBooter.boot();
    }

    @Test
    public void L3_buildsTheQueryTextAndItsBindValues() {
        JcrPredicate predicate = JcrPredicate.and(
                JcrPredicate.as("ci", Type.valueOf("test.WebhookTask")),
                JcrPredicate.or(
                        JcrPredicate.likeIgnoringCase("ci.[title]", "Deploy"),
                        JcrPredicate.notEqual("ci.[status]", "SKIPPED")),
                JcrPredicate.isChildNode("ci", "/Applications/Bob's 100%"),
                JcrPredicate.containsAll("ci.[tags]", emptyList()));

        JcrQueryTemplate query = (JcrQueryTemplate) JcrQueryBuilder.select("ci.*").from("ci").where(predicate).orderBy("ci.[title]").build();

        // The type predicate expands into an OR over the type and its subtype. The child-node path
        // is inlined with its quote doubled ('Bob''s') and its % kept as is. containsAll with an
        // empty list adds nothing to the clause.
        assertEquals("SELECT ci.* FROM [deployit:configurationItem] AS ci WHERE "
                + "((ci.[$configuration.item.type] = 'test.WebhookTask' OR ci.[$configuration.item.type] = 'test.GithubWebhookTask')"
                + " AND (LOWER(ci.[title]) LIKE $_0 OR ci.[status] <> $_1)"
                + " AND ISCHILDNODE(ci, ['/Applications/Bob''s 100%']))  ORDER BY ci.[title]", query.getQuery());
        // Values are bound in the order they appear, as _0 and _1. The LIKE value is lowercased
        // and wrapped in %, so "Deploy" becomes "%deploy%".
        assertEquals(Map.of("_0", "%deploy%", "_1", "SKIPPED"), query.getParameters());
    }
}
