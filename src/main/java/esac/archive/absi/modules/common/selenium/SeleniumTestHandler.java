/*
 * Drives one Firefox browser session for UI tests: it opens a start URL and offers helpers to
 * find, click, type into, check and wait for page elements, plus reading test settings from an
 * optional Properties set. The constructors store the URL, properties and optional Firefox
 * profile, then create the driver and load the URL; restartDriver quits the session and builds a
 * new one from the same stored values. Most lookups take an optional parent element: null searches
 * the whole page through the driver, otherwise only inside the parent. Wait times are in
 * milliseconds. Page-wide waits use WebDriverWait built by createWait, while parent-scoped waits
 * and custom tasks poll through SeleniumWaitTimer and turn a null result into SeleniumException.
 */
package esac.archive.absi.modules.common.selenium;

import esac.archive.absi.modules.common.selenium.exceptions.SeleniumException;
import esac.archive.absi.modules.common.selenium.exceptions.SeleniumTestCheckException;
import esac.archive.absi.modules.common.selenium.utils.SeleniumTimerTask;
import esac.archive.absi.modules.common.selenium.utils.SeleniumUtils;
import esac.archive.absi.modules.common.selenium.utils.SeleniumWaitTimer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Each instance owns one live browser, which stays open until finish or restartDriver quits it;
 * every lookup and wait goes through the driver field.
 */
public class SeleniumTestHandler {

    /**
     * These two defaults, in milliseconds, are used by both WebDriverWait and SeleniumWaitTimer, so
     * a change here affects both kinds of wait. WebDriverWait gets whole seconds, rounded up.
     */
    public static final long DEFAULT_WAIT_TIME = 10000;
    public static final long DEFAULT_SLEEP_TIME_BETWEEN_CHECKS = 10;
    
    /**
     * Script that collects the name of every enumerable property of window, in for-in order, and
     * returns them as a JavaScript array, which WebDriver hands back to Java as a List.
     */
    private static final String JS_GET_ALL_GLOBAL_NAMES = 
            "var keyValues=[], global=window; for(var prop in global){ "
                    + " keyValues.push(prop); }; return keyValues;";
    
    /**
     * Marker values for the properties file: a value, or a list item after trimming, that exactly
     * equals one of these two strings is returned as "" or as null, so a file can express values
     * it cannot otherwise hold.
     */
    public static final String SELENIUM_TEST_EMPTY_PROPERTY = "SELENIUM_TEST_EMPTY_PROPERTY";
    public static final String SELENIUM_TEST_NULL_PROPERTY = "SELENIUM_TEST_NULL_PROPERTY";
    
    /**
     * Click helpers called without an explicit flag press RETURN on the element after clicking it.
     */
    public static final boolean DEFAULT_SEND_RETURN_KEY_ON_CLICK = true;
    
    /**
     * Set by createDriverAndStart and replaced on each restart, so a WebDriver obtained from
     * getDriver before restartDriver refers to the session that was quit.
     */
    private WebDriver driver;
    private String url;
    
    /**
     * May be null; getProperty then returns null for every id.
     */
    private Properties properties;
    
    /**
     * Null means a plain FirefoxDriver with no options; kept so that restartDriver starts the new
     * browser with the same profile.
     */
    private FirefoxProfile profile;
    
    /**
     * Opens the browser at once. With null downloadProperties no profile is built and Firefox
     * starts with defaults; otherwise SeleniumUtils turns the download settings into a profile
     * before the driver is created.
     */
    public SeleniumTestHandler( final String url,
            final Properties properties,
            final SeleniumDonwloadProperties downloadProperties ){
        
        FirefoxProfile profile = null;
        if ( downloadProperties != null ){
            profile = SeleniumUtils.createDownloadProfile( downloadProperties );
        }
        
        start( url, properties, profile );

    }
    
    /**
     * The profile is used as given and may be null, which gives the same default start as the
     * other constructor with no download settings.
     */
    public SeleniumTestHandler( final String url,
            final Properties properties,
            final FirefoxProfile profile ){
        
        start( url, properties, profile );
    }
    
    /**
     * The fields must be set before createDriverAndStart, because that method reads url and
     * profile from them rather than taking arguments.
     */
    private void start( final String url,
            final Properties properties,
            final FirefoxProfile profile ){

        this.url = url;
        this.properties = properties;
        this.profile = profile;
        createDriverAndStart();
        
    }
    
    /**
     * Both branches end by loading the stored URL, so a new driver, whether from a constructor or
     * a restart, always begins on the handler's start page.
     */
    private void createDriverAndStart(){
        
        if ( this.profile != null ){
        
            FirefoxOptions firefoxOptions = new FirefoxOptions();
            firefoxOptions.setProfile( this.profile );
            
            driver = new FirefoxDriver( firefoxOptions );
        } else {
            driver = new FirefoxDriver();
        }
        
        driver.get( url );
        
    }
    
