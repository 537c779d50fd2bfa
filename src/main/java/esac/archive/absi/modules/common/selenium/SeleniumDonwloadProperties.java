/*
 * Holds download settings: a target directory and a growing list of content types, both set by
 * callers and read back through the getters.
 */
package esac.archive.absi.modules.common.selenium;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Properties to configure how to download.
 *
 */
public class SeleniumDonwloadProperties {

	private File downloadPath;
	
	private List<String> contentTypes = new ArrayList<String>();

	public File getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(File downloadPath) {
		this.downloadPath = downloadPath;
	}

	/**
	 * A relative path is resolved against the working directory, so the stored File is always
	 * absolute.
	 */
	public void setDownloadPath(String downloadPath) {
		File f = new File(downloadPath);
		this.downloadPath = new File(f.getAbsolutePath());
	}

	/**
	 * Returns the field itself, so callers see and change the same list.
	 */
	public List<String> getContentTypes() {
		return contentTypes;
	}

	public void addContentType(String contentType) {
		contentTypes.add(contentType);
	}
	
	
}
