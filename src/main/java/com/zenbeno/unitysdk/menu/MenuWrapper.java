/*
 * Shows a floating logo menu over the current Unity activity, built from a server JSON response.
 * initMenu checks the response's result code and hands its message array to setMenuItems, which
 * reads the op 0 settings into the static scale and position fields and starts downloading the
 * item images. When the download callback fires, loading is marked done and any show request made
 * earlier is replayed. The setMainBtnVisibility overloads either show or hide an existing menu,
 * defer the request until loading ends, or call buildMenu, whose click listener reports the user's
 * choices back to Unity. All state is static and shared by every call.
 */
package com.zenbeno.unitysdk.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.common.TextId;
import com.zenbeno.unitysdk.common.i18n;
import com.zenbeno.unitysdk.floatmenu.FloatItem;
import com.zenbeno.unitysdk.floatmenu.FloatLogoMenu;
import com.zenbeno.unitysdk.floatmenu.FloatMenuView;
import com.zenbeno.unitysdk.protocol.MenuList;
import com.zenbeno.unitysdk.task.ImageItemDownloader;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuWrapper {
    private static final String ClassLogTitle = "MenuWrapper- ";

    /**
     * Null until buildMenu succeeds and again after destroyMenu; whether it is null decides
     * between show/hide and building.
     */
    public static FloatLogoMenu mFloatMenu;
    /**
     * Unity method that receives the result of an item click.
     */
    private static String UNITY_SEND_CALLBACK = "OnMenuResult";
    /**
     * Set only by setMenuItems; buildMenu reads it, and it can only run after the download
     * callback has set loadFinish, so the list exists by then.
     */
    private static MenuList menuList;
    /**
     * Click positions from the menu are looked up by index in this list.
     */
    private static ArrayList<FloatItem> itemList = new ArrayList<FloatItem>();
    /**
     * Tracks the last visibility requested; both overloads return early when the request matches
     * it.
     */
    private static boolean isVisible = false;
    private static boolean loadFinish = false;
    private static boolean showOnFinish = false;

    /**
     * 1 puts the logo on the right, 0 on the left.
     */
    public static int floatLogoLocationIsRight = 1;
    public static float floatLogoLocationY = 0.5F;
    public static float floatLogoAlpha = 1F;
    /**
     * Scale applied to every image dimension, combining the server scale with the screen factor
     * from getRate.
     */
    public static float rate = 1F;
    public static int logoSize=0;
    public static int itemWidth=0;
    public static int itemHeight=0;
    public static int endBgWidth=0;
    public static int endBgHeight=0;
    public static int bgHeight=0;
    public static int offset=0;

    /**
     * Any result other than "0" leaves the menu unconfigured. A missing message array makes
     * setMenuItems throw, and the catch below only logs it.
     */
    public static void initMenu(String response) {
        try {
            JSONObject jsonRep = new JSONObject(response);
            String ResultStr = jsonRep.getString("result");

            if (!ResultStr.equalsIgnoreCase("0")) {
                Log.d("TaiyouSDK", ClassLogTitle + "initMenu onResponse: result is " + ResultStr);
                return;
            }
            JSONArray jsonArray = jsonRep.optJSONArray("message");
            setMenuItems(jsonArray);
        } catch (Exception e) {
            Log.d("TaiyouSDK", ClassLogTitle + "onResponse: " + e.getMessage());
        }
    }

    public static void setMenuItems(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            int opType = json.optInt("op");
            // op 0 carries the menu settings: "scale,side,y,alpha" or a single size value
            if (opType == 0) {
                String menuSettingStr = json.optString("opParam");
                String[] settings = menuSettingStr.split(",");
                if(settings.length==4){
                    // Example: "1.0,0,0.3,0.8" on a 1920x1080 screen gives rate 1.0*0.65=0.65,
                    // logo on the right, y 0.3 and alpha 0.8.
                    rate = Float.parseFloat(settings[0])*getRate();
                    Log.d("TaiyouSDK", "Rate: "+rate);
                    floatLogoLocationIsRight = settings[1].equals("0") ? 1 : 0;
                    floatLogoLocationY = Float.parseFloat(settings[2]);
                    floatLogoAlpha = Float.parseFloat(settings[3]);
                } else {
                    // A single value is treated as a size relative to 60, so "60" on a 1920x1080
                    // screen gives 60/60*0.65=0.65.
                    rate = Float.parseFloat(json.optString("opParam"))/60F*getRate();
                }
            }
        }

        Activity activity = UnityPlayer.currentActivity;
        // The whole array, settings entry included, becomes the menu list; buildMenu later sorts
        // the entries by option.
        menuList = new MenuList(jsonArray);
        ImageItemDownloader menuItemDownloader = new ImageItemDownloader(activity, menuList, "gt_menu_icon", new Runnable() {
            @Override
            public void run() {
                loadFinish = true;
                // Replays a show requested before loading ended, with the position and alpha
                // values stored at this moment.
                if (showOnFinish) {
                    setMainBtnVisibility(true, floatLogoLocationIsRight, floatLogoLocationY,  floatLogoAlpha);
                }
            }
        });
        menuItemDownloader.execute();
    }

    /**
     * Only a real change of visibility does anything.
     */
    public static void setMainBtnVisibility(boolean show) {
        if (isVisible == show) return;

        isVisible = show;

        if (mFloatMenu != null) {
            if (show) {
                mFloatMenu.show();
            } else {
                mFloatMenu.hide();
            }
        } else {
            // Before loading ends, a show is remembered in showOnFinish and a hide cancels it.
            // isVisible is set back to false so that the replayed call from the download callback
            // is not swallowed by the equality check above.
            if (!loadFinish) {
                Log.d("TaiyouSDK", "!loadFinish");
                showOnFinish = isVisible;
                isVisible = false;
            } else {
                Log.d("TaiyouSDK", "buildMenu");
                // If buildMenu fails, it resets isVisible to false, so a later show tries again.
                if (isVisible) {
                    buildMenu();
                }
            }
        }
    }

    /**
     * Same as the one-argument form, but also stores side, height and alpha. These are only stored
     * when visibility actually changes, so calling show again with a new position while the menu
     * is already visible is ignored.
     */
    public static void setMainBtnVisibility(boolean show, int locationX, float locationY, float alpha) {
        if (isVisible == show) return;

        isVisible = show;
        floatLogoLocationIsRight = locationX;
        floatLogoLocationY = locationY;
        floatLogoAlpha = alpha;

        if (mFloatMenu != null) {
            if (show) {
                // The new location fields are already stored when setLocation runs.
                mFloatMenu.setLocation();
                mFloatMenu.show();
            } else {
                mFloatMenu.hide();
            }
        } else {
            if (!loadFinish) {
                Log.d("TaiyouSDK", "!loadFinish");
                showOnFinish = isVisible;
                isVisible = false;
            } else {
                Log.d("TaiyouSDK", "buildMenu");
                if (isVisible) {
                    buildMenu();
                }
            }
        }
    }

    /**
     * Decodes the downloaded images: option 0 is the logo, option 5 supplies the left end ("1"),
     * the right end ("2") or the middle background, and every other option becomes a menu item.
     * Then it sizes everything by rate and creates the floating menu.
     */
    private static void buildMenu(){
        Activity activity = UnityPlayer.currentActivity;

        Bitmap logo = null;
        Bitmap left_endbg = null;
        FloatItem item;
        boolean fileNotFound = false;

        Bitmap bitmap;

        Bitmap bg = null;
        Bitmap right_endbg = null;

        Log.i("TaiyouSDK", ClassLogTitle + "buildMenu, menuList size=" + menuList.size());
        for(int i = 0; i< menuList.size(); ++i) {
            Log.i("TaiyouSDK", ClassLogTitle + "buildMenu, menuList when "+i+", DisplayName=" + menuList.get(i).getDisplayName());

            if (menuList.get(i).getOption() == 0) {
                // Main setting, it is the application logo
                Log.i("TaiyouSDK", ClassLogTitle + "buildMenu MAIN_SETTING, LocalFilePath=" + menuList.get(i).getLocalFilePath() + ", ImageUrl=" + menuList.get(i).getImageUrl());
                logo = BitmapFactory.decodeFile(menuList.get(i).getLocalFilePath());

            } else if (menuList.get(i).getOption() == 5) {
                Log.i("TaiyouSDK", ClassLogTitle + "buildMenu BACKGROUND_IMAGE, LocalFilePath=" + menuList.get(i).getLocalFilePath() + ", ImageUrl=" + menuList.get(i).getImageUrl());

                if (menuList.get(i).getOpParam().equals("1") && menuList.get(i).getLocalFilePath() != null) {//左端
                    left_endbg = BitmapFactory.decodeFile(menuList.get(i).getLocalFilePath());
                } else if (menuList.get(i).getOpParam().equals("2") && menuList.get(i).getLocalFilePath() != null) {
                    right_endbg = BitmapFactory.decodeFile(menuList.get(i).getLocalFilePath());
                } else if (menuList.get(i).getLocalFilePath() != null) {
                    bg = BitmapFactory.decodeFile(menuList.get(i).getLocalFilePath());
                }

            } else {
                Log.i("TaiyouSDK", ClassLogTitle + "buildMenu, Option=" + menuList.get(i).getOption() + ", LocalFilePath=" + menuList.get(i).getLocalFilePath() + ", ImageUrl=" + menuList.get(i).getImageUrl());

                // An item whose image cannot be decoded stops the loop, and the check below then
                // rejects the whole build.
                bitmap = BitmapFactory.decodeFile(menuList.get(i).getLocalFilePath());

                if (bitmap == null) {
                    fileNotFound = true;
                    break;
                }
                item = new FloatItem( menuList.get(i).getDisplayName(), menuList.get(i).getOption(), bitmap, menuList.get(i).getOpParam());
                itemList.add(item);
            }
        }

        // The logo, both end images, the middle background and at least one item are all
        // required. Without any of them nothing is built, the menu stays unshown, and the next
        // show call builds again from an empty list.
        if (fileNotFound || itemList.isEmpty() || (logo == null) || left_endbg==null || right_endbg == null || bg == null) {
            Log.e("TaiyouSDK", "buildMenu: some bitmaps get null");
            itemList.clear();
            isVisible = false;
            return;
        }
        // Example: a 120px logo at rate 0.65 gives logoSize 78 and offset 39.
        logoSize =Math.round(logo.getWidth()*rate);
        offset = Math.round(logo.getWidth()*rate/2);
        // Every item is sized from the first icon.
        itemWidth = Math.round(itemList.get(0).getIcon().getWidth()*rate);
        itemHeight = Math.round(itemList.get(0).getIcon().getHeight()*rate);
        // Past the check above, both end images and the background are non-null, so the end size
        // always comes from the left end image and bgHeight from the background.
        if (left_endbg != null) {
            endBgWidth = Math.round(left_endbg.getWidth()*rate);
            endBgHeight = Math.round(left_endbg.getHeight()*rate);
        } else if(right_endbg!=null) {
            endBgWidth = Math.round(right_endbg.getWidth()*rate);
            endBgHeight = Math.round(right_endbg.getHeight()*rate);
        } else{
            endBgWidth = Math.round(150*rate);
            endBgHeight = Math.round(260*rate);
        }
        if(bg!=null){
            bgHeight = Math.round(bg.getHeight()*rate);
        }else{
            bgHeight = Math.round(260*rate);
        }
        mFloatMenu = new FloatLogoMenu.Builder()
                .withActivity(activity)
                .logo(logo)
                .setBg(bg)
                .setFloatItems(itemList)
                .setLeft_endbg(left_endbg)
                .setRight_endbg(right_endbg)
                .showWithListener(new FloatMenuView.OnMenuClickListener() {
                    @Override
                    public void dismiss() {}

                    @Override
                    public void onItemClick(int itemPosition, final String wevent) {
                        // Each case that sends a result also sets isVisible to false and hides the
                        // menu, keeping the flag in step so that a later show call is not skipped.
                        switch (itemList.get(itemPosition).getOption()) {
                            case 2:
                                // Facebook-type items send the fixed string "FB" instead of a URL.
                                UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_BANNER_MENU_OBJ, UNITY_SEND_CALLBACK, "FB");
                                if (mFloatMenu != null) {
                                    isVisible = false;
                                    mFloatMenu.hide();
                                }
                                break;
                            case 3:
                                UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_BANNER_MENU_OBJ, UNITY_SEND_CALLBACK, itemList.get(itemPosition).getWebURL());
                                if (mFloatMenu != null) {
                                    isVisible = false;
                                    mFloatMenu.hide();
                                }
                                break;
                            case 4:
                                UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_BANNER_MENU_OBJ, UNITY_SEND_CALLBACK, "Outer");
                                // Opens the item's URL with whatever activity handles ACTION_VIEW,
                                // after telling Unity "Outer".
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(itemList.get(itemPosition).getWebURL()));
                                UnityPlayer.currentActivity.startActivity(i);
                                if (mFloatMenu != null) {
                                    isVisible = false;
                                    mFloatMenu.hide();
                                }
                                break;
                            default:
                                // Any other item asks the user whether to close the menu
                                final String title = i18n.get(UnityPlayer.currentActivity, TextId.close_menu_title);
                                final String message = i18n.get(UnityPlayer.currentActivity, TextId.close_menu_notify);
                                final AlertDialog dialog = new AlertDialog.Builder(SDKProxyHelper.getActivity())
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton(i18n.get(SDKProxyHelper.getActivity(), TextId.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming destroys the menu but leaves loadFinish
                                                // set, so the next show rebuilds it from menuList
                                                // without downloading again. Unity is told through
                                                // OnMenuUserHide.
                                                isVisible = false;
                                                destroyMenu();
                                                UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_BANNER_MENU_OBJ, "OnMenuUserHide", "");
                                            }
                                        })
                                        .setNegativeButton(i18n.get(SDKProxyHelper.getActivity(), TextId.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .create();
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(true);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                                break;
                        }

                    }
                }, new FloatMenuView.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        // The tapped view starts 20px lower and slides back into place over 200ms.
                        Animation animation = new TranslateAnimation(0, 0, 20, 0);
                        animation.setDuration(200);
                        view.startAnimation(animation);
                    }
                });
    }

    /**
     * Does nothing when no menu is built; otherwise it drops the menu and its items so the next
     * show rebuilds them.
     */
    public static void destroyMenu() {
        if (mFloatMenu != null) {
            mFloatMenu.hide();
            mFloatMenu = null;
            itemList.clear();
        }
    }

    /**
     * Keeps mFloatMenu and menuList. If no menu is built, a later show is only deferred, and it
     * runs once the next setMenuItems download ends.
     */
    public static void resetMenu() {
        isVisible = false;
        loadFinish = false;
        showOnFinish = false;
    }

    /**
     * Picks a screen factor from the longer side: at least 1280 gives 0.65, 961 to 1279 gives
     * 0.45, and 960 or less gives 0.2. For example, 1024x600 gives 0.45.
     */
    static private float getRate(){
        DisplayMetrics dm = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
        int max = Math.max(dm.heightPixels, dm.widthPixels);
        if(max >= 1280){
            return 0.65F;
        } else if(max> 960 && max < 1280){
            return 0.45F;
        } else{
            return 0.2F;
        }
    }
}
