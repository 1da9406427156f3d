/*
 * One message from the tool: a Type tag, a Value whose class depends on the tag, and the raw text
 * it came from.
 */
package com.cyletec.coreorientation;

public class ToolData {

    public enum Type {
        CurrentOrientation,
        MarkOrientation,
        Battery,
        Connected,
        CommandConfirmation,
        SurveyQuantity,
        Version,
        AccelStatus,
        CommandInvalid,
        CommandEcho,
        Warning,
        Failure
    }

    /**
     * TestPage reads Value as an Orientation, a double level or an int status, depending on this
     * tag.
     */
    public Type DataType;
    public Object Value;
    public String RawData;

    public ToolData(Type dataType, Object value, String rawData){

        DataType = dataType;
        Value = value;
        RawData = rawData;
    }

}
