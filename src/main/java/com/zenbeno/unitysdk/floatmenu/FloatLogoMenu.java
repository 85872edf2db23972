/*
 * Places a tappable logo image on the activity's decor view and, on a tap, lays the item bar out
 * beside it. The Builder collects images, items and listeners, and its showWithListener is the
 * only path that makes a menu, which it also shows. Position is read from MenuWrapper's static
 * fields each time setLocation or openMenu runs, so a change to them takes effect on the next
 * call. menuView doubles as the open flag: it is non-null while the bar is attached.
 */
package com.zenbeno.unitysdk.floatmenu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenbeno.unitysdk.menu.MenuWrapper;

import java.util.ArrayList;

/**
 * The floating logo over the activity's window, at the side, height and alpha that MenuWrapper
 * holds. A tap on the logo opens the bar beside it, toward the screen's middle; another closes it.
 */
public class FloatLogoMenu {
    private final Activity activity;
    private final Builder builder;
    private final ImageView logoView;
    private FloatMenuView menuView;

    private FloatLogoMenu(Builder builder) {
        this.builder = builder;
        activity = builder.activity;
        logoView = FloatMenuView.image(activity, builder.logo);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuView == null) {
                    openMenu();
                } else {
                    closeMenu();
                }
            }
        });
        setLocation();
    }

    private ViewGroup window() {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    /**
     * Spreads the free height by floatLogoLocationY: a 1920-pixel screen, a 120-pixel logo and a Y
     * of 0.5 give round(1800 × 0.5) = 900, so 0 is the top edge and 1 puts the logo flush with the
     * bottom.
     */
    private int logoTop() {
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        return Math.round((screenHeight - MenuWrapper.logoSize) * MenuWrapper.floatLogoLocationY);
    }

    /**
     * Only a value of exactly 1 means right; any other value falls back to the left.
     */
    private int side() {
        return MenuWrapper.floatLogoLocationIsRight == 1 ? Gravity.RIGHT : Gravity.LEFT;
    }

    /**
     * Re-applies MenuWrapper's side, height and alpha to the logo.
     */
    public void setLocation() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MenuWrapper.logoSize, MenuWrapper.logoSize, Gravity.TOP | side());
        params.topMargin = logoTop();
        logoView.setLayoutParams(params);
        logoView.setAlpha(MenuWrapper.floatLogoAlpha);
    }

    public void show() {
        // Adding a view that already has a parent throws, so this check lets show be called
        // repeatedly.
        if (logoView.getParent() == null) {
            window().addView(logoView);
        }
    }

    public void hide() {
        // The bar goes first, so its dismiss callback still fires when the logo is hidden while
        // the bar is open.
        closeMenu();
        if (logoView.getParent() != null) {
            window().removeView(logoView);
        }
    }

    private void openMenu() {
        // The close Runnable lets an item tap shut the bar through the same path as a logo tap.
        menuView = new FloatMenuView(activity, builder.leftEnd, builder.bg, builder.rightEnd, builder.items,
                builder.menuListener, builder.itemListener, new Runnable() {
            @Override
            public void run() {
                closeMenu();
            }
        });
        // The bar's end lies under the logo by offset.
        int barHeight = Math.max(MenuWrapper.endBgHeight, MenuWrapper.bgHeight);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barHeight, Gravity.TOP | side());
        // Centres the bar on the logo: a 120-pixel logo and an 80-pixel bar give a top margin of
        // logoTop() + 20.
        params.topMargin = logoTop() + (MenuWrapper.logoSize - barHeight) / 2;
        // Only the margin on the gravity side takes effect, so setting both works for either side;
        // with a 120-pixel logo and an offset of 20, the bar starts 100 pixels from the screen
        // edge.
        params.leftMargin = params.rightMargin = MenuWrapper.logoSize - MenuWrapper.offset;
        window().addView(menuView, params);
        // The bar was added after the logo and would draw over it, so this raises the logo back on
        // top.
        logoView.bringToFront();
    }

    private void closeMenu() {
        if (menuView == null) {
            return;
        }
        window().removeView(menuView);
        menuView = null;
        // dismiss runs only when a bar was really open, and only after the bar has left the
        // window.
        builder.menuListener.dismiss();
    }

    public static class Builder {
        private Activity activity;
        private Bitmap logo;
        private Bitmap bg;
        private Bitmap leftEnd;
        private Bitmap rightEnd;
        private ArrayList<FloatItem> items;
        private FloatMenuView.OnMenuClickListener menuListener;
        private FloatMenuView.OnItemClickListener itemListener;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder logo(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        public Builder setBg(Bitmap bg) {
            this.bg = bg;
            return this;
        }

        public Builder setFloatItems(ArrayList<FloatItem> items) {
            this.items = items;
            return this;
        }

        public Builder setLeft_endbg(Bitmap leftEnd) {
            this.leftEnd = leftEnd;
            return this;
        }

        public Builder setRight_endbg(Bitmap rightEnd) {
            this.rightEnd = rightEnd;
            return this;
        }

        /**
         * Builds the menu, shows its logo and returns it.
         */
        public FloatLogoMenu showWithListener(FloatMenuView.OnMenuClickListener menuListener,
                                              FloatMenuView.OnItemClickListener itemListener) {
            this.menuListener = menuListener;
            this.itemListener = itemListener;
            FloatLogoMenu menu = new FloatLogoMenu(this);
            menu.show();
            return menu;
        }
    }
}
