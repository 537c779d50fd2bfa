/*
 * Holds the text that every report level carries: a title fixed at construction, an optional
 * description and pre-text, and a list of messages. getMsg returns the stored list itself, so
 * anything added through it changes the report, and addMsg accepts null.
 */
package esac.archive.absi.modules.common.selenium.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Title, description, messages and pre-text shared by every part of a
 * report.
 */
public abstract class SeleniumAbstractReport {

	private String title;

	private String description;

	private List<String> msg = new ArrayList<String>();

	private String preText;

	public SeleniumAbstractReport(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getMsg() {
		return msg;
	}

	public void addMsg(String m) {
		msg.add(m);
	}

	public String getPreText() {
		return preText;
	}

	public void setPreText(String preText) {
		this.preText = preText;
	}
}
