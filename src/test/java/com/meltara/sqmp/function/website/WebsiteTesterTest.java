/*
 * Runs WebsiteTester's task synchronously through call() against a local StubServer started fresh
 * for every test. Each test builds a tactic with an IPv4 and an IPv6 target and checks the
 * HttpResult for each address family: its status code, page size and timings.
 */
package com.meltara.sqmp.function.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTesterTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // The project.basedir property must be set. tearDown stops the server so that the next
        // setUp can bind the same ports again.
        stub = StubServer.start(new File(System.getProperty("project.basedir"), "stubs/tasks.json"));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static WebsiteTester.WebsiteResult load(String target, String target6) {
        WebsiteTester.WebsiteTactic tactic = new WebsiteTester.WebsiteTactic();
        tactic.setTarget(target);
        tactic.setTarget6(target6);
        tactic.setBusiType("web");
        return new WebsiteTester.WebsiteTask(tactic).call();
    }

    @Test
    public void loadsThePageOverBothFamilies() {
        WebsiteTester.WebsiteResult result = load("http://tac.example:8080/page", "http://ipv6.tac.example:8080/page");
        assertEquals("127.0.0.1", result.getIp());
        assertTrue(result.getIp6().endsWith(":1"));
        for (WebsiteTester.HttpResult http : new WebsiteTester.HttpResult[]{result.getHttp(), result.getHttp6()}) {
            assertEquals(200, http.getHttpCode());
            assertTrue(http.getBasePageSize() > 80);
            assertTrue(http.getTcpDelay() > 0 && http.getFirstPackageDelay() > 0);
            // The whole base-page time has to cover the DNS, TCP-connect and first-package delays
            // added together.
            assertTrue(http.getBasePageTime() >= http.getDnsDelay() + http.getTcpDelay() + http.getFirstPackageDelay());
            // The rate is in kilobytes per second. For example, 2048 bytes loaded in 2000 ms gives
            // 2048/1024/2 = 1.0.
            assertEquals(http.getBasePageSize() / 1024.0 / (http.getBasePageTime() / 1000), http.getBasePageRate(), 0.01);
        }
    }

    @Test
    public void otherStatusIsReportedAndUnreachableTargetIsNull() {
        // The stub registers no /missing context, so its server answers 404. Nothing listens on
        // port 8079, so the IPv6 half yields no HttpResult at all.
        WebsiteTester.WebsiteResult result = load("http://tac.example:8080/missing", "http://ipv6.tac.example:8079/page");
        assertEquals(404, result.getHttp().getHttpCode());
        assertNull(result.getHttp6());
        // An empty target with a null target6 gives no HTTP result rather than an exception.
        assertNull(load("", null).getHttp());
    }
}
