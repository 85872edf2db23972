package com.zenbeno.unitysdk.floatmenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenbeno.unitysdk.menu.MenuWrapper;

import java.util.List;

/**
 * The opened bar of the floating menu: the left end image, one view per item icon on the middle
 * background, then the right end image, sized from MenuWrapper's sizes.
 */
public class FloatMenuView extends LinearLayout {

    public interface OnMenuClickListener {
        void dismiss();

        void onItemClick(int itemPosition, String wevent);
    }

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    /**
     * A tap on an item gives its view to itemListener, then its position and web URL to
     * menuListener, then runs close.
     */
    FloatMenuView(Context context, Bitmap leftEnd, Bitmap bg, Bitmap rightEnd, final List<FloatItem> items,
                  final OnMenuClickListener menuListener, final OnItemClickListener itemListener, final Runnable close) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        addView(image(context, leftEnd), new LayoutParams(MenuWrapper.endBgWidth, MenuWrapper.endBgHeight));

        LinearLayout middle = new LinearLayout(context);
        middle.setOrientation(HORIZONTAL);
        middle.setGravity(Gravity.CENTER_VERTICAL);
        middle.setBackground(new BitmapDrawable(context.getResources(), bg));
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            ImageView itemView = image(context, items.get(i).getIcon());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemListener.onItemClick(view);
                    menuListener.onItemClick(position, items.get(position).getWebURL());
                    close.run();
                }
            });
            middle.addView(itemView, new LayoutParams(MenuWrapper.itemWidth, MenuWrapper.itemHeight));
        }
        addView(middle, new LayoutParams(LayoutParams.WRAP_CONTENT, MenuWrapper.bgHeight));

        addView(image(context, rightEnd), new LayoutParams(MenuWrapper.endBgWidth, MenuWrapper.endBgHeight));
    }

    static ImageView image(Context context, Bitmap bitmap) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageBitmap(bitmap);
        return view;
    }
}
