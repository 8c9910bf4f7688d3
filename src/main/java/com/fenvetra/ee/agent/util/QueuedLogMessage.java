/*
 * Holds one log call captured by AsyncLogger until its worker replays it. dispatch, called from
 * AsyncLogger.run on the worker thread, picks the delegate method that matches the level. It
 * passes the throwable only when one was given.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.LogLevel;

class QueuedLogMessage
{
    /**
     * The delegate is read through the owner when dispatch runs, not when the message is created.
     */
    final AsyncLogger owner;
    private final String message;
    private final LogLevel level;
    private final Throwable throwable;

    QueuedLogMessage(AsyncLogger owner, String message, LogLevel level, Throwable throwable)
    {
        this.owner = owner;
        this.message = message;
        this.level = level;
        this.throwable = throwable;

    }

    /**
     * Does nothing when the owner's delegate is null, and a level without a case here also logs
     * nothing. Calling dispatch twice logs the message twice.
     */
    void dispatch() {
        if(owner.delegate != null) {
            switch(level)
            {
            case TRACE:
            {
                // throwable is null for every one-argument AsyncLogger call, so those calls reach
                // the delegate's one-argument overload.
                if(throwable != null)
                {
                    owner.delegate.trace(message, throwable);
                }
                else
                {
                    owner.delegate.trace(message);
                }
                break;
            }
            case DEBUG:
            {
                if(throwable != null)
                {
                    owner.delegate.debug(message, throwable);
                }
                else
                {
                    owner.delegate.debug(message);
                }

                break;
            }
            case INFO:
            {
                if(throwable != null)
                {
                    owner.delegate.info(message, throwable);
                }
                else
                {
                    owner.delegate.info(message);
                }
                break;
            }
            case ERROR:
            {
                if(throwable != null)
                {
                    owner.delegate.error(message, throwable);
                }
                else
                {
                    owner.delegate.error(message);
                }
                break;
            }
            case WARN:
            {
                if(throwable != null)
                {
                    owner.delegate.warn(message, throwable);
                }
                else
                {
                    owner.delegate.warn(message);
                }
                break;
            }
            case FATAL:
            {
                if(throwable != null)
                {
                    owner.delegate.fatal(message, throwable);
                }
                else
                {
                    owner.delegate.fatal(message);
                }
                break;
            }
            }
        }

    }
}
