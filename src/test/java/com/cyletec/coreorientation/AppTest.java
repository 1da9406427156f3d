package com.cyletec.coreorientation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.OrientationTool;
import standin.Phone;

/** Runs the app as the phone does, with a stand-in tool; helpers to act on it as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Phone phone = new Phone();
    protected OrientationTool tool;
    protected Main main;

    @Before
    public void setUpTool() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tool = new OrientationTool("DVC1234", OrientationTool.Layout.MICROCHIP, "00:11:22:33:44:55");
        phone.tools.add(tool);
    }

    protected Main start() throws Exception {
        main = (Main) phone.start();
        return main;
    }

    protected Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Waits until the page of the given class shows. */
    protected void waitFor(Class<? extends Fragment> pageClass, long millis) {
        assertTrue("no " + pageClass.getSimpleName() + " but " + page(),
                phone.runUntil(() -> pageClass.isInstance(page()) && page().getView() != null, millis));
    }

    protected void click(int id) {
        assertTrue(main.findViewById(id).performClick());
        phone.run(50);
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The drawable resource an image view shows. */
    protected int image(int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Whether a view showing the text is in the window, a snackbar's included. */
    protected boolean shows(String text) {
        return shows(main.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until discovery lists the named tool, among the others it hears, and chooses it. */
    protected void chooseListedTool(String name) {
        ViewGroup list = main.findViewById(R.id.list_visible_tools);
        // Each 5 s scan cycle lists the first match it hears, in a varying order, so allow many.
        assertTrue(name + " not listed", phone.runUntil(() -> listed().contains(name), 90000));
        list.getChildAt(listed().indexOf(name)).performClick();
    }

    /** The tool names discovery lists, in order. */
    protected List<String> listed() {
        ViewGroup list = main.findViewById(R.id.list_visible_tools);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /** Opens discovery from the run page's arm panel. */
    protected void openArmDiscovery() {
        click(R.id.arm_panel);
        waitFor(DiscoveryPage.class, 2000);
    }

    /** Arms the stand-in tool through the run page's arm panel and discovery. */
    protected void armTool() {
        openArmDiscovery();
        chooseListedTool(tool.name);
        waitFor(RunPage.class, 15000);
    }

    /** The live threads of the given name. */
    protected static Set<Thread> threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).collect(Collectors.toSet());
    }

    /** The user leaves the app by back, and it is destroyed. */
    protected void leave() {
        main.onBackPressed();
        phone.app.pause().stop().destroy();
    }

    /** The project as Main saved it. */
    protected Project savedProject() {
        return new Gson().fromJson(main.getPreferences(Context.MODE_PRIVATE).getString("Project", ""), Project.class);
    }

    protected void openRunPage() {
        click(R.id.start_button);
        waitFor(RunPage.class, 2000);
    }
}
