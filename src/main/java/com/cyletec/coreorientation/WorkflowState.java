/*
 * Names the current workflow stage, with None meaning no stage.
 */
package com.cyletec.coreorientation;

public enum WorkflowState {
    Test,
    Arm,
    Align,
    None
}
