/*
 * Starts one embedded Tomcat for the whole class, serving src/test/webapp on a free port, then
 * drives its JSP pages with plain GET requests and checks status, body and log files. get performs
 * each request and returns status, cookie and body; figure pulls a number out of a body, while
 * twoSamples and assertFails wrap repeated steps. The server, its temp base directory and the port
 * are static state shared by every test, so start must run first. Since all tests hit one server,
 * each uses its own label so their recorded figures do not mix.
 */
package com.cj.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

//-------------------------------------------------------------------
/**
 *
 * tagsTest
 * 
 *     Runs the tags from JSP pages in an embedded Tomcat, over HTTP.
 *
 */
//-------------------------------------------------------------------

public class tagsTest
{
    private static Tomcat tomcat;
    private static File base;
    private static int port;
    
    @BeforeClass
    public static void start() throws Exception
    {
        // The temp directory serves as Tomcat's base dir and also holds the log files the tests
        // ask the pages to write.
        base = Files.createTempDirectory("profile").toFile();
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        // Port 0 lets the operating system choose a free port; the real one is read back after
        // start.
        tomcat.setPort(0);
        // Calling getConnector before start makes Tomcat create its default HTTP connector, which
        // start then opens.
        tomcat.getConnector();
        tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath());
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }
    
    @AfterClass
    public static void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
    }
    
    /**
     * The status, the Set-Cookie header and the body of one GET request.
     */
    private static class reply
    {
        int status;
        String cookie;
        String body;
    }
    
    private static reply get(String path, String cookie) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:" + port + path).openConnection();
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        reply r = new reply();
        r.status = c.getResponseCode();
        r.cookie = c.getHeaderField("Set-Cookie");
        // Only the name=value part is kept so it can be sent back unchanged as a Cookie header,
        // e.g. "JSESSIONID=AB12; Path=/; HttpOnly" becomes "JSESSIONID=AB12".
        if (r.cookie != null)
            r.cookie = r.cookie.split(";")[0];
        // HttpURLConnection throws from getInputStream on error statuses, so the error body is
        // read from getErrorStream instead.
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        in.close();
        r.body = out.toString("UTF-8");
        return r;
    }
    
    private static long figure(reply r, String name)
    {
        // Takes the first "name=digits" match in the body, e.g. "min=12" gives 12; the body is the
        // failure message if nothing matches.
        Matcher m = Pattern.compile(name + "=(\\d+)").matcher(r.body);
        assertTrue(r.body, m.find());
        return Long.parseLong(m.group(1));
    }
    
    /**
     * Records samples of 10 and 300 ms under label and returns the page's three figures.
     */
    private static reply twoSamples(String label) throws Exception
    {
        get("/record.jsp?label=" + label + "&ms=10", null);
        get("/record.jsp?label=" + label + "&ms=300", null);
        // Only the stats reply is checked; the two record replies are ignored.
        reply r = get("/stats.jsp?label=" + label, null);
        assertEquals(r.body, 200, r.status);
        return r;
    }
    
    private static void assertFails(reply r, String message)
    {
        // A page that throws comes back as status 500 with the message in the error body.
        assertEquals(500, r.status);
        assertTrue(r.body, r.body.contains(message));
    }
    
    @Test
    public void recordTimeWritesBodyAndRecordsInApplicationAndSession() throws Exception
    {
        reply r = get("/record.jsp?label=rec&ms=50", null);
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("[body]"));
        
        assertTrue(figure(get("/stats.jsp?label=rec", null), "min") >= 50);
        // Sending the cookie from the first request reads the session-scope figures of that same
        // session.
        assertTrue(figure(get("/stats.jsp?label=rec&scope=session", r.cookie), "min") >= 50);
    }
    
    @Test
    public void recordTimeAppendsOneLinePerRequestToTheLog() throws Exception
    {
        File log = new File(base, "timing.log");
        reply r = get("/record.jsp?label=logged&ms=20&log=" + log.getPath(), null);
        get("/nosession.jsp?label=logged&log=" + log.getPath(), null);
        
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        // Each log line has four tab-separated fields: field 1 the label, field 2 the session id,
        // field 3 the milliseconds.
        String[] first = lines.get(0).split("\t");
        assertEquals(4, first.length);
        assertEquals("logged", first[1]);
        assertEquals(r.cookie, "JSESSIONID=" + first[2]);
        assertTrue(Long.parseLong(first[3]) >= 20);
        // A request made through the no-session page writes "-" in the session field.
        assertEquals("-", lines.get(1).split("\t")[2]);
    }
    
    @Test
    public void getAvgTimePrintsTheAverageOrStoresItAsLong() throws Exception
    {
        reply r = twoSamples("avg");
        long avg = figure(r, "avg");
        // The mean of 10 and 300 is 155, and each sample lasts at least its requested time, so the
        // average is at least 155 and below the 300+ maximum.
        assertTrue(avg >= 155);
        assertTrue(avg < figure(r, "max"));
        assertTrue(r.body, r.body.contains("stored=Long:" + avg));
    }
    
    @Test
    public void getMaxTimePrintsTheLargest() throws Exception
    {
        reply r = twoSamples("max");
        assertTrue(figure(r, "max") >= 300);
        assertTrue(figure(r, "max") > figure(r, "avg"));
    }
    
    @Test
    public void getMinTimePrintsTheSmallest() throws Exception
    {
        reply r = twoSamples("min");
        long min = figure(r, "min");
        assertTrue(min >= 10);
        assertTrue(min < figure(r, "avg"));
    }
    
    @Test
    public void readingWithoutRecordsFails() throws Exception
    {
        get("/record.jsp?label=known&ms=0", null);
        assertFails(get("/stats.jsp?label=unknown", null), "Could not get statistics for label unknown");
        
        // No cookie is sent, so session scope has no figures, and the message then leaves out the
        // "for label" part.
        reply r = get("/stats.jsp?label=known&scope=session", null);
        assertFails(r, "Could not get statistics");
        assertFalse(r.body, r.body.contains("for label"));
        
        assertFails(get("/nosession.jsp?label=known&scope=session", null), "Could not get session");
    }
    
    @Test
    public void condFalseKeepsTheBodyAndRecordsNothing() throws Exception
    {
        File log = new File(base, "off.log");
        reply r = get("/record.jsp?label=off&ms=0&cond=false&log=" + log.getPath(), null);
        assertTrue(r.body, r.body.contains("[body]"));
        // With cond=false the log file is never even created.
        assertFalse(log.exists());
        assertFails(get("/stats.jsp?label=off", null), "Could not get statistics for label off");
    }
}
