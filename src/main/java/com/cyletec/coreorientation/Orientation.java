/*
 * Plain holder of public integer readings plus roll and dip values, with no behaviour.
 */
package com.cyletec.coreorientation;

public class Orientation {
    public int GTotal;
    public int Gx;
    public int Gy;
    public int Gz;
    public int Temperature;
    public int Index;
    public double Roll;
    public double Dip;
}
