/*
 * Tests that SegmentParser turns a JSON segment query into a condition evaluated against a
 * profile, and that it throws SegmentParseException for malformed queries.
 */
package com.dortaro.moca.segments;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SegmentParserTest {

    private static boolean evaluate(String query, final Map<String, Object> profile) throws Exception {
        // The profile map's get is the attribute lookup, so an attribute missing from the map
        // reads as null.
        return SegmentParser.parseQuery(query).evaluate(profile::get);
    }

    @Test
    public void queryIsEvaluatedAgainstTheProfile() throws Exception {
        Map<String, Object> profile = new HashMap<>();
        profile.put("age", 30L);
        profile.put("user.city", "Palma");
        String query = "{\"$all\": [{\"age\": {\"$gt\": 18}}, {\"$any\": {\"user.city\": \"Palma\", \"vip\": true}}]}";
        // True because age 30 exceeds 18, and $any is met by the city alone even though vip is
        // absent.
        assertTrue(evaluate(query, profile));
        profile.put("age", 12L);
        // Age 12 fails $gt, so $all is false even though $any still matches.
        assertFalse(evaluate(query, profile));

        // like: only "%" and "?" are wildcards
        profile.put("user.phone", "(971) 555-0101");
        assertTrue(evaluate("{\"$all\": {\"user.phone\": {\"$like\": \"(971)%\"}}}", profile));
    }

    @Test
    public void malformedQueriesAreRejected() {
        String[] bad = {
                "{\"age\": 3}",                       // root is neither $all nor $any
                "{\"$all\": []}",                      // empty group
                "{\"$all\": {\"user..age\": 1}}",      // bad identifier
                "{\"$all\": {\"age\": {\"$near\": 1}}}", // unknown operator
                "{\"$all\": ",                         // bad JSON
        };
        // Each query must throw during parsing; if parseQuery returns, fail reports the accepted
        // query.
        for (String query : bad) {
            try {
                SegmentParser.parseQuery(query);
                fail("accepted " + query);
            } catch (SegmentParseException expected) {
                // rejected as it should be
            }
        }
    }
}
