/*
 * Shows native Android dialogs for a Unity game and reports each user choice back to Unity with
 * UnityPlayer.UnitySendMessage, addressed to the object name stored by Init. ShowMessage,
 * ShowMessageYESNO and ShowAlertDialog answer "true" or "false" to OnAlertMessageResult. The terms
 * and network-check dialogs send short code strings to OnAlertMessageResultMultiBtn.
 * ShowNetChkDialog keeps its dialog and two status views in fields, so a later SetUI_NetChkDialog
 * call can fill in ping results, but only while that dialog is showing. Every dialog is built on
 * UnityPlayer.currentActivity, and until Init runs, messages are addressed to an empty object
 * name.
 */
package com.zenbeno.unitysdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.zenbeno.unitysdk.ui.TaiyouDialog;
import com.unity3d.player.UnityPlayer;

public class AlertMessage {

    private static final String ClassLogTitle = "AlertMessage - ";

    /**
     * Static, so one target object name is shared by every AlertMessage instance, and each Init
     * call overwrites it.
     */
    private static String UNITY_SEND_GAMEOBJECT = "";
    /**
     * Unity method that receives "true" or "false" from the three simple dialogs.
     */
    private static String UNITY_SEND_CALLBACK = "OnAlertMessageResult";
    /**
     * Unity method that receives the code strings "0", "10" or "11" from the terms and
     * network-check dialogs.
     */
    private static String UNITY_SEND_CALLBACK_MULTI = "OnAlertMessageResultMultiBtn";
    /**
     * Kept in a field so the accept button's listener can dismiss it.
     */
    private TaiyouDialog dialogTermsAccept;
    /**
     * Kept after ShowNetChkDialog returns so SetUI_NetChkDialog and the close button reach the
     * same dialog; it stays null until the first ShowNetChkDialog call.
     */
    private TaiyouDialog dialogPing;
    /**
     * The state image and progress view of the network-check dialog are cached so the ping button
     * and SetUI_NetChkDialog can toggle them without looking them up again.
     */
    private ImageView image_state_ping;
    private View view_pingProgress;

    // UI: Dialog
    public static final int SHOW_ALERT_DIALOG = 0;

    //dismiss
    private static String UNITY_SEND_DISMISS_1 = "0";

    /**
     * Code sent by the terms dialog's left button and by the network-check dialog's ping button.
     */
    private static String UNITY_SEND_SHOW_1 = "10";

    /**
     * Code sent only by the terms dialog's right button.
     */
    private static String UNITY_SEND_SHOW_2 = "11";

    /**
     * The name goes into a static field, so the latest call decides where every instance sends its
     * results.
     */
    public void Init(final String objectName) {
        UNITY_SEND_GAMEOBJECT = objectName;
    }

