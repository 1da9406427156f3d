package standin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the phone's launcher does, with the stand-ins running (a
 * tool advertising, the audit and log servers), prints the page shown with its buttons, and stops.
 * Run by: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AuditServer audit = new AuditServer("", false);
        LogServer log = new LogServer(201);
        System.setProperty("coreorientation.audit_url", audit.url());
        System.setProperty("coreorientation.log_url", log.url());
        Phone phone = new Phone();
        phone.tools.add(new OrientationTool("DVC1234", OrientationTool.Layout.MICROCHIP, "00:11:22:33:44:55"));
        Activity main = phone.start();
        phone.run(500);
        int content = main.getResources().getIdentifier("main_content", "id", main.getPackageName());
        Fragment page = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(content);
        System.out.println(main.getClass().getSimpleName() + " shows " + page.getClass().getSimpleName() + ":");
        print(page.getView());
        main.finish();
        audit.stop();
        log.stop();
    }

    private static void print(View view) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
