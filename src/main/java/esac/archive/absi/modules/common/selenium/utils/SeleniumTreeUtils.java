/*
 * Finds parts of a rendered tree widget through a SeleniumTestHandler: the checkbox, the expand
 * image, the node icon and, for table nodes, the column labels. Every lookup first finds the
 * item's div by its exact text, then climbs a fixed number of ancestor levels and goes down to one
 * cell or div. Each operation has two overloads: one takes the tree and the item text, resolves
 * the item with findItemInTree and delegates; the other takes an item element already found. The
 * ancestor depths fix the code to the exact nesting of the markup, and any change in that nesting
 * changes which element is reached.
 */
package esac.archive.absi.modules.common.selenium.utils;

import esac.archive.absi.modules.common.selenium.SeleniumTestHandler;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebElement;

public class SeleniumTreeUtils {

    /**
     * Searches every descendant of tree, not only direct children, and needs the whole text to
     * match exactly, so "Tables" does not match "Tables (3)". Which element comes back when
     * several match is up to the handler's getElementByXPath.
     */
    public static WebElement findItemInTree(SeleniumTestHandler handler, WebElement tree, String itemText) {
        String xpath = ".//div[text()='" + itemText + "']";
        return handler.getElementByXPath(tree, xpath);
    }

    public static WebElement findCheckBoxInTreeItem(SeleniumTestHandler handler, WebElement tree, String itemText) {
        WebElement treeItem = findItemInTree(handler, tree, itemText);
        return findCheckBoxInTreeItem(handler, treeItem);
    }

    public static WebElement findCheckBoxInTreeItem(SeleniumTestHandler handler, WebElement treeItem) {
        // Two levels up from the label div is the row that holds it; the second cell of that row
        // holds the checkbox input.
        WebElement parent = handler.getElementByXPath(treeItem, "../..");
        WebElement checkBoxSpan = handler.getElementByXPath(parent, "./td[2]");
        return handler.getElementByTagName(checkBoxSpan, "input");
    }

    public static WebElement clickOnTreeItemCheckBox(SeleniumTestHandler handler, WebElement tree, String itemText) {
        WebElement treeItem = findItemInTree(handler, tree, itemText);
        return clickOnTreeItemCheckBox(handler, treeItem);
    }

    public static WebElement clickOnTreeItemCheckBox(SeleniumTestHandler handler, WebElement treeItem) {
        WebElement checkBox = findCheckBoxInTreeItem(handler, treeItem);
        // The clicked element is returned, so the caller can read its state after the click.
        checkBox.click();
        return checkBox;
    }

    public static WebElement findExpandButtonInTreeItem(SeleniumTestHandler handler, WebElement tree, String itemText) {
        WebElement treeItem = findItemInTree(handler, tree, itemText);
        return findExpandButtonInTreeItem(handler, treeItem);
    }

    public static WebElement findExpandButtonInTreeItem(SeleniumTestHandler handler, WebElement treeItem) {
        // Seven levels up instead of the icon lookup's two. Both lookups take the first img in
        // td[1], so the climbing depth alone decides whether the expand image or the node icon is
        // returned.
        WebElement parent = handler.getElementByXPath(treeItem, "../../../../../../..");
        WebElement td = handler.getElementByXPath(parent, "./td[1]");
        return handler.getElementByTagName(td, "img");
    }

    public static WebElement clickOnExpandButtonInTreeItem(SeleniumTestHandler handler, WebElement tree, String itemText) {
        WebElement treeItem = findItemInTree(handler, tree, itemText);
        return clickOnExpandButtonInTreeItem(handler, treeItem);
    }

    public static WebElement clickOnExpandButtonInTreeItem(SeleniumTestHandler handler, WebElement treeItem) {
        WebElement icon = findExpandButtonInTreeItem(handler, treeItem);
        icon.click();
        return icon;
    }

    public static WebElement findIconInTreeItem(SeleniumTestHandler handler, WebElement tree, String itemText) {
        WebElement treeItem = findItemInTree(handler, tree, itemText);
        return findIconInTreeItem(handler, treeItem);
    }

    public static WebElement findIconInTreeItem(SeleniumTestHandler handler, WebElement treeItem) {
        WebElement parent = handler.getElementByXPath(treeItem, "../..");
        WebElement td = handler.getElementByXPath(parent, "./td[1]");
        return handler.getElementByTagName(td, "img");
    }

    public static String getTreeIconTitle(SeleniumTestHandler handler, WebElement tree, String itemText) {
        WebElement treeItem = findItemInTree(handler, tree, itemText);
        return getTreeIconTitle(handler, treeItem);
    }
    
    public static String getTreeIconTitle(SeleniumTestHandler handler, WebElement treeItem) {
        WebElement img = findIconInTreeItem(handler, treeItem);
        // Selenium's getAttribute gives null when the image has no title.
        return img.getAttribute("title");
    }

    public static List<WebElement> getTapTableTreeColumns(SeleniumTestHandler handler, WebElement tree, String tableName) {
        WebElement treeItem = findItemInTree(handler, tree, tableName);
        return getTapTableTreeColumns(handler, treeItem);
    }

    public static List<WebElement> getTapTableTreeColumns(SeleniumTestHandler handler, WebElement treeItem) {
        // Ten levels up is the container that holds both the table node and its column list; its
        // first direct div child holds the column labels. A label counts only when its class
        // attribute equals one of the two listed strings exactly, so plain and bold labels both
        // match, but a label with an extra or reordered class does not.
        WebElement parent = handler.getElementByXPath(treeItem, "../../../../../../../../../..");
        WebElement columns = handler.getElementByXPath(parent, "./div");
        String xpath = ".//div[@class='gwt-Label esdc-gwt-vo-label-help' or @class='gwt-Label esdc-gwt-vo-label-help esdc-gwt-vo-FlexTable-bold']";
        return handler.getElementsByXPath(columns, xpath);
    }

    public static List<String> getTapTableTreeColumnNames(SeleniumTestHandler handler, WebElement tree, String tableName) {
        WebElement treeItem = findItemInTree(handler, tree, tableName);
        return getTapTableTreeColumnNames(handler, treeItem);
    }

    public static List<String> getTapTableTreeColumnNames(SeleniumTestHandler handler, WebElement treeItem) {
        List<WebElement> columnDivs = getTapTableTreeColumns(handler, treeItem);
        List<String> names = new ArrayList<>();
        // A null list from the handler gives an empty list, not null; the names keep the order of
        // the elements returned.
        if (columnDivs != null) {
            for (WebElement w : columnDivs) {
                names.add(w.getText());
            }
        }
        return names;
    }

    public static WebElement getTapTableColumn(SeleniumTestHandler handler, WebElement tree, String tableName, String columnName) {
        WebElement treeItem = findItemInTree(handler, tree, tableName);
        return getTapTableColumn(handler, treeItem, columnName);
    }

    public static WebElement getTapTableColumn(SeleniumTestHandler handler, WebElement treeItem, String columnName) {
        List<WebElement> columns = getTapTableTreeColumns(handler, treeItem);
        if (columns == null) {
            return null;
        }
        // Returns the first label whose visible text equals columnName exactly, or null when none
        // matches or no list came back. columnName must not be null, since equals is called on it.
        for (WebElement w : columns) {
            String text = w.getText();
            if (columnName.equals(text)) {
                return w;
            }
        }
        return null;
    }
}
