/*
 * Polls a SeleniumTimerTask until it returns a non-null value or a time limit passes. process
 * schedules a daemon Timer that clears the volatile run flag after maxWaitTime, then keeps calling
 * executeTask with sleepCheckTime pauses in between. An exception from the task counts as "not
 * yet". Success cancels the timer and returns the value, while a timeout or an interruption throws
 * SeleniumException. An instance serves one process call: afterwards run is false and the Timer is
 * cancelled, so a later call returns null.
 */
package esac.archive.absi.modules.common.selenium.utils;

import esac.archive.absi.modules.common.selenium.SeleniumTestHandler;
import esac.archive.absi.modules.common.selenium.exceptions.SeleniumException;

import java.util.Timer;
import java.util.TimerTask;

public class SeleniumWaitTimer<T> {
    
    private long maxWaitTime;

    private long sleepCheckTime;
    
    private Timer globalTimer;

    private SeleniumTestHandler handler;
    
    private SeleniumTimerTask<T> task;
    
    /**
     * Written by the timer thread and read by the polling loop, hence volatile.
     */
    private volatile boolean run = true;
    
    
    
    public SeleniumWaitTimer(SeleniumTestHandler handler, SeleniumTimerTask<T> task) {
        // The handler's defaults: a 10 000 ms limit and 10 ms between attempts, so up to about
        // 1000 tries.
        this(handler, task, SeleniumTestHandler.DEFAULT_WAIT_TIME,
                SeleniumTestHandler.DEFAULT_SLEEP_TIME_BETWEEN_CHECKS);
    }
    
    public SeleniumWaitTimer(SeleniumTestHandler handler, SeleniumTimerTask<T> task, long maxWaitTime, long sleepCheckTime) {
        this.handler = handler;
        this.maxWaitTime = maxWaitTime;
        this.sleepCheckTime = sleepCheckTime;
        this.task = task;
        // A daemon thread, so a pending timeout does not keep the JVM alive.
        this.globalTimer = new Timer(true);
        run = true;
    }
        
    public T process() {
        if (!run) {
            return null;
        }
        globalTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //timeout!
                run = false;
            }
        }, maxWaitTime);

        T result = null;
        String desc = task.getDescription();
        if (desc == null) {
            desc = "Wating task...";
        } else {
            desc = "Waiting task: " + desc + "\n...";
        }
        boolean found = false;
        // The flag is tested once per pass, so the wait can run past maxWaitTime by up to one task
        // execution plus one sleep.
        while (run) {
            try {
                result = task.executeTask(handler);
                if (result != null) {
                    //ok!
                    globalTimer.cancel();
                    run = false;
                    found = true;
                    System.out.println("Found object for: " + desc + ": " + result);
                    break;
                }
            } catch (Exception e) {
                //ignore
            }
            //nope keep trying
            try {
                Thread.sleep(sleepCheckTime);
            } catch (InterruptedException e) {
                // An interruption ends the loop without a result, so the exception below follows.
                run = false;
            }
        }
        if (!found) {
            globalTimer.cancel();
            throw new SeleniumException("Cannot find object for: " + desc);
        }
        return result;
    }
}