    /**
     * Returns null when there are no properties or the key is missing. A stored value equal to
     * SELENIUM_TEST_EMPTY_PROPERTY comes back as "", and SELENIUM_TEST_NULL_PROPERTY comes back as
     * null.
     */
    public String getProperty( final String id ){
        
        if ( this.properties == null ){ return null; }
        
        String value = this.properties.getProperty( id );
        
        return getParsedPropertyValue( value );
    }
    /**
     * Only exact, case-sensitive matches are translated; every other value, null included, is
     * returned unchanged.
     */
    private String getParsedPropertyValue( final String value ){
        if ( SELENIUM_TEST_EMPTY_PROPERTY.equals( value ) ){
            return "";
        } else if ( SELENIUM_TEST_NULL_PROPERTY.equals( value ) ){
            return null;
        }
        
        return value;
    }
    /**
     * Uses a comma as the separator; see the two-argument form for how items are trimmed and
     * translated.
     */
    public List<String> getPropertyAsList( final String id ){
        return getPropertyAsList( id, "," );
    }
    /**
     * The separator is a regular expression passed to String.split, so characters such as "." or
     * "|" need escaping. Example: "a, SELENIUM_TEST_NULL_PROPERTY ,b" gives ["a", null, "b"].
     * Trailing empty items are dropped by split, so "a,b," gives ["a", "b"]. A whole value equal
     * to the null marker returns null instead of a list.
     */
    public List<String> getPropertyAsList( final String id, 
            final String separator ){
        
        String property = getProperty(id);
        if ( property == null ){ return null; }
        
        String[] items = property.split( separator );
        if ( items == null ){ return null; }
        
        List<String> values = new ArrayList<String>();
        for ( String item : items ){
            String value = item.trim();
            
            // Markers are translated for each item after trimming, so one list can contain empty
            // strings and nulls.
            value = getParsedPropertyValue(value);
            
            values.add( value );
        }
        
        return values;
    }
    
    public String getUrl(){
        return this.url;
    }
    
    /**
     * Quits the current browser, pauses one second, then starts a new one at the stored URL with
     * the stored profile. If the pause is interrupted, a SeleniumException is thrown before any
     * new driver is created.
     */
    public void restartDriver(){
        
        finish();
        
        System.out.println( "RESTARTING..." );
        try {
            Thread.sleep( 1000 );
        } catch (InterruptedException e) {
            throw new SeleniumException( "Restart aborted: " + e.getMessage(), e );
        }
        System.out.println( "Starting..." );
        
        createDriverAndStart();
        
        System.out.println( "Started." );
    }
    
    public WebDriver getDriver(){
        return this.driver;
    }
    
    /**
     * Cookies are deleted before quit, while the session can still answer. The field is not
     * cleared, so restartDriver can replace it afterwards.
     */
    public void finish(){
        if ( driver != null ){
            driver.manage().deleteAllCookies();
            driver.quit();
            
        }
    }

    /**
     * Searches the whole page; findElement throws NoSuchElementException when nothing matches
     * rather than returning null.
     */
    public WebElement getElement( final By by ) throws NoSuchElementException{
        return getElement( null, by );
    }
    /**
     * A null parent searches the whole document through the driver; otherwise the search covers
     * only the parent's subtree.
     */
    public WebElement getElement( final WebElement parent,
            final By by ) throws NoSuchElementException{
        
        if ( parent == null ){
            return driver.findElement( by );
        } else {
            return parent.findElement( by );
        }
    }
    
    
    public WebElement getElementByIdentifier( final String identifier ) 
            throws NoSuchElementException {

        return getElementByIdentifier( null, identifier );
    }

    public WebElement getElementByIdentifier( final WebElement parent,
            final String identifier ) throws NoSuchElementException {

        return getElement( parent, By.id( identifier ) );
        
    }
    
    
    public WebElement getElementByTagName( final String tagName ) 
            throws NoSuchElementException {

        return getElementByTagName( null, tagName );
    }
    
    public WebElement getElementByTagName( final WebElement parent,
            final String tagName ) throws NoSuchElementException {

        return getElement( parent, By.tagName( tagName ) );
        
    }
    
    
    public WebElement getElementByXPath( final String xpath )
            throws NoSuchElementException {

        return getElementByXPath(null, xpath);
    }
    
    public WebElement getElementByXPath( final WebElement parent,
            final String xpath ) throws NoSuchElementException {

        return getElement( parent, By.xpath( xpath ) );
        
    }
    
    
    public WebElement getElementByClassName( final String className )
            throws NoSuchElementException {

        return getElementByClassName(null, className);
    }

    /**
     * The locator comes from getByForClassName, so a name containing a space is matched against
     * the whole class attribute.
     */
    public WebElement getElementByClassName( final WebElement parent,
            final String className ) throws NoSuchElementException {

        By by = getByForClassName( className );
        
        return getElement( parent, by );
        
    }

    /**
     * A single class name uses By.className. A name containing a space becomes an XPath that
     * requires the class attribute to equal the name exactly: "btn primary" matches class="btn
     * primary" but not class="primary btn". The name is placed inside a single-quoted XPath
     * literal, so it must not contain a single quote.
     */
    private By getByForClassName( final String className ){
        
        // Only the space character switches to the XPath form; other whitespace is left to
        // By.className.
        if ( className.indexOf( " " ) >= 0 ){
            // The leading ".//" makes the search relative: below the parent when one is given,
            // across the whole document when the driver is the context.
            return By.xpath( ".//*[@class='" + className + "']" );
        } else {
            return By.className( className );
        }
    }
    
    
    

