/*
 * Lifecycle states for a job: new, dealing, done or aborted.
 */
package org.melrafen.tsdata.converter.deal;

public enum JobStatus
{
    NEW,
    DEALING,
    DONE,
    ABORT;
}
