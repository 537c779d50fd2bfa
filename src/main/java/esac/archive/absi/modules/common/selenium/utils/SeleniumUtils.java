/*
 * Static helpers for Selenium tests: they pick report output files and handlers for each report
 * type, escape and unescape text for XML, HTML and plain text, combine test item statuses, and
 * load properties from the classpath or from disk. Others set up a Firefox profile that saves
 * downloads without asking, and compare, read, gunzip or patch downloaded files. The helpers keep
 * no mutable state; the only field is a constant byte pattern used by removeFitsKeywords.
 * getOutputHandlers calls getOutputFile and then getOutputHandler for each report type.
 * findDownloadProperties builds the object that createDownloadProfile reads, and
 * waitUntilFileIsPresent polls through SeleniumWaitTimer until a file exists.
 */
package esac.archive.absi.modules.common.selenium.utils;

import esac.archive.absi.modules.common.selenium.SeleniumDonwloadProperties;
import esac.archive.absi.modules.common.selenium.SeleniumTestHandler;
import esac.archive.absi.modules.common.selenium.exceptions.SeleniumException;
import esac.archive.absi.modules.common.selenium.output.SeleniumHtmlOutputHandler;
import esac.archive.absi.modules.common.selenium.output.SeleniumOutputHandler;
import esac.archive.absi.modules.common.selenium.output.SeleniumOutputReportType;
import esac.archive.absi.modules.common.selenium.output.SeleniumRedmineWikiOutputHandler;
import esac.archive.absi.modules.common.selenium.output.SeleniumXmlOutputHandler;
import esac.archive.absi.modules.common.selenium.report.SeleniumReportTestItem;
import esac.archive.absi.modules.common.selenium.test.SeleniumTestStatus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxProfile;

public class SeleniumUtils {

    /**
     * Bytes copied to the start of each 80-byte replacement card in removeFitsKeywords; the rest
     * of that card is padded with spaces. getBytes encodes with the platform default charset.
     */
    public static final byte[] FITS_DUMMY_COMMENT = "COMMENT Dummy comment".getBytes();

    /**
     * The file lives in the current working directory, named nameBase plus an extension for the
     * type. For example, XML with "report" gives "<cwd>/./report.xml", because the absolute path
     * of "." keeps the dot. A null type is rejected, and any type without a case of its own gets
     * ".out".
     */
    public static File getOutputFile(SeleniumOutputReportType type, String nameBase) {
        if (type == null) {
            throw new IllegalArgumentException("Output type cannot be null");
        }
        String ext;
        File f = new File(".");
        switch (type) {
            case HTML:
                ext = ".html";
                break;
            case REDMINE_WIKI:
                ext = ".redmine";
                break;
            case XML:
                ext = ".xml";
                break;
            default:
                ext = ".out";
        }
        String name = nameBase + ext;
        return new File(f.getAbsolutePath(), name);
    }

    /**
     * Only the three listed types have a handler; any other type throws. A null type fails at the
     * switch itself with a NullPointerException.
     */
    public static SeleniumOutputHandler getOutputHandler(SeleniumOutputReportType type, File file) {
        switch (type) {
            case HTML:
                return new SeleniumHtmlOutputHandler(file);
            case REDMINE_WIKI:
                return new SeleniumRedmineWikiOutputHandler(file);
            case XML:
                return new SeleniumXmlOutputHandler(file);
            default:
                throw new IllegalArgumentException("Unknown type: " + (type == null ? "null" : type.toString()));
        }
    }

    /**
     * One handler for each enum constant, in declaration order; a constant that getOutputHandler
     * does not cover makes the whole call throw.
     */
    public static List<SeleniumOutputHandler> getOutputHandlers(String outputFileBaseName) {
        List<SeleniumOutputHandler> handlers = new ArrayList<SeleniumOutputHandler>();
        for (SeleniumOutputReportType type : SeleniumOutputReportType.values()) {
            File output = SeleniumUtils.getOutputFile(type, outputFileBaseName);
            handlers.add(SeleniumUtils.getOutputHandler(type, output));
        }
        return handlers;
    }

    /**
     * The data goes inside the CDATA section unchanged; null gives an empty section
     * "<![CDATA[]]>".
     */
    public static String escapeXmlData(String data) {
        if (data == null) {
            data = "";
        }
        return "<![CDATA[" + data + "]]>";
    }

    public static String unescapeXmlData(String cdata) {
        if (cdata == null) {
            return null;
        }
        // Returns the text between the first "<![CDATA[" and the last "]]>"; 9 is the length of
        // the opening marker. For example, "x<![CDATA[a]]>y" gives "a". If either marker is
        // missing, the input comes back unchanged.
        int pIni = cdata.indexOf("<![CDATA[");
        if (pIni < 0) {
            return cdata;
        }
        int pEnd = cdata.lastIndexOf("]]>");
        if (pEnd < 0) {
            return cdata;
        }
        return cdata.substring(pIni + 9, pEnd);
    }