    public List<WebElement> getElements( final By by ) throws NoSuchElementException{
        return getElements( null, by );
    }
    /**
     * Unlike the single-element form, findElements returns an empty list when nothing matches
     * instead of throwing.
     */
    public List<WebElement> getElements( final WebElement parent,
            final By by ) throws NoSuchElementException{
    
        if ( parent == null ){
            return driver.findElements( by );
        } else {
            return parent.findElements( by );
        }
    
    }
    
    /**
     * The node type is prefixed with ".//" to match every descendant with that node test; for
     * example "td" becomes ".//td". With a null parent the search covers the whole page.
     */
    public List<WebElement> getElementsByNodeType( final WebElement parent,
            final String nodeType ) throws NoSuchElementException {

        return getElementsByXPath( parent, ".//" + nodeType );
        
    }

    public List<WebElement> getElementsByXPath( final WebElement parent,
            final String xpath ) throws NoSuchElementException {

        return getElements( parent, By.xpath( xpath ) );
        
    }

    /**
     * Goes through getByForClassName, as the single-element and wait lookups do.
     */
    public List<WebElement> getElementsByClassName( final WebElement parent,
            final String className ) throws NoSuchElementException {

        return getElements( parent, getByForClassName( className ) );
        
    }

    public List<WebElement> getElementsByTagName( final WebElement parent,
            final String tagName ) throws NoSuchElementException {

        return getElements( parent, By.tagName( tagName ) );
        
    }
    
    /**
     * The XPath "./.." selects the immediate parent element. A null child returns null without any
     * browser call.
     */
    public WebElement getParentElement( final WebElement child ) throws NoSuchElementException{
        
        if ( child == null ){ return null; }
        
        return child.findElement( By.xpath( "./.." ) );
    }
    
    

    public void checkElementByIdentifier( final String identifier,
            final String textValue ) throws SeleniumTestCheckException, NoSuchElementException {
        
        checkElementByIdentifier(null, identifier, textValue);
    }

    /**
     * Compares the element's visible text with String.equals, so whitespace and case must match
     * exactly. Both null counts as a match; a null on only one side fails with
     * SeleniumTestCheckException naming the identifier.
     */
    public void checkElementByIdentifier( final WebElement parent,
            final String identifier,
            final String textValue ) throws SeleniumTestCheckException,
            NoSuchElementException {

        WebElement webElement = getElementByIdentifier( parent, identifier );

        if (webElement == null) {
            throw new NoSuchElementException("No element found '" + identifier + "'");
        }

        String text = webElement.getText();
        
        // Null is compared explicitly because textValue.equals(text) cannot be called when the
        // expected value is null.
        if ( text == null ){
            if ( textValue == null ){
                return;
            } else {
                throw new SeleniumTestCheckException( "Check error for identifier '" + identifier + 
                        "'. Expected '" + textValue
                            + "', found: null" );
            }
        } else{
            if ( textValue == null ){
                throw new SeleniumTestCheckException( "Check error for identifier '" + identifier + 
                        "'. Expected null, found: '" + text + "'" );
            } else if (!textValue.equals(text)) {
                throw new SeleniumTestCheckException( "Check error for identifier '" + identifier +
                        "'. Expected '" + textValue
                            + "', found: '" + text + "'" );
            }
        }
    }
    
    
    public WebElement checkVisibility( final String id, 
            final boolean visible )
            throws SeleniumTestCheckException, NoSuchElementException {
        
        return checkVisibility( id, visible, null );
    }
    
    /**
     * Looks the element up page-wide by id, checks its visibility and returns it so the caller can
     * keep using it. The lookup throws NoSuchElementException if the id is absent.
     */
    public WebElement checkVisibility( final String id, 
            final boolean visible, 
            final String msg )
            throws SeleniumTestCheckException,
            NoSuchElementException {

        WebElement element = getElementByIdentifier(id);
        checkVisibility(element, visible, msg);
        return element;
    }
    public void checkVisibility( final WebElement element, 
            final boolean visible )
                    throws SeleniumTestCheckException {
        checkVisibility( element, visible, null );
    }
    /**
     * Compares isDisplayed with the expected flag. Without a message, the error names the
     * element's id attribute; with one, the message replaces the id in the error text.
     */
    public void checkVisibility( final WebElement element,
            final boolean visible,
            final String msg )
            throws SeleniumTestCheckException {
        
        boolean v = element.isDisplayed();

        
        if (v != visible) {
            if ( msg == null ){
                throw new SeleniumTestCheckException( "Wrong visibility value for element: '"
                        + element.getAttribute("id") + "'. Expected: " + visible
                                + ", found: " + v );
            } else {
                throw new SeleniumTestCheckException( "Wrong visibility value for: " + msg + 
                        ". Expected: " + visible + ", found: " + v );
            }
        }

    }
    
    


