/*
 * Holds one tool's details: name, version and number, site and operator, battery, position and
 * depth, arm and mark times, mark shot and three orientations.
 */
package com.cyletec.coreorientation;

import java.util.Date;

public class Tool {

    public String DeviceName;
    public int Version;
    public int ToolNumber;
    public String Location;
    public String Operator;
    public double BatteryLevel;
    public double Latitude;
    public double Longitude;
    public double Depth;
    public Date ArmTime;
    public Date MarkTime;
    public int MarkedShot;
    public Orientation MarkOrientation;
    public Orientation PostShot;
    public Orientation PreShot;

    /**
     * Only the device name is set here; every other field keeps its default until assigned.
     */
    public Tool(String name){
        DeviceName = name;
    }

}
