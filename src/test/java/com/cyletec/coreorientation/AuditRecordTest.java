/*
 * Each test builds an AuditRecord from the pre-shot, mark and post-shot surveys. It checks QAPass,
 * where 0 is a pass, 1 a warning and -1 a failure, together with QASummary, whose reasons are
 * joined by "|".
 */
package com.cyletec.coreorientation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The QA rules an audit record applies to the pre-shot, mark and post-shot surveys. */
public class AuditRecordTest {
    private static Orientation survey(double roll, double dip, int gTotal) {
        Orientation orientation = new Orientation();
        orientation.Roll = roll;
        orientation.Dip = dip;
        orientation.GTotal = gTotal;
        return orientation;
    }

    private static AuditRecord record(Orientation pre, Orientation mark, Orientation post) {
        Tool tool = new Tool("DVC1234");
        tool.PreShot = pre;
        tool.MarkOrientation = mark;
        tool.PostShot = post;
        return new AuditRecord(tool);
    }

    private static void assertQa(int pass, String summary, AuditRecord record) {
        assertEquals(pass, record.QAPass);
        assertEquals(summary, record.QASummary);
    }

    @Test
    public void steadySurveysPassEvenWithOneShotOff() {
        // A dip of 34 against the mark's 30, or a roll of 30 against 10, still passes when the
        // other shot agrees with the mark.
        assertQa(0, "Pass", record(survey(10, 30.5, 1000), survey(10, 30, 1000), survey(10, 34, 1000)));
        assertQa(0, "Pass", record(survey(10, 30, 1000), survey(10, 30, 1000), survey(30, 30, 1000)));
        assertEquals(30, record(survey(10, 30, 0), survey(10, 30, 0), survey(10, 30, 0)).Dip, 0);
    }

    @Test
    public void dipOffBothShotsWarns() {
        assertQa(1, "Unstable dip", record(survey(10, 33, 1000), survey(10, 30, 1000), survey(10, 27, 1000)));
    }

    @Test
    public void rollOffBothShotsFailsWrappingAt180() {
        // -179, 179 and -178 lie within 3 degrees of each other across ±180; -170 and 160 are 12
        // and 18 degrees off 178.
        assertQa(0, "Pass", record(survey(-179, 30, 1000), survey(179, 30, 1000), survey(-178, 30, 1000)));
        assertQa(-1, "Unstable orientation", record(survey(-170, 30, 1000), survey(178, 30, 1000), survey(160, 30, 1000)));
    }

    @Test
    public void gravityOutsideItsBandIsMovementAndFailureIsNotDowngraded() {
        assertQa(-1, "Movement detected", record(survey(10, 30, 1000), survey(10, 30, 1101), survey(10, 30, 1000)));
        // Gravity 899 is as far below 1000 as 1101 is above; the dip warning stays in the summary,
        // but the result stays -1.
        assertQa(-1, "Unstable dip|Movement detected", record(survey(10, 33, 1000), survey(10, 30, 899), survey(10, 27, 1000)));
        assertQa(0, "Pass", record(survey(10, 30, 0), survey(10, 30, 0), survey(10, 30, 0)));
    }
}
