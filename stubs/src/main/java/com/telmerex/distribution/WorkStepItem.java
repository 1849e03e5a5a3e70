/* Stand-in for the maker's distribution library: one step of a deployer transaction, kept in its state file. */
package com.telmerex.distribution;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The boolean of start/complete/fail means "tell the observer now" (the owning transaction then saves its
 * state file); the flag itself is set either way.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class WorkStepItem {

    private boolean started;
    private boolean completed;
    private boolean failed;
    private NotificationMessage notificationMessage;
    /** Not persisted: set again by the owner after loading. */
    private transient Runnable observer;

    public void setObserver(Runnable observer) {
        this.observer = observer;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isFailed() {
        return failed;
    }

    public void start(boolean notify) {
        started = true;
        changed(notify);
    }

    public void complete(boolean notify) {
        completed = true;
        changed(notify);
    }

    public void fail(boolean notify) {
        failed = true;
        changed(notify);
    }

    public void setNotificationMessage(NotificationMessage notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    protected void changed(boolean notify) {
        if (notify && observer != null) {
            observer.run();
        }
    }
}
