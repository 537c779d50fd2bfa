package esac.archive.absi.modules.common.selenium.utils;

import esac.archive.absi.modules.common.selenium.SeleniumTestHandler;

/**
 * A task polled by {@link SeleniumWaitTimer}: a null result means "not yet".
 */
public interface SeleniumTimerTask<T> {

    public T executeTask(SeleniumTestHandler handler);

    public String getDescription();

}