    /**
     * The neutral button reports "true". Backing out of the dialog fires the cancel listener
     * instead and reports "false".
     */
    public void ShowMessage(final String message, final String msgButton) {
        Log.d(Const.LOG_TAG, ClassLogTitle + "ShowMessage, message=" + message);
        // The ContextThemeWrapper applies the Material light dialog theme from GetTheme on top of
        // the current Unity activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, GetTheme()));
        builder.setTitle("INFO");
        builder.setMessage(message);

        builder.setNeutralButton(msgButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                Log.d(Const.LOG_TAG, ClassLogTitle + "ShowMessage click");
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "true");
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Log.d(Const.LOG_TAG, ClassLogTitle + "ShowMessage cancel");
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "false");
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The positive button reports "true". The negative button and a cancel both report "false", so
     * Unity cannot tell a NO from a dismissal.
     */
    public void ShowMessageYESNO(final String message, final String msgYesButton, final String msgNoButton) {
        Log.d(Const.LOG_TAG, ClassLogTitle + "ShowMessageYESNO, message=" + message + ", Yes btn=" + msgYesButton + ", No btn=" + msgNoButton);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, GetTheme()));
        builder.setTitle("INFO");
        builder.setMessage(message);

        builder.setPositiveButton(msgYesButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                Log.d(Const.LOG_TAG, ClassLogTitle + "ShowMessageYESNO click YES");
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "true");
            }
        });

        builder.setNegativeButton(msgNoButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                Log.d(Const.LOG_TAG, ClassLogTitle + "ShowMessageYESNO click NO");
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "false");
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Log.d(Const.LOG_TAG, ClassLogTitle + "ShowMessageYESNO cancel");
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "false");
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uses the custom gt_alert_dialog layout instead of AlertDialog buttons, so each click
     * listener must dismiss the dialog itself. The left button reports "true"; the right button,
     * the back key and a touch outside all report "false".
     */
    public void ShowAlertDialog(final String title, final String content, final String msgButtonLeft, final String msgButtonRight)
    {
        Log.d(Const.LOG_TAG, ClassLogTitle + "ShowAlertDialog, title=" + title + ", message=" + content + ", Yes btn=" + msgButtonLeft + ", No btn=" + msgButtonRight);

        final Dialog dialog = new Dialog(UnityPlayer.currentActivity, R.style.GTAlertDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.gt_alert_dialog);
        dialog.setCancelable(true);
        // Touching outside or pressing back cancels the dialog, which fires the cancel listener
        // set below.
        dialog.setCanceledOnTouchOutside(true);

        TextView uiText;

        // One TextView variable is reused, first for the title and then for the content.
        uiText = dialog.findViewById(R.id.alertTitle);
        uiText.setText(title);
        uiText = dialog.findViewById(R.id.alertContent);
        uiText.setText(content);

        Button btnLeft = dialog.findViewById(R.id.alertBtnOK);
        btnLeft.setText(msgButtonLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(Const.LOG_TAG, ClassLogTitle + "ShowAlertDialog click YES");

                // dismiss() does not fire the OnCancelListener, so a click sends only its own
                // result and no extra "false".
                dialog.dismiss();
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "true");
            }
        });

        Button btnCancel = dialog.findViewById(R.id.alertBtnCANCEL);
        btnCancel.setText(msgButtonRight);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(Const.LOG_TAG, ClassLogTitle + "ShowAlertDialog click NO");

                dialog.dismiss();
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "false");
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Log.d(Const.LOG_TAG, ClassLogTitle + "ShowAlertDialog cancel");
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, "false");
            }
        });

        dialog.show();
    }


    /**
     * Builds a terms dialog that neither the back key nor an outside touch can close; only the
     * accept button dismisses it, and it sends "0". The left and right buttons send "10" and "11"
     * but leave the dialog open, so they can be pressed any number of times while it stays on
     * screen.
     */
    public void ShowInfoAccept(String title, String message, String textBtnAccept,String textBtnLeft, String textBtnRight) {
        Log.d(Const.LOG_TAG, "AlertMessage ShowInfoAccept: " + message);
        dialogTermsAccept = new TaiyouDialog(UnityPlayer.currentActivity, R.style.GTAlertDialog2);
        dialogTermsAccept.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTermsAccept.setContentView(R.layout.gt_dialog_term);
        dialogTermsAccept.setCancelable(false);
        dialogTermsAccept.setCanceledOnTouchOutside(false);

        TextView tv_title = dialogTermsAccept.findViewById(R.id.tv_title_term);
        tv_title.setText(title);

        TextView tv_message = dialogTermsAccept.findViewById(R.id.tv_message_term);
        tv_message.setText(message);

        Button btnAccept = dialogTermsAccept.findViewById(R.id.btn_term_agree);
        btnAccept.setText(textBtnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(Const.LOG_TAG, "AlertMessage ShowInfoAccept Click Accept");
                dialogTermsAccept.dismiss();
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_DISMISS_1);
            }
        });

        TextView btnLeft = dialogTermsAccept.findViewById(R.id.btn_term_service);
        btnLeft.setText(textBtnLeft);
        // Lets the text shrink to fit. The current pixel size is turned into sp and expanded into
        // three presets: for example, 42 px at a scaledDensity of 3.0 gives 14 sp and presets {10,
        // 12, 14} sp.
        TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(btnLeft,
                adjustTextSize(px2sp(btnLeft.getTextSize())),
                TypedValue.COMPLEX_UNIT_SP);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(Const.LOG_TAG, "AlertMessage ShowInfoAccept Click Left");
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_SHOW_1);
            }
        });

        TextView btnRight = dialogTermsAccept.findViewById(R.id.btn_term_policy);
        btnRight.setText(textBtnRight);
        TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(btnRight,
                adjustTextSize(px2sp(btnRight.getTextSize())),
                TypedValue.COMPLEX_UNIT_SP);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(Const.LOG_TAG, "AlertMessage ShowInfoAccept Click Right");
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_SHOW_2);
            }
        });

        dialogTermsAccept.show();
    }

    /**
     * The back key closes this dialog and sends "0" through the cancel listener, while outside
     * touches are ignored. The ping button clears old results and sends "10", and
     * SetUI_NetChkDialog fills the rows in afterwards. The close button sends "0" and dismisses.
     */
    public void ShowNetChkDialog(String title, String itemInternet, String itemLogin, String textGame, String btnNetChk, String rowHeader, String btnClose){
        Log.d(Const.LOG_TAG, ClassLogTitle + "ShowNetChkDialog: ");
        dialogPing = new TaiyouDialog(UnityPlayer.currentActivity, R.style.GTAlertDialog2);
        dialogPing.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogPing.setContentView(R.layout.gt_dialog_chknetwork);
        dialogPing.setCancelable(true);
        dialogPing.setCanceledOnTouchOutside(false);

        dialogPing.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Log.d(Const.LOG_TAG, ClassLogTitle + "ShowNetChkDialog onCancel");
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_DISMISS_1);
            }
        });

        // Both status views start invisible until the ping button is pressed.
        view_pingProgress = dialogPing.findViewById(R.id.ping_progress_view);
        view_pingProgress.setVisibility(View.INVISIBLE);

        image_state_ping = dialogPing.findViewById(R.id.image_state_ping);
        image_state_ping.setVisibility(View.INVISIBLE);

        TextView tv_title = dialogPing.findViewById(R.id.tv_title);
        tv_title.setText(title);
        // Same autosize presets as the terms dialog buttons, each based on the view's own layout
        // text size.
        TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(tv_title,
                adjustTextSize(px2sp(tv_title.getTextSize())),
                TypedValue.COMPLEX_UNIT_SP);

        TextView itemInternet_title = dialogPing.findViewById(R.id.tv_internet_title);
        itemInternet_title.setText(itemInternet);
        TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(itemInternet_title,
                adjustTextSize(px2sp(itemInternet_title.getTextSize())),
                TypedValue.COMPLEX_UNIT_SP);

        TextView itemLogin_title = dialogPing.findViewById(R.id.tv_login_title);
        itemLogin_title.setText(itemLogin);
        TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(itemLogin_title,
                adjustTextSize(px2sp(itemLogin_title.getTextSize())),
                TypedValue.COMPLEX_UNIT_SP);

        TextView textGame_title = dialogPing.findViewById(R.id.tv_game_title);
        textGame_title.setText(textGame);
        TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(textGame_title,
                adjustTextSize(px2sp(textGame_title.getTextSize())),
                TypedValue.COMPLEX_UNIT_SP);

        Button btnChkPing = dialogPing.findViewById(R.id.btn_chknet);
        btnChkPing.setText(btnNetChk);
        btnChkPing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(Const.LOG_TAG, ClassLogTitle + "ShowNetChkDialog click ping");
                // Shows the default state image and the progress view while the check runs;
                // SetUI_NetChkDialog later swaps the image and hides the progress view.
                if (image_state_ping != null) {
                    Resources res = UnityPlayer.currentActivity.getResources();
                    image_state_ping.setImageDrawable(res.getDrawable(R.drawable.analyze_title_default));
                    image_state_ping.setVisibility(View.VISIBLE);
                }
                if (view_pingProgress != null) {
                    view_pingProgress.setVisibility(View.VISIBLE);
                }

                // Clears the times and evaluations from any earlier run so old results are not
                // shown while a new check is pending.
                TextView tv_pingInternet = dialogPing.findViewById(R.id.tv_internet_ping);
                tv_pingInternet.setText("");
                TextView tv_pingLogin = dialogPing.findViewById(R.id.tv_login_ping);
                tv_pingLogin.setText("");
                TextView tv_pingGame = dialogPing.findViewById(R.id.tv_game_ping);
                tv_pingGame.setText("");

                TextView tv_evalInternet = dialogPing.findViewById(R.id.tv_internet_evalution);
                tv_evalInternet.setText("");
                TextView tv_evalLogin = dialogPing.findViewById(R.id.tv_login_evalution);
                tv_evalLogin.setText("");
                TextView tv_evalGame = dialogPing.findViewById(R.id.tv_game_evalution);
                tv_evalGame.setText("");

                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_SHOW_1);
            }
        });

        Button buttonClose = dialogPing.findViewById(R.id.btn_close);
        buttonClose.setText(btnClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(Const.LOG_TAG, ClassLogTitle + "ShowNetChkDialog click close");
                // The message goes out before dismiss(). Since dismiss() does not fire the cancel
                // listener, closing sends "0" once.
                UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK_MULTI, UNITY_SEND_DISMISS_1);
                if (dialogPing != null && dialogPing.isShowing()) {
                    dialogPing.dismiss();
                }
            }
        });
        dialogPing.show();
    }

    /**
     * Fills in the network-check results. When no network-check dialog exists or it is no longer
     * showing, it only logs, so results that arrive after close are dropped. totalResult picks the
     * summary image, and each of the three rows is updated only when its time string is non-empty.
     */
    public void SetUI_NetChkDialog(int totalResult, String time_internet, String time_server, String time_game,
                                   String rk_internet, String rk_server, String rk_game,
                                   String color_internet, String color_server, String color_game) {

        if (dialogPing == null || !dialogPing.isShowing()) {
            Log.d(Const.LOG_TAG, ClassLogTitle + "SetUI_NetChkDialog: dialog not show");
        }
        else{
            Log.d(Const.LOG_TAG, ClassLogTitle + "SetUI_NetChkDialog: summary=" + totalResult + "pingInternet=" + time_internet + ", pingLogin=" + time_server + ", pingGame=" + time_game
                    + ", resInternet=" + rk_internet + ", resLogin=" + rk_server + ", resGame=" + rk_game + ", colorInternet=" + color_internet + ", colorLogin=" + color_server
                    + ", colorGame=" + color_game);

            TextView tv_pingInternet = dialogPing.findViewById(R.id.tv_internet_ping);
            TextView tv_pingLogin = dialogPing.findViewById(R.id.tv_login_ping);
            TextView tv_pingGame = dialogPing.findViewById(R.id.tv_game_ping);

            TextView tv_evalInternet = dialogPing.findViewById(R.id.tv_internet_evalution);
            TextView tv_evalLogin = dialogPing.findViewById(R.id.tv_login_evalution);
            TextView tv_evalGame = dialogPing.findViewById(R.id.tv_game_evalution);

            if (image_state_ping != null) {
                Resources res = UnityPlayer.currentActivity.getResources();
                // Zero selects the bad image and any other value the good one; for example, a
                // totalResult of 2 shows analyze_title_good.
                if (totalResult == 0) {
                    image_state_ping.setImageDrawable(res.getDrawable(R.drawable.analyze_title_bad));
                } else {
                    image_state_ping.setImageDrawable(res.getDrawable(R.drawable.analyze_title_good));
                }
                image_state_ping.setVisibility(View.VISIBLE);
            }
            if (view_pingProgress != null) {
                // Hiding the progress view marks the check as finished on screen.
                view_pingProgress.setVisibility(View.INVISIBLE);
            }

            //internet
            if (!time_internet.isEmpty()) {
                // An empty time leaves the row blank, as the ping button cleared it, and that
                // row's rank and colour are ignored.
                tv_pingInternet.setText(time_internet);
                tv_evalInternet.setText(rk_internet);
                try {
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". An
                    // unparsable value throws, is caught and printed, and the text keeps its
                    // previous colour while the time and rank stay set.
                    tv_evalInternet.setTextColor(Color.parseColor(color_internet));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //login
            if (!time_server.isEmpty()) {
                tv_pingLogin.setText(time_server);
                tv_evalLogin.setText(rk_server);
                try {
                    tv_evalLogin.setTextColor(Color.parseColor(color_server));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            //game
            if (!time_game.isEmpty()) {
                tv_pingGame.setText(time_game);
                tv_evalGame.setText(rk_game);
                try {
                    tv_evalGame.setTextColor(Color.parseColor(color_game));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Converts pixels to sp by dividing by scaledDensity and adding 0.5 before truncating, which
     * rounds positive values to the nearest whole number: 40 px at 3.0 gives 13.33 + 0.5 = 13.83,
     * so 13.
     */
    private static int px2sp(float pxValue) {
        Activity act = UnityPlayer.currentActivity;
        final float scale = act.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Material light dialog theme used by the AlertDialog.Builder dialogs.
     */
    private static int GetTheme() {
        return android.R.style.Theme_Material_Light_Dialog;
    }

    /**
     * Platform full-screen Material light theme with no action bar.
     */
    private static int GetThemeFullScreen() {
        return android.R.style.Theme_Material_Light_NoActionBar_Fullscreen;
    }

    /**
     * Returns the ascending presets {size - 4, size - 2, size}, so text may shrink by up to 4 sp;
     * for example, 14 gives {10, 12, 14}.
     */
    private static int[] adjustTextSize(int size) {
        int[] adjustments = new int[3];
        adjustments[0] = size - 4;
        adjustments[1] = size - 2;
        adjustments[2] = size;
        return adjustments;
    }
}
