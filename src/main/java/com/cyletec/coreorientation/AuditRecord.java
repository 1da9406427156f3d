/*
 * Grades one marking run at construction by comparing the tool's mark orientation with its
 * pre-shot and post-shot readings. It sets QAPass to 0 for pass, 1 for warning or -1 for fail, and
 * joins the events found into QASummary. It serialises itself with Gson and orders by the tool's
 * arm time.
 */
package com.cyletec.coreorientation;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuditRecord implements Comparable <AuditRecord>{
    public int QAPass;
    public String QASummary;
    public Tool Tool;
    public long RecordTime = new Date().getTime();
    public double Dip;

    public AuditRecord(Tool tool) {
        Tool = tool;
        QAPass = 0;
        Dip = tool.MarkOrientation.Dip;
        List<String> events = new ArrayList<>();

        double dip1 = Tool.MarkOrientation.Dip - Tool.PreShot.Dip;
        double dip2 = Tool.MarkOrientation.Dip - Tool.PostShot.Dip;
        // Both readings must differ by more than 2: mark 30, pre 33 and post 31 give 3 and -1, so
        // there is no warning.
        if (Math.abs(dip1) > 2.0 && Math.abs(dip2) > 2.0) {
            QAPass = 1;
            events.add("Unstable dip");
        }

        double roll1 = Tool.MarkOrientation.Roll - Tool.PreShot.Roll;
        if (roll1 > 180.0) roll1 -= 360.0;
        if (roll1 < -180.0) roll1 += 360.0;
        double roll2 = Tool.MarkOrientation.Roll - Tool.PostShot.Roll;
        if (roll2 > 180.0) roll2 -= 360.0;
        if (roll2 < -180.0) roll2 += 360.0;
        // The same rule applies to roll after wrapping to -180..180 (mark 2 and pre 358 give -356,
        // wrapped to 4). A fail overrides an earlier warning.
        if (Math.abs(roll1) > 5.0 && Math.abs(roll2) > 5.0) {
            QAPass = -1;
            events.add("Unstable orientation");
        }

        int gTotal = Tool.MarkOrientation.GTotal;
        // A non-positive GTotal skips the check; values from 900 to 1100 inclusive pass.
        if (gTotal > 0) {
            if (gTotal > 1100 || gTotal < 900) {
                QAPass = -1;
                events.add("Movement detected");
            }
        }

        if (events.isEmpty())
            QASummary = "Pass";
        else
            QASummary = String.join("|", events);
    }

    public String GenerateSavableRecord() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public int compareTo(AuditRecord auditRecord) {
        return Tool.ArmTime.compareTo(auditRecord.Tool.ArmTime);
    }
}