    /**
     * Uses the default 10000 ms limit, 10 ms between checks, and presses RETURN after the click.
     */
    public WebElement clickAndWaitUntilVisibleByIdentifier( 
            final String anchorId,
            final String expectedItemId )
            throws SeleniumTestCheckException, NoSuchElementException {
        
        return clickAndWaitUntilVisible( anchorId, expectedItemId, 
                DEFAULT_WAIT_TIME, DEFAULT_SLEEP_TIME_BETWEEN_CHECKS, DEFAULT_SEND_RETURN_KEY_ON_CLICK ); 
    }
    public WebElement clickAndWaitUntilVisibleByIdentifier( 
            final String anchorId,
            final String expectedItemId,
            final boolean sendReturnKey )
            throws SeleniumTestCheckException, NoSuchElementException {
        
        return clickAndWaitUntilVisible( anchorId, expectedItemId, 
                DEFAULT_WAIT_TIME, DEFAULT_SLEEP_TIME_BETWEEN_CHECKS, sendReturnKey ); 
    }
    public WebElement clickAndWaitUntilVisible( 
            final String anchorId,
            final String expectedItemId,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumTestCheckException, NoSuchElementException {
        return clickAndWaitUntilVisible( 
                anchorId, expectedItemId, maxWaitTime, sleepCheckTime, DEFAULT_SEND_RETURN_KEY_ON_CLICK );
    }


    /**
     * The click happens first, so the wait limit counts from after the click. The expected element
     * is searched page-wide, and the limit is rounded up to whole seconds by createWait: 2500 ms
     * waits up to 3 seconds. If the element does not appear in time, WebDriverWait throws
     * TimeoutException.
     */
    public WebElement clickAndWaitUntilVisible( 
            final String anchorId,
            final String expectedItemId,
            final long maxWaitTime,
            final long sleepCheckTime,
            final boolean sendReturnKey )
            throws SeleniumTestCheckException, NoSuchElementException {

        clickOnElementByIdentifier( anchorId, sendReturnKey );
        return waitUntilVisibleByIdentifier( expectedItemId, maxWaitTime, sleepCheckTime );
        
    }
    
    
    
    public WebElement clickOnElementByIdentifier( final String id ) 
            throws NoSuchElementException {
        return clickOnElementByIdentifier( null, id, DEFAULT_SEND_RETURN_KEY_ON_CLICK );
    }
    public WebElement clickOnElementByIdentifier( final String id,
            final boolean sendReturnKey ) 
            throws NoSuchElementException {
        return clickOnElementByIdentifier( null, id, sendReturnKey );
    }
    public WebElement clickOnElementByIdentifier( final WebElement parent,
            final String id ) 
                    throws NoSuchElementException {
        return clickOnElementByIdentifier( parent, id, DEFAULT_SEND_RETURN_KEY_ON_CLICK );
    }
    /**
     * Finds the element by id, inside the parent when one is given, clicks it and returns it; the
     * other identifier overloads all end here.
     */
    public WebElement clickOnElementByIdentifier( final WebElement parent,
            final String id,
            final boolean sendReturnKey ) 
            throws NoSuchElementException {
        
        WebElement element = getElementByIdentifier( parent, id );
        clickOnElement( element, sendReturnKey );
        return element;
    }
    

    
    public WebElement clickOnElementByTagName( final String tagName ) 
            throws NoSuchElementException {
        return clickOnElementByTagName( null, tagName, DEFAULT_SEND_RETURN_KEY_ON_CLICK );
    }
    public WebElement clickOnElementByTagName( final String tagName,
            final boolean sendReturnKey ) 
                    throws NoSuchElementException {
        return clickOnElementByTagName( null, tagName, sendReturnKey );
    }
    public WebElement clickOnElementByTagName( final WebElement parent,
            final String tagName ) 
            throws NoSuchElementException {
        return clickOnElementByTagName( parent, tagName, DEFAULT_SEND_RETURN_KEY_ON_CLICK );
    }
    /**
     * Clicks the first element with this tag name inside the parent, or on the whole page when
     * parent is null.
     */
    public WebElement clickOnElementByTagName( final WebElement parent,
            final String tagName,
            final boolean sendReturnKey ) 
                    throws NoSuchElementException {
        
        WebElement element = getElementByTagName( parent, tagName );
        clickOnElement( element, sendReturnKey );
        return element;
    }
    
    
    
    public WebElement clickOnElementByClassName( final String className ) 
            throws NoSuchElementException {
        return clickOnElementByClassName( null, className, DEFAULT_SEND_RETURN_KEY_ON_CLICK );
    }
    public WebElement clickOnElementByClassName( final String className,
            final boolean sendReturnKey ) 
            throws NoSuchElementException {
        return clickOnElementByClassName( null, className, sendReturnKey );
    }
    public WebElement clickOnElementByClassName( final WebElement parent,
            final String className ) 
                    throws NoSuchElementException {
        return clickOnElementByClassName( parent, className, DEFAULT_SEND_RETURN_KEY_ON_CLICK );
    }
    /**
     * The class name goes through getByForClassName, so multi-class names must match the class
     * attribute exactly.
     */
    public WebElement clickOnElementByClassName( final WebElement parent,
            final String className,
            final boolean sendReturnKey ) 
            throws NoSuchElementException {
        
        WebElement element = getElementByClassName( parent, className );
        clickOnElement( element, sendReturnKey );
        return element;
    }
    
    
    
    public void clickOnElement( final WebElement element ){
        clickOnElement( element, DEFAULT_SEND_RETURN_KEY_ON_CLICK );
    }
    /**
     * The click always comes first. Any exception from sending RETURN is caught and ignored, so
     * elements that reject keyboard input still count as clicked. Exceptions from click itself are
     * not caught.
     */
    public void clickOnElement( final WebElement element,
            final boolean sendReturnKey ){
        
        element.click();
        if ( sendReturnKey ){
            try {
                element.sendKeys( Keys.RETURN );
            } catch( Exception ex ){
                //Do nothing: some HTML elements that throw an error
                
            }
        }
    }
    
    
    
    /**
     * Blocks the calling thread; an interrupt turns into an unchecked SeleniumException.
     */
    public void waitMillis( final long millis ){
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new SeleniumException( "Wait interrupted" );
        }
    }
    /**
     * Seconds are converted by truncation: 1.5 becomes 1500 ms and 0.0004 becomes 0 ms.
     */
    public void waitSeconds( final double seconds ){
        waitMillis( (long)(seconds * 1000) );
    }

    
    
    
    public WebElement waitUntilVisibleByTagName( 
            final String tagName )
            throws SeleniumException, NoSuchElementException {
        
        return waitUntilVisibleByTagName(
                null, tagName, DEFAULT_WAIT_TIME, DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    public WebElement waitUntilVisibleByTagName( 
            final WebElement parent,
            final String tagName )
                    throws SeleniumException, NoSuchElementException {
        
        return waitUntilVisibleByTagName(
                parent, tagName, DEFAULT_WAIT_TIME, DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    
    
    
    
    
    
    
    /**
     * A null parent goes to the page-wide WebDriverWait path in waitUntilVisibleBy; a non-null
     * parent uses the polling path.
     */
    public WebElement waitUntilVisibleByTagName( 
            final WebElement parent,
            final String tagName,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        return waitUntilVisibleBy( parent, By.tagName(tagName), maxWaitTime, sleepCheckTime );
                
    }
    
    
    
    
    
    public WebElement waitUntilVisibleByClassName( 
            final String className )
                    throws SeleniumException, NoSuchElementException {
        
        return waitUntilVisibleByClassName(
                 className,
                 DEFAULT_WAIT_TIME,
                 DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    
    public WebElement waitUntilVisibleByClassName( 
            final WebElement parent,
            final String className )
            throws SeleniumException, NoSuchElementException {
        
        return waitUntilVisibleByClassName(
                parent,
                className,
                DEFAULT_WAIT_TIME,
                DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    
    
    
    
    
    
    
    /**
     * Page-wide form: no parent is involved, so the wait is always done by WebDriverWait with
     * visibilityOfElementLocated.
     */
    public WebElement waitUntilVisibleByClassName( 
            final String className,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        By by = getByForClassName( className );
        
        return waitUntilVisibleBy( by, maxWaitTime, sleepCheckTime );
                
    }
    /**
     * With a parent, the lookup only has to find the child; unlike the page-wide path, it does not
     * test whether the child is displayed.
     */
    public WebElement waitUntilVisibleByClassName( 
            final WebElement parent,
            final String className,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        By by = getByForClassName( className );
        
        return waitUntilVisibleBy( parent, by, maxWaitTime, sleepCheckTime );
                
    }
    
    

    
    

    public WebElement waitUntilVisibleByIdentifier( 
            final String id )
                    throws SeleniumException, NoSuchElementException {
        
        return waitUntilVisibleByIdentifier(
                 id,
                 DEFAULT_WAIT_TIME,
                 DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    
    public WebElement waitUntilVisibleByIdentifier( 
            final WebElement parent,
            final String id )
            throws SeleniumException, NoSuchElementException {
        
        return waitUntilVisibleByIdentifier(
                parent,
                id,
                DEFAULT_WAIT_TIME,
                DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    
    
    
    
    
    
    
    /**
     * Page-wide wait for the element with this id to be present and displayed.
     */
    public WebElement waitUntilVisibleByIdentifier( 
            final String id,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        return waitUntilVisibleBy( By.id( id ), maxWaitTime, sleepCheckTime );
                
    }
    
    public WebElement waitUntilVisibleByIdentifier( 
            final WebElement parent,
            final String id,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        return waitUntilVisibleBy( parent, By.id( id ), maxWaitTime, sleepCheckTime );
                
    }
    
    
 
    
    /**
     * WebDriverWait takes its limit in whole seconds, so the milliseconds are rounded up.
     */
    private WebDriverWait createWait( final long maxWaitTime, final long sleepCheckTime ){
        // Example: 10000 ms gives (10000 + 999) / 1000 = 10 seconds, 1500 ms gives 2 and 1 ms
        // gives 1. The poll interval is passed on in milliseconds without rounding.
        return new WebDriverWait( driver, ( maxWaitTime + 999 ) / 1000, sleepCheckTime );
    }
    
    /**
     * Polls until the located element exists and is displayed, then returns it. WebDriverWait
     * ignores not-found errors between polls and throws TimeoutException when the time runs out.
     */
    public WebElement waitUntilVisibleBy( 
            final By by,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        WebDriverWait wait = createWait( maxWaitTime, sleepCheckTime );
        
        return wait.until( ExpectedConditions.visibilityOfElementLocated(by) );
    }
    
    /**
     * WebDriverWait's visibility condition has no parent argument, so a parent-scoped search
     * instead polls getElement(parent, by) through SeleniumWaitTimer. The result is the first
     * child found, without an isDisplayed test.
     */
    public WebElement waitUntilVisibleBy( 
            final WebElement parent,
            final By by,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        if ( parent == null ){
            return waitUntilVisibleBy( by, maxWaitTime, sleepCheckTime );
        }
        
        
        // executeTask ignores its handler argument and calls this handler's getElement on the
        // captured parent and locator.
        SeleniumTimerTask<WebElement> task = new SeleniumTimerTask<WebElement>(){

            @Override
            public WebElement executeTask(SeleniumTestHandler handler) {
                
                return getElement( parent, by );

            }

            @Override
            public String getDescription() {
                
                return "Searching by: " + by.toString();
            }

        };
        
        SeleniumWaitTimer<WebElement> swt = new SeleniumWaitTimer<WebElement>( this, task,
                maxWaitTime, sleepCheckTime );
        
        WebElement child = swt.process();
        
        // A null result from the timer means nothing was found in time and becomes a
        // SeleniumException naming the locator.
        if ( child != null ){
            return child;
        } else {
            throw new SeleniumException( "Not found child element by: " + by.toString() );
        }
    }
    
    
    

    public WebElement waitUntilClickableByTagName( 
            final String tagName )
            throws SeleniumException, NoSuchElementException {
        
        return waitUntilClickableByTagName(
                null, tagName, DEFAULT_WAIT_TIME, DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    public WebElement waitUntilClickableByTagName( 
            final WebElement parent,
            final String tagName )
                    throws SeleniumException, NoSuchElementException {
        
        return waitUntilClickableByTagName(
                parent, tagName, DEFAULT_WAIT_TIME, DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    
    
    
    
    
    
    
    /**
     * Same split as the visible waits: a null parent uses WebDriverWait, a non-null parent uses
     * the polling path.
     */
    public WebElement waitUntilClickableByTagName( 
            final WebElement parent,
            final String tagName,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        return waitUntilClickableBy( parent, By.tagName(tagName), maxWaitTime, sleepCheckTime );
                
    }
    
    
    
    
    
    public WebElement waitUntilClickableByClassName( 
            final String className )
                    throws SeleniumException, NoSuchElementException {
        
        return waitUntilClickableByClassName(
                 className,
                 DEFAULT_WAIT_TIME,
                 DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    
    public WebElement waitUntilClickableByClassName( 
            final WebElement parent,
            final String className )
            throws SeleniumException, NoSuchElementException {
        
        return waitUntilClickableByClassName(
                parent,
                className,
                DEFAULT_WAIT_TIME,
                DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    
    
    
    
    
    
    
    /**
     * Page-wide clickable wait; the class name goes through getByForClassName first.
     */
    public WebElement waitUntilClickableByClassName( 
            final String className,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        By by = getByForClassName( className );
        
        return waitUntilClickableBy( by, maxWaitTime, sleepCheckTime );
                
    }
    public WebElement waitUntilClickableByClassName( 
            final WebElement parent,
            final String className,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        By by = getByForClassName( className );
        
        return waitUntilClickableBy( parent, by, maxWaitTime, sleepCheckTime );
                
    }
    
    

    
    

    public WebElement waitUntilClickableByIdentifier( 
            final String id )
                    throws SeleniumException, NoSuchElementException {
        
        return waitUntilClickableByIdentifier(
                 id,
                 DEFAULT_WAIT_TIME,
                 DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    
    public WebElement waitUntilClickableByIdentifier( 
            final WebElement parent,
            final String id )
            throws SeleniumException, NoSuchElementException {
        
        return waitUntilClickableByIdentifier(
                parent,
                id,
                DEFAULT_WAIT_TIME,
                DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    
    
    
    
    
    
    
    public WebElement waitUntilClickableByIdentifier( 
            final String id,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        return waitUntilClickableBy( By.id( id ), maxWaitTime, sleepCheckTime );
                
    }
    
    public WebElement waitUntilClickableByIdentifier( 
            final WebElement parent,
            final String id,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        return waitUntilClickableBy( parent, By.id( id ), maxWaitTime, sleepCheckTime );
                
    }
    
    
 
    
    /**
     * elementToBeClickable waits until the located element is both visible and enabled, and throws
     * TimeoutException if that does not happen within the rounded-up seconds.
     */
    public WebElement waitUntilClickableBy( 
            final By by,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        WebDriverWait wait = createWait( maxWaitTime, sleepCheckTime );
        
        return wait.until( ExpectedConditions.elementToBeClickable(by) );
    }
    
    /**
     * With a parent, this does the same as the parent-scoped visible wait: it returns the first
     * child found and does not test visibility or enabled state.
     */
    public WebElement waitUntilClickableBy( 
            final WebElement parent,
            final By by,
            final long maxWaitTime,
            final long sleepCheckTime )
            throws SeleniumException, NoSuchElementException {
        
        if ( parent == null ){
            return waitUntilClickableBy( by, maxWaitTime, sleepCheckTime );
        }
        
        
        SeleniumTimerTask<WebElement> task = new SeleniumTimerTask<WebElement>(){

            @Override
            public WebElement executeTask(SeleniumTestHandler handler) {
                
                return getElement( parent, by );

            }

            @Override
            public String getDescription() {
                
                return "Searching by: " + by.toString();
            }

        };
        
        SeleniumWaitTimer<WebElement> swt = new SeleniumWaitTimer<WebElement>( this, task,
                maxWaitTime, sleepCheckTime );
        
        WebElement child = swt.process();
        
        if ( child != null ){
            return child;
        } else {
            throw new SeleniumException( "Not found child element by: " + by.toString() );
        }
    }
    
    
    
    /**
     * Clears the field before typing.
     */
    public WebElement typeInElement( 
            final String id, 
            final String text ) throws NoSuchElementException{
        
        return typeInElement( id, text, true );
    }
        
    /**
     * Looks the element up page-wide by id; NoSuchElementException is thrown if it is absent,
     * before anything is typed.
     */
    public WebElement typeInElement( 
            final String id, 
            final String text,
            final boolean clear ) throws NoSuchElementException{
        
        WebElement element = getElementByIdentifier(id);        
        typeInElement(element, text, clear);
        
        return element;
    }
    
    public void typeInElement( 
            final WebElement element, 
            final String text ){
        typeInElement( element, text, true );
    }
    
    /**
     * With clear false, the keys are sent on top of whatever the field already holds.
     */
    public void typeInElement( 
            final WebElement element, 
            final String text,
            final boolean clear ){
        
        if ( clear ){
            element.clear();
        }
        element.sendKeys( text );
                        
    }
    

    
    /**
     * Waits with the default limits until all of the given conditions hold at the same check.
     */
    @SuppressWarnings("rawtypes")
    public void waitUntilByAnd( ExpectedCondition ... ecList ) throws TimeoutException, NoSuchElementException{
        waitUntil( ExpectedConditions.and( ecList ) );
    }
    
    /**
     * Waits with the default limits until at least one of the given conditions holds.
     */
    @SuppressWarnings("rawtypes")
    public void waitUntilByOr( ExpectedCondition ... ecList ) throws TimeoutException, NoSuchElementException{
        waitUntil( ExpectedConditions.or( ecList ) );
    }
    
    @SuppressWarnings("rawtypes")
    public void waitUntilByAnd( long maxWaitTime, long sleepCheckTime,
            ExpectedCondition ... ecList ) throws TimeoutException, NoSuchElementException{
        waitUntil( ExpectedConditions.and( ecList ), maxWaitTime, sleepCheckTime );
    }
    
    @SuppressWarnings("rawtypes")
    public void waitUntilByOr( long maxWaitTime, long sleepCheckTime,
            ExpectedCondition ... ecList ) throws TimeoutException, NoSuchElementException{
        waitUntil( ExpectedConditions.or( ecList ), maxWaitTime, sleepCheckTime );
    }
    
    @SuppressWarnings("rawtypes")
    public void waitUntil( ExpectedCondition ec ) throws TimeoutException, NoSuchElementException{
        waitUntil( ec, DEFAULT_WAIT_TIME, DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    
    /**
     * Shared end point for the condition waits; the result of the condition is discarded, and
     * expiry surfaces as TimeoutException.
     */
    @SuppressWarnings("rawtypes")
    public void waitUntil( ExpectedCondition ec, long maxWaitTime, long sleepCheckTime ) throws TimeoutException, NoSuchElementException{
        WebDriverWait wait = createWait( maxWaitTime, sleepCheckTime );
        
        wait.until( ec );
    }
    
    public void waitUntilTextMatchesByIdentifier( final String id, final String textPattern ) throws TimeoutException, NoSuchElementException{
        waitUntilTextMatches( By.id( id ), textPattern );

    }

    public void waitUntilTextMatchesByClassName( final String className, final String textPattern ) throws TimeoutException, NoSuchElementException{

        By by = getByForClassName( className );
        waitUntilTextMatches( by, textPattern );

    }

    /**
     * textPattern is compiled before waiting, so an invalid regular expression fails at once with
     * PatternSyntaxException. The wait uses the default limits.
     */
    public void waitUntilTextMatches( By by, final String textPattern ) throws TimeoutException, NoSuchElementException{
        Pattern p = Pattern.compile( textPattern );
        waitUntil( ExpectedConditions.textMatches( by, p ) );
        
    }

    
    
    public WebElement findElementWithTimer( final SeleniumTimerTask<WebElement> task ){
        return findElementWithTimer( task, DEFAULT_WAIT_TIME, DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    /**
     * The caller's task decides what counts as found; a null from the timer becomes
     * SeleniumException("Element not found").
     */
    public WebElement findElementWithTimer( final SeleniumTimerTask<WebElement> task,
            final long maxWaitTime,
            final long sleepCheckTime ){
        
        SeleniumWaitTimer<WebElement> swt = new SeleniumWaitTimer<WebElement>( 
                this, task, maxWaitTime, sleepCheckTime );
        
        WebElement element = swt.process();

        if ( element != null ){
            return element;
        } else {
            throw new SeleniumException( "Element not found" );
        }
    }




    public String waitUntilElementAttributeIdIs(  
            final WebElement element, 
            final String attributeName, 
            final String attributeValuePattern ) throws SeleniumException{
        return waitUntilElementAttributeIdIs( element, attributeName, attributeValuePattern, 
                DEFAULT_WAIT_TIME, DEFAULT_SLEEP_TIME_BETWEEN_CHECKS );
    }
    
    
    /**
     * Repeatedly reads the attribute of the given element through SeleniumWaitTimer and returns
     * the first value that matches. String.matches needs the whole value to match: "load.*"
     * accepts "loaded", but "load" does not. A missing attribute or a mismatch returns null from
     * the task, and a final null raises SeleniumException.
     */
    public String waitUntilElementAttributeIdIs(  
            final WebElement element, 
            final String attributeName, 
            final String attributeValuePattern,
            final long maxWaitTime,
            final long sleepCheckTime ) throws SeleniumException{
        
        SeleniumTimerTask<String> task = new SeleniumTimerTask<String>(){

            @Override
            public String executeTask(SeleniumTestHandler handler) {
                
                String value = element.getAttribute( attributeName );
                
                if ( value == null ) {
                    return null;
                }
                
                if ( value.matches( attributeValuePattern ) ){
                    return value;
                } else {
                    return null;
                }

            }

            @Override
            public String getDescription() {
                return "Searching for attribute: '" + attributeName + "', possible values (regexp): '" + 
                attributeValuePattern + "'";
            }

        };
        

        SeleniumWaitTimer<String> swt = new SeleniumWaitTimer<String>( this, task,
                maxWaitTime, sleepCheckTime );
        
        String attrValue = swt.process();
        
        if ( attrValue != null ){
            return attrValue;
        } else {
            throw new SeleniumException( "Attribute '" + attributeName + "' not found." );
        }
 
        
    }

    /**
     * The name is placed inside a single-quoted JavaScript string, so it must not contain a quote
     * or backslash. A global that is undefined comes back as null.
     */
    public Object getJavaScriptGlobal( final String variableName ){
        
        JavascriptExecutor executor = (JavascriptExecutor) getDriver();

        return executor.executeScript(
                "return window['" + variableName + "'];");
    }

    /**
     * Loading all the global variables
     * @return - a list of variable names
     */
    @SuppressWarnings("unchecked")
    public List<String> getJavaScriptGlobalAll(  ){
        
        // Unchecked cast: the script returns an array of strings, which WebDriver delivers as a
        // List.
        return (List<String>) executeJavaScript( JS_GET_ALL_GLOBAL_NAMES );
    }

    /**
     * The args are visible to the script as arguments[0], arguments[1] and so on; a WebElement
     * passed here arrives as the matching DOM node, which scrollTo relies on.
     */
    public Object executeJavaScript( final String javaScript, Object ... args ){
        
        JavascriptExecutor executor = (JavascriptExecutor) getDriver();

        return executor.executeScript(
                javaScript, args);
    }

    /**
     * Passes an empty argument array, so arguments is empty inside the script.
     */
    public Object executeJavaScript( final String javaScript ){
        
        JavascriptExecutor executor = (JavascriptExecutor) getDriver();

        return executor.executeScript( javaScript, new Object[0] );
    }
    
    public void dumpAllChildren( WebElement element, PrintStream out ){
        dumpAllChildren( element, "", out );
    }
    
    /**
     * Prints a depth-first outline with one line per element, parent before children, each level
     * indented by one more space. For example, a body containing one div prints "body, id: ...,
     * class: ..." and then " div, id: ..., class: ...". Every element costs several browser round
     * trips, so large trees are slow.
     */
    private void dumpAllChildren( WebElement element, String indent, PrintStream out ){
        
        if ( element == null ){ return; }
        
        out.println( indent + element.getTagName() + ", id: '" + element.getAttribute( "id" ) + "', " +
                "class: '" + element.getAttribute( "class" ) + "'" );
         
        List<WebElement> children = element.findElements( By.xpath( "./*" ) );
        if ( children == null ){ return; }
        
        for ( WebElement w : children ){
            dumpAllChildren( w, indent + " ", out );
        }
        
    }


    /**
     * Accepts the alert that is currently open; switchTo().alert() throws NoAlertPresentException
     * when there is none.
     */
    public void clickOnAlertDialog(){
        
        driver.switchTo().alert().accept();
    }

    /**
     * Waits with the default limits until the combo is clickable, then selects the option whose
     * value attribute equals value. Select throws if the element is not a select tag.
     */
    public void selectComboItem( WebElement selectComboWebElement, 
            String value ) throws TimeoutException, NoSuchElementException{
        
        waitUntil( ExpectedConditions.elementToBeClickable( selectComboWebElement ) );
        
        Select select = new Select( selectComboWebElement );
        select.selectByValue( value );
    }

    /**
     * Index is zero-based. Unlike the value overload, there is no clickable wait before selecting.
     */
    public void selectComboItem( WebElement selectComboWebElement, 
            int index ){
        
        Select select = new Select( selectComboWebElement );
        select.selectByIndex( index );
    }

    
    /**
     * scrollIntoView(true) scrolls so that the element's top lines up with the top of the visible
     * area.
     */
    public void scrollTo( final WebElement element ){
        executeJavaScript( "arguments[0].scrollIntoView(true);", element );
        
    }
    
    /**
     * Shows only the start URL, not the page the browser is on now.
     */
    @Override
    public String toString() {
        return "WebDriver to: '" + this.url + "'";
    }

    
}