    /**
     * Escapes the characters in a String to be suitable to pass to an XML
     * attribute field
     *
     * @param value The string to escape.
     * @return A new escaped String.
     */
    public static String escapeXmlAttribute(String value) {
        if (value == null) {
            return "";
        }
        // Characters are mapped one at a time, so the '&' of an entity already written is never
        // escaped again. For example, "a<b&c" gives "a&lt;b&amp;c". A null value gives "", whereas
        // unescapeXmlAttribute gives null for null.
        StringBuffer sb = new StringBuffer();
        char c;
        for (int i = 0; i < value.length(); i++) {
            c = value.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '\"':
                    sb.append("&quot;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '\'':
                    sb.append("&#039;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String unescapeXmlAttribute(String xmlAttr) {
        if (xmlAttr == null) {
            return null;
        }
        // None of the patterns holds a regex metacharacter, so replaceAll matches them literally.
        String value = xmlAttr;
        value = value.replaceAll("&lt;", "<");
        value = value.replaceAll("&gt;", ">");
        value = value.replaceAll("&quot;", "\"");
        value = value.replaceAll("&#039;", "'");
        // "&amp;" goes last, as in unescapeText, so "&amp;lt;" gives back "&lt;".
        value = value.replaceAll("&amp;", "&");
        return value;
    }

    /**
     * Only '<' and '>' are replaced, while ampersands and quotes pass through. data must not be
     * null.
     */
    public static String escapeHTML(String data) {
        String replaced = data.replaceAll("<", "&lt;");
        return replaced.replaceAll(">", "&gt;");
    }

    /**
     * Unlike escapeHTML, this leaves '>' as it is. data must not be null.
     */
    public static String escapeText(String data) {
        // '&' must be replaced first; doing it after '<' would turn "&lt;" into "&amp;lt;".
        String replaced = data.replaceAll("&", "&amp;");
        return replaced.replaceAll("<", "&lt;");
    }

    public static String unescapeText(String data) {
        // This is the reverse order of escapeText. "&amp;lt;" must yield "&lt;", and replacing
        // "&amp;" first would carry it on to "<".
        String replaced = data.replaceAll("&lt;", "<");
        return replaced.replaceAll("&amp;", "&");
    }

    /**
     * A null list counts as FAILED, and the first FAILED item returns at once. Otherwise any
     * WARNING gives WARNING, and an empty list gives OK. For example, [OK, WARNING, OK] gives
     * WARNING and [WARNING, FAILED] gives FAILED.
     */
    public static SeleniumTestStatus findStatus(List<SeleniumReportTestItem> items) {
        if (items == null) {
            return SeleniumTestStatus.FAILED;
        }
        boolean warning = false;
        for (SeleniumReportTestItem i : items) {
            switch (i.getTestStatus()) {
                case FAILED:
                    return SeleniumTestStatus.FAILED;
                case WARNING:
                    warning = true;
                    break;
                default:
            }
        }
        if (warning) {
            return SeleniumTestStatus.WARNING;
        } else {
            return SeleniumTestStatus.OK;
        }
    }

    /**
     * The classpath is tried first, through getResourceAsStream, which resolves a name without a
     * leading '/' against this class's package; only then is the name opened as a file path. A
     * missing file raises FileNotFoundException, which is reported as IllegalArgumentException.
     * The stream is closed in all cases and close errors are ignored. A null name gives null.
     */
    public static Properties tryLoadProperties(String resourceOrFile) {
        if (resourceOrFile == null) {
            return null;
        }

        // try resource
        InputStream is = SeleniumUtils.tryLoadResourceAsStream(resourceOrFile);

        // if null, try file
        if (is == null) {
            try {
                is = tryLoadFile(resourceOrFile);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot load properties: '" + resourceOrFile + "'");
            }
        }
        Properties p = new Properties();
        try {
            p.load(is);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot load properties: '" + resourceOrFile + "' due to: " + e.getMessage());
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        return p;
    }

    public static File tryLoadResourceAsFile(String resourceOrFile) {
        if (resourceOrFile == null) {
            return null;
        }
        // Class.getResource resolves a name without a leading '/' relative to this class's
        // package, and its URL path is percent-encoded, so it is decoded. With no such resource the
        // argument is taken as a file path; the result is absolute but need not exist.
        URL url = SeleniumUtils.class.getResource(resourceOrFile);
        String file;
        if (url != null) {
            file = URI.create(url.getFile()).getPath();
        } else {
            file = resourceOrFile;
        }
        File fTmp = new File(file);
        return new File(fTmp.getAbsolutePath());
    }

    public static InputStream tryLoadResourceAsStream(String resource) {
        return SeleniumUtils.class.getResourceAsStream(resource);
    }

    public static InputStream tryLoadFile(String file) throws IOException {
        return new FileInputStream(file);
    }

    /**
     * Busy-waits until the millisecond clock changes and returns the new value. Being
     * synchronized, a second call starts at or after the tick the first one returned and waits for
     * the clock to move on, so consecutive calls return strictly increasing values while the clock
     * does not go backwards.
     */
    public static synchronized long getUniqueTime() {
        long lTmp = System.currentTimeMillis();
        long l;
        do {
            l = System.currentTimeMillis();
        } while (l == lTmp);
        return l;
    }

    /**
     * Prints one frame per line; a null array prints nothing.
     */
    public static void dumpStackTrace(StackTraceElement[] st, PrintStream ps) {
        if (st == null) {
            return;
        }
        for (StackTraceElement stElement : st) {
            ps.println(stElement);
        }
    }

    public static void dumpElementAttributes(SeleniumTestHandler handler, WebElement element, PrintStream ps) {
        if (element == null) {
            return;
        }
        // The driver must implement JavascriptExecutor. The script copies every attribute of
        // arguments[0], the element, into a name-to-value object, which Selenium returns as a Map;
        // its toString is what gets printed.
        JavascriptExecutor executor = (JavascriptExecutor) handler.getDriver();
        Object attributes = executor.executeScript("var items = {}; for (index = 0; index < arguments[0].attributes.length; ++index) { items[arguments[0].attributes[index].name] = arguments[0].attributes[index].value }; return items;", element);
        ps.println(attributes.toString());
    }
    
    /**
     * Sets the value of the editor registered as window[adqlid].
     */
    public static void typeInGwtADQLtextbox(SeleniumTestHandler testHandler, String adqlid, String text) {
        // adqlid goes into the script as it is, inside single quotes. Backslashes are doubled
        // first, so the backslashes that later replacements add are not doubled again; for
        // example, "a'b" becomes setValue('a\'b'). A null text concatenates as setValue('null').
        String jsEditorHandler = "window['" + adqlid + "']";
        // escape the text so it stays inside the single-quoted JS string literal
        String escapedText = text == null ? null
                : text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        String js = jsEditorHandler + ".setValue('" + escapedText + "');";
        testHandler.executeJavaScript(js);
    }

    /**
     * Returns the value of the editor registered as window[adqlid], or an empty string.
     */
    public static String getTextFromGwtADQLtextbox(SeleniumTestHandler testHandler, String adqlid) {
        String jsEditorHandler = "window['" + adqlid + "']";
        // executeScript hands back only what the script returns, hence the explicit "return". A
        // null result becomes "".
        String js = "return " + jsEditorHandler + ".getValue();";
        Object s = testHandler.executeJavaScript(js);
        if (s != null) {
            return s.toString();
        } else {
            return "";
        }
    }
    
    /**
     * A folderList of 2 makes Firefox save into browser.download.dir, and showWhenStarting false
     * keeps the download window from opening. neverAsk.saveToDisk takes the MIME types joined with
     * commas; for example, ["application/fits", "text/xml"] gives "application/fits,text/xml".
     */
    public static FirefoxProfile createDownloadProfile(SeleniumDonwloadProperties downloadProperties) {
        FirefoxProfile profile = new FirefoxProfile();
        profile.setPreference("browser.download.folderList",2);
        profile.setPreference("browser.download.manager.showWhenStarting",false);
        File downloadPathFile = downloadProperties.getDownloadPath();
        String downloadPath = downloadPathFile.getAbsolutePath();
        profile.setPreference("browser.download.dir", downloadPath);
        List<String> contentTypes = downloadProperties.getContentTypes();
        String contentType = String.join(",", contentTypes);
        profile.setPreference("browser.helperApps.neverAsk.saveToDisk", contentType);
        return profile;
    }

    public static SeleniumDonwloadProperties findDownloadProperties(Properties properties) {
        if (properties == null) {
            return null;
        }
        SeleniumDonwloadProperties downloadProperties = new SeleniumDonwloadProperties();
        String downloadPath = properties.getProperty("SELENIUM_DOWNLOAD_PATH");
        downloadProperties.setDownloadPath(downloadPath);
        String contentTypes = properties.getProperty("SELENIUM_DOWNLOAD_CONTENT_TYPES");
        //split
        String[] items = contentTypes.split(",");
        for (String i : items) {
            downloadProperties.addContentType(i.trim());
        }
        return downloadProperties;
    }

    /**
     * Checks in order: both files exist, their lengths are equal, then every byte matches. The
     * position reported is the zero-based offset of the first differing byte; for example, "abc"
     * against "abd" fails at position 2. Because the lengths are equal, both streams end together.
     */
    public static void compareFiles(File expectedFile, File resultsFile, String msg) {
        if (!expectedFile.exists()) {
            throw new SeleniumException("Expected file not found at: '" + expectedFile.getAbsolutePath() + "'");
        }
        if (!resultsFile.exists()) {
            throw new SeleniumException("Results file not found at: '" + resultsFile.getAbsolutePath() + "'");
        }

        // compare
        if (expectedFile.length() != resultsFile.length()) {
            throw new SeleniumException(msg + ": size error. Expected size: " + expectedFile.length() + ", found: " + resultsFile.length());
        }
        InputStream is1 = null, is2 = null;
        try {
            is1 = new BufferedInputStream(new FileInputStream(expectedFile));
            is2 = new BufferedInputStream(new FileInputStream(resultsFile));
            long pos = 0;
            for (int i = -1; (i = is1.read()) != -1; pos++) {
                int value2 = is2.read();
                if (i != value2) {
                    throw new SeleniumException(msg + ": binary comparison failed at position: " + pos);
                }
            }
        } catch (IOException ioe) {
            throw new SeleniumException(msg + ": IOException: " + ioe.getMessage(), ioe);
        } finally {
            if (is1 != null) {
                try {
                    is1.close();
                } catch (IOException e) {
                }
            }
            if (is2 != null) {
                try {
                    is2.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static String getFileContent(File f) {
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // The file is read into memory in 16 KiB chunks.
            byte[] buffer = new byte[16384];
            int size;
            while ((size = is.read(buffer, 0, buffer.length)) != -1) {
                content.write(buffer, 0, size);
            }
            // Decoded once, with the platform default charset, so no character is split.
            return new String(content.toByteArray());
        } catch (IOException ioe) {
            throw new SeleniumException("Error updating file: " + ioe.getMessage(), ioe);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Decompresses src into dst, replacing any existing dst content. Both streams are closed
     * whether or not the copy succeeds, and an IOException is rethrown as SeleniumException.
     */
    public static void gunzipFile(File src, File dst) {
        byte[] buffer = new byte[16834];
        int size;
        GZIPInputStream gzip = null;
        FileOutputStream out = null;
        try {
            gzip = new GZIPInputStream(new FileInputStream(src));
            out = new FileOutputStream(dst);
            while ((size = gzip.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, size);
            }
        } catch (IOException ioe) {
            throw new SeleniumException("Cannot unzip file: " + ioe.getMessage(), ioe);
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The task returns null until the file exists, which makes the timer try again. On timeout,
     * process throws SeleniumException itself. Only existence is tested, so a file that is still
     * being written counts as present.
     */
    public static void waitUntilFileIsPresent(SeleniumTestHandler handler, File expectedFile) {
        SeleniumTimerTask<Boolean> fileTimer = new SeleniumTimerTask<Boolean>() {
            @Override
            public String getDescription() {
                return "Download file wait timer for: " + expectedFile.getAbsolutePath();
            }
            
            @Override
            public Boolean executeTask(SeleniumTestHandler handler) {
                if (expectedFile.exists()) {
                    return true;
                }
                return null;
            }
        };
        SeleniumWaitTimer<Boolean> swt = new SeleniumWaitTimer<Boolean>(handler, fileTimer);
        Boolean result = swt.process();
        if (result != null && result) {
            return;
        }
        throw new SeleniumException("Results file not found: " + expectedFile.getAbsolutePath());
        
    }
    
    /**
     * FITS headers are made of 80-byte cards. Each chunk of up to 80 bytes that begins with one of
     * cardKeys is replaced by an 80-byte COMMENT card padded with spaces, so the file length and
     * the card alignment are kept. Matching is by prefix, so "DATE" also replaces a "DATE-OBS"
     * card. With no keys the file is copied unchanged.
     */
    public static void removeFitsKeywords(File src, File dst, String ... cardKeys) {
        //create dummy comment string
        byte[] dummyComment = new byte[80];
        for (int i = 0; i < dummyComment.length; i++) {
            dummyComment[i] = ' ';
        }
        for (int i = 0; i < FITS_DUMMY_COMMENT.length; i++) {
            dummyComment[i] = FITS_DUMMY_COMMENT[i];
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dst);
            byte[] buffer = new byte[80]; //block size
            int read;
            
            while ((read = is.read(buffer, 0, 80)) != -1) {
                // Chunks are decoded with the platform default charset only to test their
                // prefixes; the bytes written are the original ones.
                String card = new String(buffer, 0, read);
                boolean found = false;
                for (String s : cardKeys) {
                    if (card.startsWith(s)) {
                        found = true;
                        os.write(dummyComment, 0, 80);
                        break;
                    }
                }
                if (!found) {
                    os.write(buffer, 0, read);
                }
            }
        } catch (IOException ioe) {
            throw new SeleniumException("Cannot parse FITS file '" + src.getAbsolutePath() + "' due to: " + ioe.getMessage(), ioe);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
