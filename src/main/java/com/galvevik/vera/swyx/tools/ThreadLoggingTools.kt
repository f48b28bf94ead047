/*
 * Builds readable descriptions of the calling thread for log lines: a full signature with name,
 * id, priority, group, a main-looper check and state, and a short id-and-name form.
 */
package com.galvevik.vera.swyx.tools

import android.os.Looper

class ThreadLoggingTools {

    companion object {

        fun getThreadSignature(): String {
            val thread = Thread.currentThread()
            val threadId = thread.id
            val threadName = thread.name
            val priority = thread.priority.toLong()
            val mainGroup = thread.threadGroup
            val groupName = mainGroup?.name
            val threadState = thread.state.name
            try {
                return (threadName
                        + ":(id)" + threadId
                        + ":(priority)" + priority
                        + ":(group)" + groupName
                        + " isMain - " + (Looper.myLooper() == Looper.getMainLooper())
                        + " | state: " + threadState)
            }
            // Handle the exception that occurs when the application is executed on a unit test
            catch (error: RuntimeException) {
                // Only this fixed text is returned, so none of the thread values gathered above
                // reach the log when the Looper call fails.
                return "runtime exception handling for unit tests - Method myLooper in android.os.Looper not mocked"
            }
        }

        /**
         * Short form, for example "Thread: 1,main." for a thread with id 1 named main.
         */
        fun getThreadId(): String {
            val thread = Thread.currentThread()
            return ("Thread: " + thread.id + "," + thread.name + ".")
        }

    }
}
