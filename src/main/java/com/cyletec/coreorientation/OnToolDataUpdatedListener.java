/*
 * Callback through which a ToolData update is passed to a listener.
 */
package com.cyletec.coreorientation;

public interface OnToolDataUpdatedListener  {
    void OnDataUpdate(ToolData toolData);
}
