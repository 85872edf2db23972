/*
 * Share picker that shows, in a dialog grid, only the plain-text SEND activities belonging to apps
 * listed in ShareApp, minus its excluded activities. Each onResume rebuilds both the dialog and
 * the list. Picking an entry builds an explicit SEND intent and passes it to onClickResult. That
 * method fills in the text, and an image if one was given, from this activity's own launch extras,
 * then returns the intent as the result under code 10003. Cancelling, or picking the FaceBooK
 * entry, only finishes; that entry also notifies Unity through ShareDefine's game object name.
 */
package com.zenbeno.unitysdk.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenbeno.unitysdk.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity {

    public static final String TAG = "SocialWorker";

    /**
     * Holds the current grid's adapter; it is replaced on each resume and read by the click
     * listener.
     */
    private AppAdapter adapter = null;
    /**
     * Non-null while a dialog exists; the click handler clears it after dismissing.
     */
    private Dialog dialog = null;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    protected void onResume()
    {
        super.onResume();
        Log.d(SocialWorker.TAG, "ShareActivity onResume");

        try
        {
            // createDialog must run first, because the GridView is looked up inside the new
            // dialog's content view.
            createDialog();

            // An empty result gives an empty grid, which the user can only cancel.
            List<ResolveInfo> list = this.getActiveApp(Intent.ACTION_SEND, "text/plain");

            GridView choose = this.dialog.findViewById(R.id.chooseView);
            choose.setBackgroundColor(Color.WHITE);
            choose.setBackgroundResource(R.drawable.alert_bg);
            this.adapter = new AppAdapter(this, list);
            choose.setAdapter(adapter);
            // With three columns, seven matching apps fill three rows, and the last row holds a
            // single icon.
            choose.setNumColumns(3);

            choose.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // position indexes the same filtered list the adapter was built from.
                    ResolveInfo launchable = adapter.getItem(position);
                    ActivityInfo activity = launchable.activityInfo;
                    // Builds an explicit intent for the chosen activity. Then it reuses
                    // onClickResult with request 0 and RESULT_OK, as if that activity had
                    // returned.
                    Intent data = new Intent("android.intent.action.SEND");

                    ComponentName componentName = new ComponentName(activity.packageName, activity.name);
                    data.addCategory("android.intent.category.LAUNCHER");
                    data.setComponent(componentName);
                    data.setType("text/plain");
                    // dismiss does not fire the cancel listener, so onClickResult runs once, with
                    // RESULT_OK only.
                    dialog.dismiss();
                    dialog = null;
                    onClickResult(0, RESULT_OK, data);
                }
            });


            // Back and outside touches both cancel the dialog. RESULT_CANCELED makes onClickResult
            // only finish.
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    ShareActivity.this.onClickResult(0, RESULT_CANCELED, null);
                }
            });

            this.dialog.show();

        } catch (Exception e) {
            // Any failure is only printed, including a null current Unity activity in
            // getActiveApp. The activity then has no dialog to show.
            e.printStackTrace();
        }
    }

    /**
     * Only request 0 with RESULT_OK does any work. Facebook sets no result and instead sends Unity
     * "3" after finish(). Any other app gets text, and the image attached when one was given. This
     * path requires a non-empty linkList; otherwise get(0) throws out of the click handler.
     */
    protected void onClickResult(int request, int result, Intent data)
    {
        boolean needNotifyUnity = false;

        if(result == RESULT_OK)
        {
            Log.d(SocialWorker.TAG, "onActivityResult OK");
            if(request == 0)
            {
                // The click handler always sets a component, so getComponent is non-null on this
                // path.
                String pkgName = data.getComponent().getPackageName();
                // The test uses contains rather than equals, so any package name that embeds this
                // entry's name also takes this branch.
                if ( pkgName.contains(ShareApp.FaceBooK.getPackageName()) ) {
                    Log.d(SocialWorker.TAG, "find facebook");
                    needNotifyUnity = true;
                } else {
                    Log.d(SocialWorker.TAG, "start by default: " + pkgName);

                    Intent localData = this.getIntent();
                    // The launching intent must carry linkList as a serializable ArrayList of
                    // strings.
                    ArrayList<String> linkList = (ArrayList<String>)localData.getSerializableExtra("linkList");

                    data.putExtra("android.intent.extra.TEXT",
                            localData.getStringExtra("appName") + " " +
                                    localData.getStringExtra("appDesc") + " http://" + linkList.get(0));

                    // In the launch intent this extra is a plain file path string. In the result
                    // it is replaced by a file Uri built from that path.
                    if (localData.hasExtra("android.intent.extra.STREAM")) {
                        Log.d(SocialWorker.TAG, "extra file name " + localData.getStringExtra("android.intent.extra.STREAM"));
                        File file = new File(localData.getStringExtra("android.intent.extra.STREAM"));
                        Log.d(SocialWorker.TAG, " file name " + file.getAbsolutePath());
                        Uri imgURI = Uri.fromFile(file);

                        // findApp needs the exact package name, ignoring case. A package that only
                        // contains a known name gets null here and falls to the else branch.
                        ShareApp app = ShareApp.findApp(pkgName);

                        if (app != null) {
                            switch (app) {
                                case WeiBo:
                                    data.setType("image/*");
                                    data.putExtra("android.intent.extra.STREAM", imgURI);
                                    break;
                                case SnapChat:
                                    data.putExtra("android.intent.extra.STREAM", imgURI);
                                    break;
                                case BeeTalk:
                                    data.putExtra("android.intent.extra.STREAM", imgURI);
                                    break;
                                case WhatsApp:
                                    data.setType("image/*");
                                    data.putExtra("android.intent.extra.STREAM", imgURI);
                                    break;
                                case Hangouts:
                                    data.putExtra("android.intent.extra.STREAM", imgURI);
                                    break;
                                case Twitter:
                                    data.setType("image/*");
                                    data.putExtra("android.intent.extra.STREAM", imgURI);
                                    break;
                            }
                        } else {
                            data.putExtra("android.intent.extra.STREAM", imgURI);
                        }
                    }
                    // The chosen app is not started here. The filled intent goes back to whoever
                    // launched this activity for a result, under code 10003.
                    setResult(10003, data);
                }
            }
        }

        // finish comes first. Unity gets "3" only on the FaceBooK branch, and other outcomes send
        // nothing from here.
        finish();
        if (needNotifyUnity) {
            UnityPlayer.UnitySendMessage(ShareDefine.UNITY_SEND_GAMEOBJECT, "OnSocialWorkerResult", String.valueOf(3));
        }
    }

    private List<ResolveInfo> getActiveApp(String action, String type)
            throws Exception
    {
        try
        {
            Intent intent = new Intent(action);
            intent.setType(type);

            // The query goes through the current Unity activity's package manager, not this
            // activity's.
            PackageManager pManager = UnityPlayer.currentActivity.getPackageManager();
            List<ResolveInfo> list = pManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            List<ResolveInfo> res = new ArrayList<ResolveInfo>();

            List<String> packageNames = ShareApp.getAllPackageNames();
            List<String> excludeNames = ShareApp.getExcludeNames();

            for (ResolveInfo ri : list) {
                // An entry is kept only when its package is listed and its activity class is not
                // excluded. An app with several SEND activities can therefore show several icons.
                if (packageNames.contains(ri.activityInfo.packageName) && !excludeNames.contains(ri.activityInfo.name)) {
                    res.add(ri);
                }
            }
            return res;
        }
        catch (Exception ex)
        {
            // The exception is rethrown unchanged, and onResume catches it.
            throw ex;
        }
    }

    private void createDialog()
    {
        // A dialog still open from an earlier resume is closed before its replacement is made.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = new Dialog(this);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = this.dialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        this.dialog.getWindow().setAttributes(layoutParams);
        // Touching outside and pressing back both cancel, which reaches the cancel listener and
        // finishes the activity.
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setContentView(R.layout.grid_view);
        this.dialog.setCancelable(true);
    }


    /**
     * Binds each ResolveInfo to a grid cell that shows only its icon, with no label.
     */
    private class AppAdapter extends ArrayAdapter<ResolveInfo>
    {
        Activity activity;

        AppAdapter(Activity activity, List<ResolveInfo> list)
        {
            super(activity, R.layout.grid_item, list);

            this.activity = activity;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A cell is inflated only when no recycled view is offered; reused cells just get
            // their icon rebound.
            if (convertView == null) {
                convertView = newView(parent);
            }
            bindView(position, convertView);

            return convertView;
        }

        private View newView(ViewGroup parent) {
            return this.activity.getLayoutInflater().inflate(R.layout.grid_item, parent, false);
        }

        private void bindView(int position, View row) {
            PackageManager pm = this.activity.getPackageManager();

            ImageView icon = row.findViewById(R.id.gridImage);

            ResolveInfo entry = getItem(position);

            icon.setImageDrawable(entry.loadIcon(pm));
        }
    }
}
