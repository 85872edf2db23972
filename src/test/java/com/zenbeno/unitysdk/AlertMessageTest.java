/*
 * Drives AlertMessage's dialogs under Robolectric and checks the exact messages Unity would get
 * for each button, click and cancel. Every test launches SDKProxyActivity and binds AlertMessage
 * to the object "Dialogs". It then presses buttons or clicks views of the newest dialog and idles
 * the main looper before asserting on the captured messages. The expected lists show two channels:
 * OnAlertMessageResult carries true or false, and OnAlertMessageResultMultiBtn carries a number.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlertMessageTest {
    /**
     * Captures every UnitySendMessage line printed during the test, so assertions can read the
     * lines in order.
     */
    @Rule
    public UnityMessages unity = new UnityMessages();
    private final AlertMessage alert = new AlertMessage();

    @Before
    public void launch() {
        Robolectric.setupActivity(SDKProxyActivity.class);
        // Every expected message begins with "Dialogs" because of this name.
        alert.Init("Dialogs");
    }

    private static Dialog latest() {
        // Each helper works on the dialog shown most recently, so a test must show a new dialog
        // before it presses again.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling runs what the click queued on the main looper, so the message has been sent
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        ((AlertDialog) latest()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void cancel() {
        // cancel() takes the dialog's cancel path, which every dialog type here answers with false
        // or 0.
        latest().cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The info dialog's single button is the neutral one; pressing it sends true, while cancelling
     * sends false.
     */
    @Test
    public void infoDialogSendsTrueOnItsButtonAndFalseOnCancel() {
        alert.ShowMessage("Saved", "OK");
        press(DialogInterface.BUTTON_NEUTRAL);
        alert.ShowMessage("Saved", "OK");
        cancel();
        assertEquals(Arrays.asList("Dialogs OnAlertMessageResult true", "Dialogs OnAlertMessageResult false"), unity.all());
    }

    /**
     * Yes gives true, while No and cancel both give false, so Unity cannot tell No from cancel.
     */
    @Test
    public void yesNoDialogSendsTrueForYesAndFalseForNoOrCancel() {
        alert.ShowMessageYESNO("Quit?", "Yes", "No");
        press(DialogInterface.BUTTON_POSITIVE);
        alert.ShowMessageYESNO("Quit?", "Yes", "No");
        press(DialogInterface.BUTTON_NEGATIVE);
        alert.ShowMessageYESNO("Quit?", "Yes", "No");
        cancel();
        assertEquals(Arrays.asList("Dialogs OnAlertMessageResult true", "Dialogs OnAlertMessageResult false",
                "Dialogs OnAlertMessageResult false"), unity.all());
    }

    @Test
    public void customDialogShowsItsTextsAndSendsEachChoice() {
        alert.ShowAlertDialog("Update", "A new version is out", "Go", "Later");
        Dialog dialog = latest();
        assertEquals("Update", text(dialog, R.id.alertTitle));
        assertEquals("A new version is out", text(dialog, R.id.alertContent));
        assertEquals("Go", text(dialog, R.id.alertBtnOK));
        // The custom layout's OK view sends true and dismisses the dialog; the cancel view and a
        // cancel both send false.
        click(dialog, R.id.alertBtnOK);
        assertFalse(dialog.isShowing());
        alert.ShowAlertDialog("Update", "A new version is out", "Go", "Later");
        click(latest(), R.id.alertBtnCANCEL);
        alert.ShowAlertDialog("Update", "A new version is out", "Go", "Later");
        cancel();
        assertEquals(Arrays.asList("Dialogs OnAlertMessageResult true", "Dialogs OnAlertMessageResult false",
                "Dialogs OnAlertMessageResult false"), unity.all());
    }

    /**
     * Service and policy send 10 and 11 and leave the dialog open; only agree sends 0 and closes
     * it.
     */
    @Test
    public void termsDialogSendsTenAndElevenAndClosesOnlyOnAccept() {
        alert.ShowInfoAccept("Terms", "Please read", "Agree", "Service", "Policy");
        Dialog dialog = latest();
        assertEquals("Please read", text(dialog, R.id.tv_message_term));
        click(dialog, R.id.btn_term_service);
        click(dialog, R.id.btn_term_policy);
        assertTrue(dialog.isShowing());
        click(dialog, R.id.btn_term_agree);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Dialogs OnAlertMessageResultMultiBtn 10", "Dialogs OnAlertMessageResultMultiBtn 11",
                "Dialogs OnAlertMessageResultMultiBtn 0"), unity.all());
    }

    @Test
    public void networkCheckFillsTheRowsAndIcons() {
        alert.ShowNetChkDialog("Network", "Internet", "Login", "Game", "Check", "Row", "Close");
        Dialog dialog = latest();
        ImageView state = dialog.findViewById(R.id.image_state_ping);
        View progress = dialog.findViewById(R.id.ping_progress_view);
        // The state icon stays hidden until a check starts.
        assertEquals(View.INVISIBLE, state.getVisibility());

        // Check sends 10, shows the progress view and sets the default icon while results are
        // pending.
        click(dialog, R.id.btn_chknet);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(R.drawable.analyze_title_default, shadowOf(state.getDrawable()).getCreatedFromResId());

        // State 1 picks the good icon and hides the progress view. Each row is handled on its own:
        // #00FF00 becomes Color.GREEN, an empty login ping leaves that row's ping and evaluation
        // blank, and an unparseable colour keeps the default text colour.
        alert.SetUI_NetChkDialog(1, "12ms", "", "80ms", "Good", "Fair", "Bad", "#00FF00", "#0000FF", "not a colour");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(R.drawable.analyze_title_good, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals("12ms", text(dialog, R.id.tv_internet_ping));
        assertEquals(Color.GREEN, ((TextView) dialog.findViewById(R.id.tv_internet_evalution)).getCurrentTextColor());
        assertEquals("", text(dialog, R.id.tv_login_ping));
        assertEquals("", text(dialog, R.id.tv_login_evalution));
        TextView gameEval = dialog.findViewById(R.id.tv_game_evalution);
        assertEquals("Bad", gameEval.getText().toString());
        assertEquals(new TextView(dialog.getContext()).getCurrentTextColor(), gameEval.getCurrentTextColor());

        // State 0 picks the bad icon.
        alert.SetUI_NetChkDialog(0, "", "", "", "", "", "", "", "", "");
        assertEquals(R.drawable.analyze_title_bad, shadowOf(state.getDrawable()).getCreatedFromResId());

        // Close and cancel both send 0 and dismiss the dialog.
        click(dialog, R.id.btn_close);
        assertFalse(dialog.isShowing());
        alert.ShowNetChkDialog("Network", "Internet", "Login", "Game", "Check", "Row", "Close");
        cancel();
        assertEquals(Arrays.asList("Dialogs OnAlertMessageResultMultiBtn 10", "Dialogs OnAlertMessageResultMultiBtn 0",
                "Dialogs OnAlertMessageResultMultiBtn 0"), unity.all());
    }

    /**
     * Results that arrive after the dialog was closed change nothing on it: the ping text stays
     * empty and the icon stays hidden.
     */
    @Test
    public void networkCheckResultsWithNoDialogShowingAreDropped() {
        alert.ShowNetChkDialog("Network", "Internet", "Login", "Game", "Check", "Row", "Close");
        Dialog dialog = latest();
        click(dialog, R.id.btn_close);
        alert.SetUI_NetChkDialog(1, "12ms", "20ms", "30ms", "Good", "Good", "Good", "#00FF00", "#00FF00", "#00FF00");
        assertEquals("", text(dialog, R.id.tv_internet_ping));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.image_state_ping).getVisibility());
    }
}
