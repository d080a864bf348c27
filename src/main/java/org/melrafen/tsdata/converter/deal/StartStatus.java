/*
 * Overall state that JobStarter reports in its "state" property change events.
 */
package org.melrafen.tsdata.converter.deal;

public enum StartStatus
{
    START,
    DONE,
    STOP;
}
