/*
 * Base for report writers that send text to a single file through a PrintWriter, with subclasses
 * building lines via formatMessage and writing them with print or println. Calls must go start,
 * then writes, then end, since start opens the writer and end closes it.
 */
package esac.archive.absi.modules.common.selenium.output;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

public abstract class SeleniumAbstractOutputHandler implements SeleniumOutputHandler {

	private File file;

	private PrintWriter pw;

	public SeleniumAbstractOutputHandler(File file) {
		super();
		this.file = file;
	}

	@Override
	public void start() throws IOException {
		pw = new PrintWriter(file);
	}

	protected void print(String msg) {
		pw.print(msg);
	}

	protected void println(String msg) {
		pw.println(msg);
	}

	@Override
	public void end() {
		pw.close();
	}

	@Override
	public String getReportFilePath() {
		if (file == null) {
			return null;
		}

		return file.getAbsolutePath();
	}

	protected String formatMessage(String pattern, Object... arguments) {
		return MessageFormat.format(pattern, arguments);
	}

	public File getFile() {
		return file;
	}
}
