/*
 * Holds the armed and marked tools, both null until set, and a tool number starting at 1.
 */
package com.cyletec.coreorientation;

public class Project {
    public Tool ArmedTool = null;
    public Tool MarkedTool = null;
    public int CurrentToolNumber = 1;
}
