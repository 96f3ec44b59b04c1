/*
 * Checks how HttpListenerUtil.matchesFilters judges a request against one RequestFilter, one field
 * at a time, with every other field left blank so that only that field decides. The last test runs
 * a real service with two filters and checks which broadcast action each request produces.
 */
package com.obtenia.httplistenerfortasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

	/** A filter as the filter screen builds it: sender, URI (regex?), method, query (regex?), body (regex?). */
	private static RequestFilter filter(String sender, String uri, boolean uriRegex, String method, String query, boolean queryRegex,
			String body, boolean bodyRegex) {
		// Every filter is built for port 8080 and named "f"; only the matching fields vary.
		return new RequestFilter(8080, "f", sender, uri, uriRegex, method, query, queryRegex, body, bodyRegex);
	}

	private static boolean passes(RequestFilter filter, String uri, String method, String query, String body) {
		return HttpListenerUtil.matchesFilters(filter, "10.0.0.1", "phone", uri, method, query, body);
	}

	@Test
	public void senderMatchesIpOrHostName() {
		assertTrue(passes(filter("10.0.0.1", "", false, "", "", false, "", false), "/", "GET", null, null));
		// "PHONE" must match the host name "phone", so the host name is expected to be compared
		// without regard to case.
		assertTrue(passes(filter("PHONE", "", false, "", "", false, "", false), "/", "GET", null, null));
		assertFalse(passes(filter("10.0.0.2", "", false, "", "", false, "", false), "/", "GET", null, null));
	}

	@Test
	public void uriIsExactOrAWholeRegexMatch() {
		RequestFilter plain = filter("", "/a", false, "", "", false, "", false);
		RequestFilter regex = filter("", "/a/.*", true, "", "", false, "", false);
		assertTrue(passes(plain, "/a", "GET", null, null));
		// A plain URI must match exactly: "/a/b" fails against "/a" even though it starts with it.
		assertFalse(passes(plain, "/a/b", "GET", null, null));
		assertTrue(passes(regex, "/a/b", "GET", null, null));
		// The regex must match the whole URI: "/x/a/b" contains "/a/b" but does not start with
		// "/a/", so it fails.
		assertFalse(passes(regex, "/x/a/b", "GET", null, null));
	}

	@Test
	public void methodMatchesIgnoringCaseAndBlankIsAny() {
		assertTrue(passes(filter("", "", false, "POST", "", false, "", false), "/", "post", null, null));
		assertFalse(passes(filter("", "", false, "POST", "", false, "", false), "/", "GET", null, null));
		assertTrue(passes(filter("", "", false, "", "", false, "", false), "/", "DELETE", null, null));
	}

	@Test
	public void typedQueryIsAPrefixOrRegexOfTheRequestQuery() {
		RequestFilter plain = filter("", "", false, "", "x=1", false, "", false);
		RequestFilter regex = filter("", "", false, "", ".*y=\\d", true, "", false);
		// A plain query passes when the request query starts with it: "x=1&y=2" starts with "x=1",
		// and the body "other" plays no part.
		assertTrue(passes(plain, "/", "GET", "x=1&y=2", "other"));
		// "y=2&x=1" contains "x=1" but does not start with it, and "x=1" sitting in the body does
		// not make up for that.
		assertFalse(passes(plain, "/", "GET", "y=2&x=1", "x=1"));
		assertTrue(passes(regex, "/", "GET", "x=1&y=2", null));
		// ".*y=\d" needs a digit after "y=", so "x=1&y=z" fails.
		assertFalse(passes(regex, "/", "GET", "x=1&y=z", null));
	}

	@Test
	public void typedBodyIsContainedInOrARegexOfTheRequestBody() {
		RequestFilter plain = filter("", "", false, "", "", false, "hello", false);
		RequestFilter regex = filter("", "", false, "", "", false, "\\{.*\\}", true);
		assertTrue(passes(plain, "/", "POST", "other", "say hello there"));
		// The typed body is checked against the request body only: "hello" in the query does not
		// count.
		assertFalse(passes(plain, "/", "POST", "hello", "bye"));
		assertTrue(passes(regex, "/", "POST", null, "{\"a\":1}"));
		assertFalse(passes(regex, "/", "POST", null, "[1]"));
	}

	@Test
	public void firstMatchingFilterNamesTheActionAndNoMatchSendsNothing() throws Exception {
		int port = Screens.freePort();
		// Filter "a" takes only "/x", and filter "default" takes any GET; the three requests below
		// are checked against them in that order.
		Screens.storePort(port, true, new RequestFilter(port, "a", "", "/x", false, "", "", false, "", false),
				new RequestFilter(port, "default", "", "", false, "GET", "", false, "", false));
		ListeningTest.startService();
		String url = "http://127.0.0.1:" + port;

		// All three requests are answered 200, including the POST to "/y" that no filter takes,
		// yet only two broadcasts go out.
		assertEquals(200, ListeningTest.send(url + "/x", "GET", null));
		assertEquals(200, ListeningTest.send(url + "/y", "GET", null));
		assertEquals(200, ListeningTest.send(url + "/y", "POST", "body"));
		assertEquals(2, ListeningTest.broadcasts().size());
		// The "/x" request carries the first filter's name as an action suffix, while the "/y" GET
		// that falls to the filter named "default" gets the bare action.
		assertEquals(ListeningTest.ACTION + "_a", ListeningTest.broadcasts().get(0).getAction());
		assertEquals(ListeningTest.ACTION, ListeningTest.broadcasts().get(1).getAction());
		assertEquals("/y", ListeningTest.broadcasts().get(1).getStringExtra("uri"));
	}
}
