/*
 * Unit tests for the static helpers in SeleniumUtils that need no browser: status folding, file
 * comparison, reading and unzipping files, FITS keyword removal, escaping, property and resource
 * loading, unique times and output file naming. Files go into a TemporaryFolder, which JUnit
 * empties after each test. file writes raw bytes there, and assertThrowsSelenium checks that a
 * SeleniumException's message contains an expected part.
 */
package esac.archive.absi.modules.common.selenium.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import esac.archive.absi.modules.common.selenium.exceptions.SeleniumException;
import esac.archive.absi.modules.common.selenium.output.SeleniumOutputHandler;
import esac.archive.absi.modules.common.selenium.output.SeleniumOutputReportType;
import esac.archive.absi.modules.common.selenium.report.SeleniumReportTestItem;
import esac.archive.absi.modules.common.selenium.test.SeleniumTestStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SeleniumUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    /**
     * Only SeleniumException is caught; any other exception, and the AssertionError from fail,
     * propagate and fail the test.
     */
    private static void assertThrowsSelenium(Runnable r, String part) {
        try {
            r.run();
            fail("SeleniumException expected");
        } catch (SeleniumException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(part));
        }
    }

    @Test
    public void findStatusTakesTheWorstItem() {
        SeleniumReportTestItem ok = new SeleniumReportTestItem(SeleniumTestStatus.OK, "ok");
        SeleniumReportTestItem warning = new SeleniumReportTestItem(SeleniumTestStatus.WARNING, "w");
        SeleniumReportTestItem failed = new SeleniumReportTestItem(SeleniumTestStatus.FAILED, "f");
        // null counts as FAILED while an empty list is OK; otherwise the worst item decides,
        // whatever its position in the list.
        assertEquals(SeleniumTestStatus.FAILED, SeleniumUtils.findStatus(null));
        assertEquals(SeleniumTestStatus.OK, SeleniumUtils.findStatus(Collections.<SeleniumReportTestItem>emptyList()));
        assertEquals(SeleniumTestStatus.WARNING, SeleniumUtils.findStatus(Arrays.asList(ok, warning, ok)));
        assertEquals(SeleniumTestStatus.FAILED, SeleniumUtils.findStatus(Arrays.asList(warning, failed, ok)));
    }

    @Test
    public void compareFiles() throws Exception {
        File a = file("a", "abcd".getBytes());
        File shorter = file("c", "abc".getBytes());
        File other = file("d", "abXd".getBytes());
        // Equal files pass silently; the label given as the last argument starts each failure
        // message.
        SeleniumUtils.compareFiles(a, file("b", "abcd".getBytes()), "same");
        assertThrowsSelenium(() -> SeleniumUtils.compareFiles(a, shorter, "short"),
                "short: size error. Expected size: 4, found: 3");
        // 'abcd' and 'abXd' first differ at index 2, so reported positions count from zero.
        assertThrowsSelenium(() -> SeleniumUtils.compareFiles(a, other, "byte"),
                "byte: binary comparison failed at position: 2");
        assertThrowsSelenium(() -> SeleniumUtils.compareFiles(a, new File(tmp.getRoot(), "none"), "m"),
                "Results file not found");
    }

    @Test
    public void getFileContentAndGunzip() throws Exception {
        File gz = new File(tmp.getRoot(), "data.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("line one\nline two\n".getBytes("UTF-8"));
        }
        File dst = new File(tmp.getRoot(), "data");
        SeleniumUtils.gunzipFile(gz, dst);
        assertEquals("line one\nline two\n", SeleniumUtils.getFileContent(dst));
        // dst holds plain text, not gzip data, so unzipping it fails with a SeleniumException.
        assertThrowsSelenium(() -> SeleniumUtils.gunzipFile(dst, new File(tmp.getRoot(), "x")), "Cannot unzip file");
        // 'é' straddles the 16 KB read chunks.
        char[] a = new char[16383];
        Arrays.fill(a, 'a');
        // With a UTF-8 default charset, the two bytes of 'é' sit at offsets 16383 and 16384, on
        // either side of a 16384-byte boundary.
        String text = new String(a) + "é";
        assertEquals(text, SeleniumUtils.getFileContent(file("utf8", text.getBytes())));
    }

    @Test
    public void removeFitsKeywordsReplacesWholeCards() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String card : new String[] { "SIMPLE  =                    T", "NAXIS1  =                   10",
                "DATE    = '2020-01-01'", "END" }) {
            // Each card is padded to 80 characters, so the four cards make a 320-byte file.
            sb.append(String.format("%-80s", card));
        }
        File dst = new File(tmp.getRoot(), "out.fits");
        // The keyword NAXIS also removes the card NAXIS1, so keywords match by prefix.
        SeleniumUtils.removeFitsKeywords(file("in.fits", sb.toString().getBytes()), dst, "NAXIS", "DATE");
        String out = SeleniumUtils.getFileContent(dst);
        assertEquals(320, dst.length());
        String dummy = String.format("%-80s", "COMMENT Dummy comment");
        // Cards 2 and 3 are replaced in place by padded dummy comments, so the length stays 320
        // and the other cards keep their offsets.
        assertEquals(sb.substring(0, 80) + dummy + dummy + sb.substring(240), out);
    }

    @Test
    public void escapesAreUndone() {
        String text = "a<b>&c\"d'e &lt; ]";
        // null escapes to an empty CDATA section.
        assertEquals("<![CDATA[]]>", SeleniumUtils.escapeXmlData(null));
        assertEquals(text, SeleniumUtils.unescapeXmlData(SeleniumUtils.escapeXmlData(text)));
        assertEquals("plain", SeleniumUtils.unescapeXmlData("plain"));
        // Attribute escaping replaces all five special characters and escapes the '&' of an
        // existing entity again, so '&lt;' becomes '&amp;lt;'.
        assertEquals("a&lt;b&gt;&amp;c&quot;d&#039;e &amp;lt; ]", SeleniumUtils.escapeXmlAttribute(text));
        assertEquals(text, SeleniumUtils.unescapeXmlAttribute(SeleniumUtils.escapeXmlAttribute(text)));
        // escapeHTML changes only '<' and '>', leaving '&'; escapeText changes '<' and '&' but not
        // '>'.
        assertEquals("a&lt;b&gt;&c", SeleniumUtils.escapeHTML("a<b>&c"));
        assertEquals("a&lt;b>&amp;c &amp;lt;", SeleniumUtils.escapeText("a<b>&c &lt;"));
        assertEquals(text, SeleniumUtils.unescapeText(SeleniumUtils.escapeText(text)));
    }

    @Test
    public void loadPropertiesFromResourceOrFile() throws Exception {
        // A name may be a classpath resource or a file path; null gives null, and a name found as
        // neither throws IllegalArgumentException naming it.
        Properties fromResource = SeleniumUtils.tryLoadProperties("test.properties");
        assertEquals("From properties", fromResource.getProperty("SELENIUM_REPORT_TITLE"));
        File f = file("my.properties", "SELENIUM_URL=http://example/\n".getBytes());
        assertEquals("http://example/", SeleniumUtils.tryLoadProperties(f.getPath()).getProperty("SELENIUM_URL"));
        assertNull(SeleniumUtils.tryLoadProperties(null));
        try {
            SeleniumUtils.tryLoadProperties("no/such.properties");
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("no/such.properties"));
        }
    }

    @Test
    public void loadResourcesAndFiles() throws Exception {
        File resource = SeleniumUtils.tryLoadResourceAsFile("test.properties");
        assertTrue(resource.isAbsolute() && resource.isFile());
        // A name with no matching resource gives a File for that name in the working directory,
        // made absolute.
        assertEquals(new File("other.txt").getAbsoluteFile(), SeleniumUtils.tryLoadResourceAsFile("other.txt"));
        try (InputStream is = SeleniumUtils.tryLoadResourceAsStream("test.properties")) {
            assertNotNull(is);
        }
        // A missing resource gives a null stream rather than an exception.
        assertNull(SeleniumUtils.tryLoadResourceAsStream("missing.properties"));
        try (InputStream is = SeleniumUtils.tryLoadFile(resource.getPath())) {
            assertEquals('S', is.read());
        }
    }

    @Test
    public void uniqueTimesIncrease() {
        long first = SeleniumUtils.getUniqueTime();
        // Two calls made back to back must give strictly increasing values.
        assertTrue(SeleniumUtils.getUniqueTime() > first);
    }

    @Test
    public void outputFilesInTheWorkingDirectory() {
        String cwd = new File(".").getAbsolutePath();
        List<SeleniumOutputHandler> handlers = SeleniumUtils.getOutputHandlers("base");
        String[] paths = new String[handlers.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = handlers.get(i).getReportFilePath();
        }
        // Handlers come in the order XML, HTML, wiki, each writing the base name plus its
        // extension in the working directory.
        assertArrayEquals(new String[] { new File(cwd, "base.xml").getPath(), new File(cwd, "base.html").getPath(),
                new File(cwd, "base.redmine").getPath() }, paths);
        assertEquals(new File(cwd, "r.xml"), SeleniumUtils.getOutputFile(SeleniumOutputReportType.XML, "r"));
    }
}
