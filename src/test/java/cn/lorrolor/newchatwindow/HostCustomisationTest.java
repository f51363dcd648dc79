/*
 * Both tests register the host's pieces on the Lorrolor singleton before f.open, use the window's
 * controls and check that the host's code was reached. The first test records each callback as a
 * string in calls and compares the whole list once at the end, so both the calls and their order
 * are checked. Waits go through f.until, which polls a condition. tearDown clears the listeners
 * and the custom button on the singleton after each test.
 */
package cn.lorrolor.newchatwindow;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import cn.lorrolor.ChatWindowFixture;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.api.inf.outer.OnCloseBtnClickListener;
import cn.lorrolor.api.inf.outer.OnCustomButtonListener;
import cn.lorrolor.api.inf.outer.OnMsgLongClickListener;
import cn.lorrolor.api.inf.outer.OnPlusFunctionClickListener;
import cn.lorrolor.chatoperator.plus.PlusFuncFragment;
import cn.lorrolor.funcplus.FunctionPlusAdapter;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftTextView;

import com.lorrolor.xnchatui.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J27: what the host adds to the chat window (a plus-panel function, a header button) and the
 * listeners it sets are called when the user uses those controls.
 */
@RunWith(RobolectricTestRunner.class)
public class HostCustomisationTest {

    /**
     * As a JUnit rule the fixture is set up and torn down around every test.
     */
    @Rule
    public final ChatWindowFixture f = new ChatWindowFixture();
    /**
     * Filled by the listeners in the order they fire.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        // The singleton keeps what was set, so each listener and the custom button are cleared
        // here.
        Lorrolor.getInstance().setOnPlusFunctionClickListener(null);
        Lorrolor.getInstance().setOnCloseBtnListener(null);
        Lorrolor.getInstance().setOnMsgLongClickListener(null);
        Lorrolor.getInstance().removeCustomButton();
    }

    @Test
    public void theHostsControlsAndListenersAreCalledFromTheWindow() throws Exception {
        // addPlusFunction gives 0 when it accepts a function; the other test shows 30 for a blank
        // name.
        assertEquals(0, Lorrolor.getInstance().addPlusFunction("Orders", R.drawable.nt_chat_setting_icon));
        Lorrolor.getInstance().setOnPlusFunctionClickListener(new OnPlusFunctionClickListener() {
            public void onPlusFunctionClick(String functionName) {
                calls.add("plus " + functionName);
            }
        });
        // Returning false from isHideExitButton keeps the close button visible, which the
        // assertion on nt_tv_chat_close checks.
        Lorrolor.getInstance().setCustomButton(new OnCustomButtonListener() {
            public boolean isHideExitButton() {
                return false;
            }

            public int setButtonSrc() {
                return 0;
            }

            public View.OnClickListener setOnButtonClickListener() {
                return new View.OnClickListener() {
                    public void onClick(View v) {
                        calls.add("custom");
                    }
                };
            }
        });
        Lorrolor.getInstance().setOnCloseBtnListener(new OnCloseBtnClickListener() {
            public void OnCloseBtnClick() {
                calls.add("close");
            }
        });
        Lorrolor.getInstance().setOnMsgLongClickListener(new OnMsgLongClickListener() {
            public void onMsgLongClick(int leftOrRight, String msgContent) {
                // Records which side the message is on and whether the content holds the agent's
                // text; the expected result is "long 0 true".
                calls.add("long " + leftOrRight + " " + msgContent.contains("Hello from the desk"));
            }
        });
        f.open("");

        // The plus panel lists the host's function; tapping it calls the host.
        f.chat.findViewById(R.id.btn_plus).performClick();
        // A one-element array lets the anonymous Callable hand back the GridView, since it can
        // only capture effectively final locals.
        final GridView[] page = new GridView[1];
        f.until("the plus panel", new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment panel : f.chat.getSupportFragmentManager().getFragments()) {
                    if (panel instanceof PlusFuncFragment && panel.getView() != null) {
                        ViewPager pager = panel.getView().findViewById(R.id.vp_contains);
                        // Measuring the pager at fixed exact sizes lets it build its first page,
                        // which getChildAt(0) then reads as the function grid.
                        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
                        page[0] = (GridView) pager.getChildAt(0);
                    }
                }
                return page[0] != null;
            }
        });
        FunctionPlusAdapter funcs = (FunctionPlusAdapter) page[0].getAdapter();
        // Stays -1 unless an item named "Orders" is found, which the assertion below catches.
        int orders = -1;
        for (int i = 0; i < funcs.getCount(); i++) {
            if ("Orders".equals(funcs.getItem(i).functionName)) {
                orders = i;
            }
        }
        assertTrue("the host's function is in the panel", orders >= 0);
        // Clicks the grid item at the function's position, with the same number as id and no view.
        page[0].performItemClick(null, orders, orders);

        // The custom button must call the listener from setOnButtonClickListener; then close must
        // call the close listener.
        f.chat.findViewById(R.id.custom_button).performClick();
        assertEquals(View.VISIBLE, f.chat.findViewById(R.id.nt_tv_chat_close).getVisibility());
        f.chat.findViewById(R.id.nt_tv_chat_close).performClick();

        f.server.agentSay(null, "Hello from the desk");
        f.until("the agent's text", new Callable<Boolean>() {
            public Boolean call() {
                for (LeftTextView row : f.rows(LeftTextView.class)) {
                    if (row.tvContent.getText().toString().contains("Hello from the desk")) {
                        // "|| true" ends the wait once the row is found, whether or not the long
                        // click was reported as handled.
                        return row.llBubble.performLongClick() || true;
                    }
                }
                return false;
            }
        });
        // The order of the entries is part of the check.
        assertEquals("[plus Orders, custom, close, long 0 true]", calls.toString());
    }
    /** A function without a name is refused (30); a custom button that hides "exit" takes its place. */
    @Test
    public void aNamelessFunctionIsRefusedAndTheCustomButtonCanHideExit() throws Exception {
        // A name of only spaces counts as nameless and is refused with 30.
        assertEquals(30, Lorrolor.getInstance().addPlusFunction("  ", R.drawable.nt_chat_setting_icon));
        Lorrolor.getInstance().setCustomButton(new OnCustomButtonListener() {
            public boolean isHideExitButton() {
                return true;
            }

            public int setButtonSrc() {
                return R.drawable.nt_chat_setting_icon;
            }

            public View.OnClickListener setOnButtonClickListener() {
                return null;
            }
        });
        f.open("");
        // With isHideExitButton true the close button is gone.
        assertEquals(View.GONE, f.chat.findViewById(R.id.nt_tv_chat_close).getVisibility());
        ImageButton custom = f.chat.findViewById(R.id.custom_button);
        // The image comes from the resource that setButtonSrc returns.
        assertEquals(R.drawable.nt_chat_setting_icon, shadowOf(custom.getDrawable()).getCreatedFromResId());
    }
}
